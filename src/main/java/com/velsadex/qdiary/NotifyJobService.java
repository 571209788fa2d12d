/*
 * A job service that calls the base scheduler under one fixed job id and returns whether
 * scheduling succeeded.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.android.SJobServiceBase;

public class NotifyJobService extends SJobServiceBase {
    private static final String TAG = "NotifyJobService";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    /**
     * Each schedule call passes this same id, together with this service's class, to the base
     * scheduler.
     */
    private static final int NOTIFY_JOB_ID = 10008;

    public static boolean schedule(Context context, SJobServiceBase.EventHandler handler) {
        return schedule(context, NOTIFY_JOB_ID, NotifyJobService.class, handler);
    }
}
