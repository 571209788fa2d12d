/*
 * Tells the user, before the ad SDK asks for its system permissions, why they are asked. The
 * caller's EventHandler runs when it closes; SAdController then records the question as asked and
 * lets the SDK request the permissions.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SAdsPermissionDlg extends SDialogBase {
    private static final String TAG = "SAdsPermissionDlg";

    public interface EventHandler {
        void onDismiss();
    }

    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_ads_permission;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        dlg.setCanceledOnTouchOutside(false);
        dlg.findViewById(R.id.slib_dlg_ap_btn_ok).setOnClickListener(v -> dismiss());
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        if (mEventHandler != null) mEventHandler.onDismiss();
    }

    public static void showDialog(SActivityBase host, EventHandler handler) {
        SDialogBase.showDialog(host, new SDialogBase.OnShowDialogListener() {
            @Override
            public SAdsPermissionDlg newInstance() {
                return new SAdsPermissionDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SAdsPermissionDlg) dlg).mEventHandler = handler;
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }
}
