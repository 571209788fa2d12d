/*
 * Opens the FAQ page from the app's server in SFaqActivity and stores the check time that turns
 * off the FAQ red dot.
 */
package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SFaq {

    public static void startActivity(SActivityBase activity) {
        if (activity == null) {
            return;
        }
        SConfigsBase.setFaqCheckTimestamp(SDateTime.getEpochTime());
        String url = SAppInfo.getApiUrlPrefix(activity) + "groups/web?page=faq"
                + STermsOfUseActivity.urlParams(activity);
        SBrowserActivity.startActivity(activity, SFaqActivity.class, activity.getString(R.string.slib_faq),
                url, "", url);
    }
}
