/*
 * A plain image button: clickable, and drawn dimmer while pressed.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SImageButton extends AppCompatImageView {
    public SImageButton(Context context) {
        this(context, null);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clickable from the start, so a touch sets the pressed state that drawableStateChanged
        // reads even before a listener is attached.
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on each drawable-state change, so alpha is 0.5 while pressed and 1 otherwise. It
        // overwrites any alpha set elsewhere.
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}
