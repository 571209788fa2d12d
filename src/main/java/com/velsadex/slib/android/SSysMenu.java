/*
 * Opens system settings screens for the running app. open shows the app's details page.
 * openNtfPage tries the notification settings page on Oreo and later, and falls back to open when
 * that path is skipped or throws.
 */
package com.velsadex.slib.android;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SLog;

public class SSysMenu {
    private static final String TAG = "SSysMenu";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) SLog.log(TAG + ": " + msg);
    }

    public static void open(SActivityBase host) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with the app's own package name selects this app's details page.
        Uri uri = Uri.fromParts("package", host.getPackageName(), null);
        intent.setData(uri);
        host.startActivity(intent);
    }

    public static void openNtfPage(SActivityBase host) {
        boolean ok = false;

        if (SBuild.isOreo()) {
            try {
                // Android 8.0+
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, host.getApplicationInfo().uid);
                // These two extra keys carry the same package name and uid next to the standard
                // Settings extras.
                intent.putExtra("app_package", host.getPackageName());
                intent.putExtra("app_uid", host.getApplicationInfo().uid);
                host.startActivity(intent);
                ok = true;
            } catch (Exception e) {
                log("Cannot support: " + e);
            }
        }

        // ok stays false below Oreo or when startActivity threw, and the app details page is shown
        // instead.
        if (!ok) {
            open(host);
        }
    }
}
