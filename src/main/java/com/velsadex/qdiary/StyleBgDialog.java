/*
 * Lets the user pick a background style from a list of every StyleBg index. showDialog passes the
 * current index and a callback to the new instance, and setupViews builds one item per index with
 * the current one marked. A click on a different item moves the highlight, stores the new index
 * and reports it through the callback, and the dialog stays open. A click on the item that is
 * already selected closes the dialog.
 */
package com.velsadex.qdiary;

import android.app.Dialog;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class StyleBgDialog extends SDialogBase {
    private static final String TAG = "StyleBgDialog";

    private static final boolean DEBUG = false;
    /**
     * Holds the selected index; items compare against it when they are built and on every click.
     */
    private int mCurStyleBg;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_style_bg;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        final SListView list = dlg.findViewById(R.id.sbs_dlg_slv_list);

        final List<SListViewItem> sivList = new ArrayList<>();
        // Index 0 is included and appears as an empty item meaning no background.
        for (int i=0; i<StyleBg.size(); i++) {
            StyleBgItem item = new StyleBgItem();
            item.bg = i;
            item.selected = (i == mCurStyleBg);
            item.setEventHandler(clickedItem -> {
                // Clicking the current choice again acts as a confirm and closes the dialog
                // without a callback.
                if (clickedItem.bg == mCurStyleBg) {
                    dismiss();
                } else {
                    // Because each item has a distinct bg, this loop leaves exactly one item
                    // flagged; notifyDataChanged then redraws the list.
                    for (SListViewItem sivItem : sivList) {
                        StyleBgItem styleBgItem = (StyleBgItem) sivItem;
                        styleBgItem.setSelected(styleBgItem.bg == clickedItem.bg);
                    }
                    list.notifyDataChanged();
                    mCurStyleBg = clickedItem.bg;
                    // The handler may be absent; the new choice is still kept in mCurStyleBg.
                    if (mEventHandler != null) {
                        mEventHandler.onValueChanged(clickedItem.bg);
                    }
                }
            });
            sivList.add(item);
        }

        list.init(sivList, StyleBgItem.getLayoutResMap());

    }

    private EventHandler mEventHandler;

    private void setCurrent(int cur) {
        mCurStyleBg = cur;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public interface EventHandler {
        void onValueChanged(int value);
    }

    /**
     * onShowDialog sets the values on the instance that newInstance created, and tag() identifies
     * the dialog by TAG.
     */
    public static void showDialog(SActivityBase caller, final int cur, final StyleBgDialog.EventHandler eventHandler) {
        showDialog(caller, new OnShowDialogListener() {
            @Override
            public StyleBgDialog newInstance() {
                return new StyleBgDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                StyleBgDialog styleBgDlg = (StyleBgDialog) dlg;
                styleBgDlg.setCurrent(cur);
                styleBgDlg.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return StyleBgDialog.TAG;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
