/*
 * Base of the library's dialogs, a DialogFragment. showDialog finds the dialog already shown
 * under the listener's tag or creates one through newInstance, lets onShowDialog hand it its
 * values, and shows it. onCreateDialog builds a Dialog from layoutResId (placed by windowAt),
 * calls setupViews once, and update runs on every resume. The back key goes to onBackPressed
 * first; the dialog closes unless that returns true. onDismiss(SDialogBase) tells subclasses
 * the dialog is gone.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public abstract class SDialogBase extends DialogFragment {
    private static final String TAG = "SDialogBase";

    /** windowAt values: centred in the screen, or along its bottom edge. */
    public static final int WINDOW_AT_CENTER = 0;
    public static final int WINDOW_AT_BOTTOM = 1;

    public interface OnShowDialogListener {
        SDialogBase newInstance();
        void onShowDialog(SDialogBase dlg);
        String tag();
    }

    /**
     * Shows at most one dialog per tag: when one is already there, nothing is added.
     */
    public static void showDialog(SActivityBase host, OnShowDialogListener l) {
        FragmentManager fm = host.getSupportFragmentManager();
        if (fm.findFragmentByTag(l.tag()) != null) {
            return;
        }
        SDialogBase dlg = l.newInstance();
        l.onShowDialog(dlg);
        dlg.show(fm, l.tag());
    }

    /** The content layout; 0 leaves the dialog to the subclass's own onCreateDialog. */
    protected int layoutResId() {
        return 0;
    }

    protected void setupViews(Dialog dlg) {
    }

    /** Redraws the dialog; called on every resume. */
    protected void update(Dialog dlg) {
    }

    protected int windowAt() {
        return WINDOW_AT_BOTTOM;
    }

    /** Returns true when the back key was handled and the dialog stays open. */
    protected boolean onBackPressed() {
        return false;
    }

    protected void onDismiss(SDialogBase dialog) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int layout = layoutResId();
        if (layout == 0) {
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dlg = new Dialog(requireContext(), R.style.SlibDialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(layout);
        Window window = dlg.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            if (windowAt() == WINDOW_AT_BOTTOM) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                window.setGravity(Gravity.CENTER);
            }
        }
        dlg.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !onBackPressed()) {
                dismiss();
            }
            return true;
        });
        setupViews(dlg);
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dlg = getDialog();
        if (dlg != null && layoutResId() != 0) {
            update(dlg);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss(this);
    }
}
