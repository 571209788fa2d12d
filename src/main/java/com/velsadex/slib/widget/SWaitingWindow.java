/*
 * A waiting overlay: a spinner and a message laid over superRoot, taking every touch beneath it
 * until close(). Style 1 dims what lies beneath; other styles leave it clear. close() may be
 * called at any time, also when nothing is open.
 */
package com.velsadex.slib.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SWaitingWindow {
    private static final String TAG = "SWaitingWindow";

    public static final int STYLE_DIM = 1;

    private final ViewGroup mSuperRoot;
    private final int mStyle;
    private View mRoot;

    public SWaitingWindow(ViewGroup superRoot, int style) {
        mSuperRoot = superRoot;
        mStyle = style;
    }

    /** Opening again while open only changes the message. */
    public void open(SActivityBase activity, String msg) {
        if (mRoot == null) {
            mRoot = LayoutInflater.from(activity).inflate(R.layout.slib_window_waiting, mSuperRoot, false);
            if (mStyle != STYLE_DIM) {
                mRoot.setBackgroundColor(0);
            }
            mSuperRoot.addView(mRoot);
        }
        TextView tv = mRoot.findViewById(R.id.slib_ww_tv_message);
        tv.setText(msg);
        tv.setVisibility(msg == null ? View.GONE : View.VISIBLE);
    }

    public void close() {
        if (mRoot != null) {
            mSuperRoot.removeView(mRoot);
            mRoot = null;
        }
    }
}
