/*
 * A popup bubble laid over its host. show(parent, x, y) inflates the subclass's item layout into a
 * body sized by getBodyParams, centres it horizontally on the anchor (x, y in parent's
 * coordinates) with its top at y, kept inside the bubble, and makes it visible. Only the body
 * takes touches; the rest of the bubble lets them through to the views below.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class SBubbleBase extends FrameLayout {
    private static final String TAG = "SBubbleBase";

    /**
     * Body size in px.
     */
    public static class BodyParams {
        public int width;
        public int height;
    }

    private FrameLayout mBody;
    private boolean mShowing;

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setVisibility(View.GONE);
    }

    protected abstract BodyParams getBodyParams();

    protected abstract int getItemLayout();

    /**
     * Runs on every show, after the item layout is in place.
     */
    protected abstract void goingToShow();

    protected abstract void goingToHide();

    public void show(View parent, float x, float y) {
        BodyParams params = getBodyParams();
        if (mBody == null) {
            mBody = new FrameLayout(getContext());
            // The body keeps the taps that land on it.
            mBody.setClickable(true);
            LayoutInflater.from(getContext()).inflate(getItemLayout(), mBody, true);
            addView(mBody);
        }

        // The anchor moves from parent's coordinates into the bubble's.
        int[] parentLoc = new int[2];
        int[] loc = new int[2];
        parent.getLocationInWindow(parentLoc);
        getLocationInWindow(loc);
        float ax = x + parentLoc[0] - loc[0];
        float ay = y + parentLoc[1] - loc[1];

        int left = Math.round(ax - params.width / 2f);
        int top = Math.round(ay);
        // Before its first layout the bubble, which fills its host, has no size: the host's is used.
        View area = getWidth() > 0 ? this : (View) getParent();
        if (area.getWidth() > 0) left = Math.max(0, Math.min(left, area.getWidth() - params.width));
        if (area.getHeight() > 0) top = Math.max(0, Math.min(top, area.getHeight() - params.height));

        LayoutParams lp = new LayoutParams(params.width, params.height, Gravity.LEFT | Gravity.TOP);
        lp.leftMargin = left;
        lp.topMargin = top;
        mBody.setLayoutParams(lp);

        mShowing = true;
        goingToShow();
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (!mShowing) return;
        mShowing = false;
        goingToHide();
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mShowing;
    }
}
