/*
 * A prompt laid over an activity's content (or a given ViewGroup): an optional icon, a title
 * and a message, either of which may be absent, and one or two buttons. It stays until a button
 * is pressed (result 1 or 2) or close() is called (result 0); every way of closing reports its
 * result through the OnClosed listener.
 */
package com.velsadex.slib.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SPromptWindow {
    private static final String TAG = "SPromptWindow";

    /** Button styles for setupButtons. */
    public static final int BUTTON_PRIMARY = 0;
    public static final int BUTTON_SECONDARY = 1;

    public interface OnClosed {
        void onClosed(int result);
    }

    private final ViewGroup mSuperRoot;
    private View mRoot;
    private String mLabel1;
    private int mStyle1;
    private String mLabel2;
    private int mStyle2;
    private OnClosed mOnClosed;

    public SPromptWindow(SActivityBase activity) {
        this(activity.findViewById(android.R.id.content));
    }

    public SPromptWindow(ViewGroup superRoot) {
        mSuperRoot = superRoot;
    }

    /** label2 null gives a single button. */
    public void setupButtons(String label1, int style1, String label2, int style2) {
        mLabel1 = label1;
        mStyle1 = style1;
        mLabel2 = label2;
        mStyle2 = style2;
    }

    public void setOnWindowClosed(OnClosed l) {
        mOnClosed = l;
    }

    /** iconResId 0 shows no icon; a null title or message is left out. */
    public void open(int iconResId, String title, String message) {
        if (mRoot != null) {
            mSuperRoot.removeView(mRoot);
        }
        mRoot = LayoutInflater.from(mSuperRoot.getContext())
                .inflate(R.layout.slib_window_prompt, mSuperRoot, false);
        ImageView icon = mRoot.findViewById(R.id.slib_wp_iv_icon);
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        } else {
            icon.setVisibility(View.GONE);
        }
        setText(mRoot.findViewById(R.id.slib_wp_tv_title), title);
        setText(mRoot.findViewById(R.id.slib_wp_tv_message), message);
        setupButton(mRoot.findViewById(R.id.slib_wp_btn_1), mLabel1, mStyle1, 1);
        setupButton(mRoot.findViewById(R.id.slib_wp_btn_2), mLabel2, mStyle2, 2);
        mSuperRoot.addView(mRoot);
    }

    public boolean isShowing() {
        return mRoot != null;
    }

    public void close() {
        close(0);
    }

    private void close(int result) {
        if (mRoot == null) {
            return;
        }
        mSuperRoot.removeView(mRoot);
        mRoot = null;
        if (mOnClosed != null) {
            mOnClosed.onClosed(result);
        }
    }

    private static void setText(TextView tv, String text) {
        tv.setText(text);
        tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void setupButton(Button btn, String label, int style, int result) {
        if (label == null) {
            btn.setVisibility(View.GONE);
            return;
        }
        btn.setText(label);
        btn.setTextColor(ContextCompat.getColor(btn.getContext(), style == BUTTON_PRIMARY
                ? R.color.slib_prompt_btn_primary : R.color.slib_prompt_btn_secondary));
        btn.setOnClickListener(v -> close(result));
    }
}
