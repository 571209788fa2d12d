/*
 * A bar shown before an inter-open ad: it offers membership instead of the ad and counts down.
 * A tap on its join button reports joined = true; the end of the countdown reports false, so the
 * ad follows. dismiss (a back press) and release (the host pauses) hide it without a report.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;

public class SAdNotifyBar extends LinearLayout {
    private static final int COUNTDOWN_SECONDS = 3;

    public interface OnClosedListener {
        void onClosed(boolean joined);
    }

    private final SHandler mHandler = new SHandler();
    private OnClosedListener mListener;
    private int mSecondsLeft;

    public SAdNotifyBar(Context context) {
        this(context, null);
    }

    public SAdNotifyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.slib_ad_notify_bar, this, true);
        findViewById(R.id.slib_anb_join).setOnClickListener(v -> close(true));
        setVisibility(View.GONE);
    }

    public void show(OnClosedListener cb) {
        mListener = cb;
        mSecondsLeft = COUNTDOWN_SECONDS;
        setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mTick);
        mTick.run();
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        mHandler.removeCallbacks(mTick);
        mListener = null;
        setVisibility(View.GONE);
    }

    public void release() {
        dismiss();
    }

    private void close(boolean joined) {
        OnClosedListener l = mListener;
        dismiss();
        if (l != null) {
            l.onClosed(joined);
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mSecondsLeft <= 0) {
                close(false);
                return;
            }
            TextView tv = findViewById(R.id.slib_anb_text);
            tv.setText(getContext().getString(R.string.slib_anb_text, mSecondsLeft));
            mSecondsLeft--;
            mHandler.postDelayed(this, 1000);
        }
    };
}
