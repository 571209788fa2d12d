/*
 * Dialog that lets the user pick a paper style from a grid. showDialog hands the base dialog
 * helper a listener that creates the dialog and gives it the current style and the callback.
 * setupViews fills the grid with one item for each style index from PaperBg and preselects the
 * current one. Each click reports the chosen style. A click on the style that is already current
 * closes the dialog.
 */
package com.velsadex.qdiary;

import android.app.Dialog;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

import java.util.ArrayList;
import java.util.List;

public class PaperBgDialog extends SDialogBase {
    private static final String TAG = "PaperBgDialog";
    private static final boolean DEBUG = false;

    /**
     * Style the user last picked; it starts with the value passed to showDialog and changes on
     * each click on a different style.
     */
    private int mCurPaperBg;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_paper_bg;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        List<PaperBgGridView.ItemData> data = new ArrayList<>();
        int selected = 0;
        // selected ends up equal to mCurPaperBg when that value is between 0 and 16; for any other
        // value it stays 0, the "no paper" item.
        for (int i = 0; i < PaperBg.size(); i++) {
            data.add(new PaperBgGridView.ItemData(i));
            if (i == mCurPaperBg)
                selected = i;
        }
        PaperBgGridView gridView = dialog.findViewById(R.id.sbs_dlg_slv_list);
        gridView.setData(data);
        gridView.setSelected(selected);
        // The handler hears about every click, including the repeat click that dismisses. For
        // example, with current style 3, a click on 5 reports 5 and makes 5 current, and a second
        // click on 5 reports 5 again and closes the dialog.
        gridView.setItemClickCallback((position, item) -> {
            PaperBgGridView.ItemData itemData = PaperBgGridView.getData(item);
            if (itemData != null) {
                if (mEventHandler != null)
                    mEventHandler.onValueChanged(itemData.bg);
                // A second click on the current background closes the dialog
                if (itemData.bg == mCurPaperBg)
                    dismiss();
                else
                    mCurPaperBg = itemData.bg;
            }
        });
    }

    private void setCurrent(int curPaperBg) {
        mCurPaperBg = curPaperBg;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, int paperBg, EventHandler eventHandler) {
        // The listener builds a fresh PaperBgDialog under the TAG tag and, in onShowDialog, casts
        // it back to store the current style and the handler.
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public PaperBgDialog newInstance() {
                return new PaperBgDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((PaperBgDialog) dialog).setCurrent(paperBg);
                ((PaperBgDialog) dialog).setEventHandler((eventHandler));
            }
        });
    }

    /**
     * Receives the style index the user picked; 0 means no paper.
     */
    public interface EventHandler {
        void onValueChanged(int value);
    }

    private static void log(String text) {
    }
}
