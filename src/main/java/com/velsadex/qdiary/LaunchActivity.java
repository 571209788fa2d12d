/*
 * Launch screen that gives its base launch activity MainActivity as the class to open as the main
 * screen.
 */
package com.velsadex.qdiary;

import com.velsadex.slib.activity.SLaunchActivityBase;

public class LaunchActivity extends SLaunchActivityBase {
    private static final String TAG = "LaunchActivity";
    private static final boolean DEBUG = false;

    @Override
    public Class<?> mainActivityClass() {
        return MainActivity.class;
    }

    private static void log(String text) {
    }
}
