/*
 * The author's other apps: a web page from the app's server. Opening it stores the check time
 * that turns off the authors' works red dot.
 */
package com.velsadex.slib.activity;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAuthorsWorksActivity extends SBrowserActivity {

    public static void startActivity(SActivityBase activity) {
        if (activity == null) {
            return;
        }
        SConfigsBase.setAuthWorkCheckTimestamp(SDateTime.getEpochTime());
        String url = SAppInfo.getApiUrlPrefix(activity) + "groups/web?page=works"
                + STermsOfUseActivity.urlParams(activity);
        startActivity(activity, SAuthorsWorksActivity.class, activity.getString(R.string.slib_authors_works),
                url, "", url);
    }
}
