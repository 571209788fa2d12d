/*
 * Runtime permission checks for location, notifications and image storage. Each has method returns
 * the current grant state at once and may start a system request as a side effect, so a false
 * result does not mean the user has refused. The request answer arrives later through the
 * activity. Flags in SConfigsBase limit how often a request is made: location and notifications
 * are asked at most once, while storage on UpsideDownCake is asked on every call that finds no
 * grant. Every request first calls treatNextPopOutAsInternal, uses request code 9999, and then
 * removes EXTRA_RESUME_ACTIVITY_FROM from the activity's intent.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public class SPermissions {
    private static final String TAG = "SPermissions";
    static final boolean DEBUG = false;

    /**
     * Reset at the start of each hasNotificationPermission call and true only when that call
     * launched a request. SNotification.check reads it right after calling.
     */
    public static boolean askingNotificationPermission = false;

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    public static boolean hasLocationPermission(SActivityBase activity, boolean withGps) {
        // withGps picks fine location, otherwise coarse.
        String permission = withGps ?
                Manifest.permission.ACCESS_FINE_LOCATION :
                Manifest.permission.ACCESS_COARSE_LOCATION;

        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // The asked flag is shared by both location kinds, so after one request neither is
            // asked again.
            if (!SConfigsBase.isLocationPermissionAsked()) {
                SConfigsBase.setLocationPermissionAsked();
                String[] permissions = new String[]{permission};
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, permissions, 9999);
                activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
            }
        }

        return hasPermission;
    }

    public static boolean hasNotificationPermission(SActivityBase activity) {
        boolean hasPermission = false;

        askingNotificationPermission = false;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (SConfigsBase.needShowNotificationPermissionQuestion()) {
                // Cleared before requesting, so the system dialog is launched only once.
                SConfigsBase.setShowNotificationPermissionQuestion(false);
                String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, permissions, 9999);
                activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
                askingNotificationPermission = true;
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Pure check with no request and no flag changes.
     */
    public static boolean hasNotificationWithoutAsk(SActivityBase activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(SActivityBase activity) {
        // UpsideDownCake and Tiramisu both need READ_MEDIA_IMAGES. Older versions use
        // READ_EXTERNAL_STORAGE.
        final String permission = SBuild.isUpsideDownCake() ?
                Manifest.permission.READ_MEDIA_IMAGES : SBuild.isTiramisu() ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;

        boolean needAsk = SBuild.isUpsideDownCake();
        log("hasStoragePermission:" + hasPermission + ",needAsk:" + needAsk);
        // Without a grant on UpsideDownCake this asks every time. On older versions it asks only
        // if the asked flag is not yet set, for example only on the first call.
        if (!hasPermission && (needAsk || !SConfigsBase.isStoragePermissionAsked())) {
            SConfigsBase.setStoragePermissionAsked();
            String[] permissions = new String[]{permission};
            activity.treatNextPopOutAsInternal();
            ActivityCompat.requestPermissions(activity, permissions, 9999);
            activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
        }

        return hasPermission;
    }

}
