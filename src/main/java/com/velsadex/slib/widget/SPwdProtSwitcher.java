/*
 * The password protection switch. Turning it on opens a window over the host that asks for a new
 * password twice; when both entries match, the password and the "on" flag are stored in
 * SConfigsBase. Turning it off asks for the stored password first. A mismatch or a wrong password
 * leaves the state as it was. The back press closes the window.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

/**
 * The step and first entry are only meaningful while mWindow is attached. closeWindow drops the
 * window and clears the first entry, so every new window starts from the step openWindow is given.
 */
public class SPwdProtSwitcher extends LinearLayout {
    public interface OnSwitchChangedListener {
        void onSwitchChanged(boolean isOn);
    }

    /**
     * STEP_NEW then STEP_REPEAT is the path for turning protection on, and STEP_CHECK is the path
     * for turning it off. setStep picks the window's title from these values, and onOk dispatches
     * on them.
     */
    private static final int STEP_NEW = 1;
    private static final int STEP_REPEAT = 2;
    private static final int STEP_CHECK = 3;

    private SActivityBase mHost;
    private OnSwitchChangedListener mListener;
    /**
     * Non-null exactly while the password window is attached to the host's content view. Both
     * onBackPressed and closeWindow test it.
     */
    private View mWindow;
    private int mStep;
    /**
     * Holds the STEP_NEW entry until STEP_REPEAT compares against it.
     */
    private String mFirstEntry;

    public SPwdProtSwitcher(Context context) {
        this(context, null);
    }

    public SPwdProtSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true the row becomes a child of this view, so the findViewById calls
        // on this view can reach its text and switcher.
        LayoutInflater.from(context).inflate(R.layout.slib_switcher_row, this, true);
        ((TextView) findViewById(R.id.slib_swr_text)).setText(R.string.slib_password_protection);
    }

    /**
     * The listener may be null; it hears of each change that was stored.
     */
    public void setHost(SActivityBase host, OnSwitchChangedListener l) {
        mHost = host;
        mListener = l;
        SImageSwitcher sis = findViewById(R.id.slib_swr_switcher);
        // Side B is "on". The switcher keeps showing the stored state until the window is done.
        sis.setOnSideChangedListener(isSideA -> {
            // The tap has already flipped the switcher, so update() puts it back to the stored
            // state. isSideA then tells which way the user pushed: for example, stored on shows
            // side B, a tap moves it to side A, and the password must be checked before turning
            // off.
            update();
            openWindow(isSideA ? STEP_CHECK : STEP_NEW);
        });
        // Shows the stored state straight away, before any tap.
        update();
    }

    public void update() {
        SImageSwitcher sis = findViewById(R.id.slib_swr_switcher);
        if (isOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
    }

    /**
     * Returns true only when an open window was closed. False leaves the back press to the caller.
     */
    public boolean onBackPressed() {
        if (mWindow == null) return false;
        closeWindow();
        return true;
    }

    private static boolean isOn() {
        // The stored flag alone is not enough: the flag set with an empty password still counts as
        // off.
        return SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty();
    }

    private void openWindow(int step) {
        // Before setHost nothing opens.
        if (mHost == null) return;
        // An open window is reused, and only its step is reset.
        if (mWindow == null) {
            ViewGroup root = mHost.findViewById(android.R.id.content);
            mWindow = LayoutInflater.from(mHost).inflate(R.layout.slib_pwd_window, root, false);
            root.addView(mWindow);
            mWindow.findViewById(R.id.slib_pww_ok).setOnClickListener(v -> onOk());
            mWindow.findViewById(R.id.slib_pww_cancel).setOnClickListener(v -> closeWindow());
        }
        setStep(step, 0);
    }

    private void setStep(int step, int messageRes) {
        mStep = step;
        TextView title = mWindow.findViewById(R.id.slib_pww_title);
        title.setText(step == STEP_NEW ? R.string.slib_pwd_enter_new
                : step == STEP_REPEAT ? R.string.slib_pwd_enter_again : R.string.slib_pwd_enter);
        TextView msg = mWindow.findViewById(R.id.slib_pww_msg);
        // A messageRes of 0 clears any earlier message.
        msg.setText(messageRes == 0 ? "" : getContext().getString(messageRes));
        STextEditor et = mWindow.findViewById(R.id.slib_pww_input);
        // Each step starts with an empty field, so one entry never carries over into the next
        // step.
        et.setText("");
        et.requestFocus();
    }

    private void onOk() {
        STextEditor et = mWindow.findViewById(R.id.slib_pww_input);
        String entry = et.getText().toString();
        // An empty entry is ignored and the step stays the same, so an empty password can never be
        // stored.
        if (entry.isEmpty()) return;
        switch (mStep) {
            case STEP_NEW:
                mFirstEntry = entry;
                setStep(STEP_REPEAT, 0);
                break;
            case STEP_REPEAT:
                if (entry.equals(mFirstEntry)) {
                    SConfigsBase.setPassword(entry);
                    SConfigsBase.setPasswordProtection(true);
                    changed(true);
                } else {
                    // On a mismatch both entries start over, and the message explains why.
                    setStep(STEP_NEW, R.string.slib_pwd_mismatch);
                }
                break;
            case STEP_CHECK:
                if (entry.equals(SConfigsBase.getPassword())) {
                    SConfigsBase.setPasswordProtection(false);
                    // The password is cleared as well, so isOn stays false even if the flag is set
                    // again later.
                    SConfigsBase.setPassword("");
                    changed(false);
                } else {
                    setStep(STEP_CHECK, R.string.slib_pwd_wrong);
                }
                break;
        }
    }

    private void changed(boolean on) {
        // The window closes first; update() then shows the newly stored state before the listener
        // hears of it.
        closeWindow();
        update();
        if (mListener != null) {
            mListener.onSwitchChanged(on);
        }
    }

    private void closeWindow() {
        if (mWindow == null) return;
        // The keyboard is hidden while the editor is still attached, because removal takes away
        // its window token.
        STextEditor.closeSoftKeyboard(mWindow.findViewById(R.id.slib_pww_input));
        ((ViewGroup) mWindow.getParent()).removeView(mWindow);
        mWindow = null;
        // Clearing the first entry means a cancelled STEP_NEW entry cannot match in a later
        // window.
        mFirstEntry = null;
    }
}
