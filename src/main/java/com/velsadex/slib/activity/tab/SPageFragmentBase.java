/*
 * Base for guide pages that passes its layout id to SFragment and gives empty hooks for title and
 * top-button clicks, plus a scroll hook that only logs the percent.
 */
package com.velsadex.slib.activity.tab;

import android.util.Log;

import com.velsadex.slib.core.SFragment;

public abstract class SPageFragmentBase extends SFragment {
    private static final String TAG = "SPageFragmentBase";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public SPageFragmentBase(int id) {
        super(id);
    }

    public void onTitleBtnClick() { }
    public void onTopBtnClick() { }
    public void onTopBtnLeftClick() { }

    public void onPageScroll(float percent) {
        log("onPageScroll: " + percent);
    }

}
