/*
 * Logging helpers: log() writes a debug line, getStackTrace() gives an exception's stack as text.
 * The android package's callers import it.
 */
package com.velsadex.slib.utils;

import android.util.Log;

public class SLog {
    private static final String TAG = "SLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static String getStackTrace(Exception e) {
        return Log.getStackTraceString(e);
    }
}
