/*
 * A minute tick for the app: start(context) arms one alarm that, about a minute later, sends the
 * broadcast ACTION_MINUTE_TICK to this app's own package; the receiver calls start again on each
 * tick to re-arm it. Arming again replaces the pending alarm, and stop() cancels it.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class SAlarmService {
    private static final String TAG = "SAlarmService";

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";
    private static final long TICK_MILLIS = 60 * 1000L;
    /** One fixed request code, so every start refers to the same alarm. */
    private static final int REQUEST_CODE = 60001;

    private Context mContext;

    public void start(Context context) {
        mContext = context.getApplicationContext();
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // Inexact and non-waking: the tick is only received while the app's receiver is
        // registered, and exact alarms would need their own permission.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TICK_MILLIS, tickIntent(mContext));
    }

    public void stop() {
        if (mContext == null) {
            return;
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(tickIntent(mContext));
        }
    }

    private static PendingIntent tickIntent(Context context) {
        Intent intent = new Intent(ACTION_MINUTE_TICK);
        intent.setPackage(context.getPackageName());
        int flags = SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags);
    }
}
