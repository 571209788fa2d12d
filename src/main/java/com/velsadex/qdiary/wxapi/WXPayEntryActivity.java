/*
 * Declares an activity whose behavior all comes from SWxEntryActivityBase, adding only a
 * warning-level log helper.
 */
package com.velsadex.qdiary.wxapi;

import android.util.Log;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXPayEntryActivity extends SWxEntryActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WXPayEntryActivity";

    /**
     * Writes msg under TAG only when DEBUG is true, so with DEBUG false nothing is logged.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.w(TAG, msg);
        }
    }
}
