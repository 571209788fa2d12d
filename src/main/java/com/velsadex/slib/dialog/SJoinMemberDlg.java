/*
 * Asks the user to become a member instead of seeing ads. SAdController shows it routinely and
 * after an ad; the caller's EventHandler runs when it closes, whichever way it was closed. While
 * it is open, SAdController's DIALOG_JOIN_MEMBER bit keeps the ad SDK from reporting ready.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;

public class SJoinMemberDlg extends SDialogBase {
    private static final String TAG = "SJoinMemberDlg";

    public interface EventHandler {
        void onDismiss();
    }

    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_join_member;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        dlg.findViewById(R.id.slib_dlg_jm_btn_ok).setOnClickListener(v -> dismiss());
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        SAdController.getInstance().setDialogOpened(SAdController.DIALOG_JOIN_MEMBER, false);
        if (mEventHandler != null) mEventHandler.onDismiss();
    }

    public static void showDialog(SActivityBase host, EventHandler handler) {
        SDialogBase.showDialog(host, new SDialogBase.OnShowDialogListener() {
            @Override
            public SJoinMemberDlg newInstance() {
                return new SJoinMemberDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SAdController.getInstance().setDialogOpened(SAdController.DIALOG_JOIN_MEMBER, true);
                ((SJoinMemberDlg) dlg).mEventHandler = handler;
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
