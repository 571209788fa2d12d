/*
 * A Handler bound to the main looper, so one made on any thread runs its work on the UI thread.
 */
package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;

public class SHandler extends Handler {
    public SHandler() {
        super(Looper.getMainLooper());
    }
}
