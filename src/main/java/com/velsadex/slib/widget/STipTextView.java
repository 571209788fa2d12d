/*
 * A text view for short tips. show(delay, duration) fades the tip in after delay ms, keeps it for
 * duration ms, then hides it and tells the SOnEffectPlaying set with setOnEffectFinished. A new
 * show restarts the timing; hide and release stop it at once.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class STipTextView extends AppCompatTextView {
    private static final String TAG = "STipTextView";
    private static final long FADE_IN_MS = 200;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SOnEffectPlaying mOnEffectFinished;

    public STipTextView(Context context) {
        super(context);
    }

    public STipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEffectFinished(SOnEffectPlaying onEffectFinished) {
        mOnEffectFinished = onEffectFinished;
    }

    public void show(int delayMs, int durationMs) {
        release();
        mHandler.postDelayed(() -> {
            setVisibility(View.VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_IN_MS).start();
            mHandler.postDelayed(() -> {
                setVisibility(View.GONE);
                if (mOnEffectFinished != null) mOnEffectFinished.finished();
            }, durationMs);
        }, delayMs);
    }

    /**
     * Stops the tip where it is; the visibility is the caller's.
     */
    public void hide() {
        release();
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        animate().cancel();
        setAlpha(1f);
    }
}
