/*
 * Routes the URIs that the browser activity hands to handleUri. A settings: URI opens a system
 * page chosen by its host, and a mailto: URI opens an email composer. For the autostart host, a
 * list of vendor auto-start screens is tried in order until one starts. If none opens, a toast
 * explains that. Returning true marks the URI as consumed; null URIs and other schemes return
 * false.
 */
package com.velsadex.slib.platform;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.android.SSysMenu;
import com.velsadex.slib.info.SAppInfo;

public class SFaqActivity extends SBrowserActivity {
    public static final int DEFAULT_CODE = 0;

    /**
     * Final, so subclasses cannot change this routing. The result reflects only the scheme, not
     * whether any screen actually opened.
     */
    @Override
    public final boolean handleUri(Uri uri) {
        if(uri == null)
            return false;

        String scheme = uri.getScheme();
        // The host picks the target page. A settings URI with no host opens nothing but still
        // counts as handled.
        if ("settings".equals(scheme)) {
            String addr = uri.getHost();
            if(addr != null) {
                switch (addr) {
                    case "detail":
                        SSysMenu.open(this);
                        break;

                    case "notification":
                        SSysMenu.openNtfPage(this);
                        break;

                    case "autostart":
                        // Looked up before the loop, but shown only after every listed component
                        // has failed to start.
                        String mismatchedMsg =
                                getString(com.velsadex.qdiary.R.string.slib_faq_cannot_open_settings_auto);
                        // Each row is a package name and an activity class name. Rows are tried
                        // top to bottom, so their order sets priority on a device that has several
                        // of them.
                        String[][] intentPathArray = {
                                {"com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                                {"com.huawei.systemmanager",
                                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                                {"com.huawei.systemmanager",
                                        "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                                {"com.coloros.safecenter",
                                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                                {"com.coloros.safecenter",
                                        "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                                {"com.vivo.permissionmanager",
                                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                                {"com.iqoo.secure",
                                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                                {"com.iqoo.secure",
                                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                                {"com.asus.mobilemanager",
                                        "com.asus.mobilemanager.entry.FunctionActivity"},
                                {"com.samsung.android.lool",
                                        "com.samsung.android.sm.ui.battery.BatteryActivity"}
                        };
                        // Try each vendor's auto-start manager until one opens
                        for (String[] arr : intentPathArray) {
                            // startActivity throws when the component is not installed or not
                            // exported. The empty catch then moves on to the next row. The first
                            // success returns true at once and skips the toast.
                            try {
                                Intent intent = new Intent();
                                ComponentName cn = new ComponentName(arr[0], arr[1]);
                                intent.setComponent(cn);
                                // The flag lets the screen start in its own task, outside this
                                // activity's back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                return true;
                            } catch (Exception ignore) {
                            }
                        }
                        // Reached only after all ten rows have failed. An empty string resource
                        // suppresses the toast.
                        if (mismatchedMsg != null && !mismatchedMsg.isEmpty()) {
                            Toast.makeText(this, mismatchedMsg, Toast.LENGTH_LONG).show();
                        }
                        break;

                    default:
                        try {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                }
            }
            return true;
        }
        else if("mailto".equals(scheme)) {
            // Builds a body tag from the app's short-name metadata and version, e.g. "Diary" and
            // "2.0" give "[Diary 2.0]". A null part is concatenated as the text null.
            final String extraMsg = "[" +
                    SAppInfo.getMetaData(this, "slightfun.SHORT") +
                    " " +
                    SAppInfo.getVer(this) +
                    "]";

            String emailScheme = uri.getScheme();
            if("mailto".equals(emailScheme)) {
                String emailSubject = "";

                // ACTION_SENDTO with the mailto URI keeps the recipient in the URI and offers only
                // apps that handle that scheme.
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                if(extraMsg != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, extraMsg);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no email app installed, startActivity throws and the user sees a short
                // toast instead.
                try {
                    this.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this,
                            getString(com.velsadex.qdiary.R.string.slib_faq_email_app_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        else {
            // Other schemes are left unhandled for the caller to deal with.
            return false;
        }
    }
}
