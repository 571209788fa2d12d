/*
 * A two-state image: side A (off) or side B (on), each with its own drawable (attributes sideA and
 * sideB). A tap flips the side and tells the listener, whose argument is true when the switcher is
 * now on side A. setToSideA and setToSideB only show a side; they don't call the listener.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;

public class SImageSwitcher extends AppCompatImageView {
    public interface OnSideChangedListener {
        void onSideChanged(boolean isSideA);
    }

    private final int mSideARes;
    private final int mSideBRes;
    private boolean mIsSideA = true;
    private OnSideChangedListener mListener;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageSwitcher);
        mSideARes = a.getResourceId(R.styleable.SImageSwitcher_sideA, R.drawable.slib_sis_side_a);
        mSideBRes = a.getResourceId(R.styleable.SImageSwitcher_sideB, R.drawable.slib_sis_side_b);
        a.recycle();
        setImageResource(mSideARes);
        setOnClickListener(v -> {
            show(!mIsSideA);
            if (mListener != null) {
                mListener.onSideChanged(mIsSideA);
            }
        });
    }

    public void setOnSideChangedListener(OnSideChangedListener l) {
        mListener = l;
    }

    public void setToSideA() {
        show(true);
    }

    public void setToSideB() {
        show(false);
    }

    private void show(boolean sideA) {
        mIsSideA = sideA;
        setImageResource(sideA ? mSideARes : mSideBRes);
    }
}
