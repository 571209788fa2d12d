/*
 * Network helpers: opens the app's page in the app store, or in the browser when no store app is
 * installed.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.velsadex.slib.R;

public class SNet {

    public static void visitMarketDetail(Activity activity) {
        if (activity == null) {
            return;
        }
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(activity, R.string.slib_act_market_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
