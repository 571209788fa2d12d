/*
 * Lets the user pick one of several widget types for a single item and place it on the desktop.
 * setupViews clears and reloads the widget list through the subclass hook loadWidgetInfoList,
 * which calls appendWidgetInfo. It then shows either an error text or the list and buttons, and
 * sizes the body to between one and three rows. Tapping a row moves mSelIndex and redraws the
 * selection. The button calls onBtnClick, which places the selected widget directly or after
 * copying the item's photo in an SAsyncTask.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SWaitingWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SWidgetPickerDlgBase extends SDialogBase {
    private static final String TAG = SWidgetPickerDlgBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Body height is rows times ITEM_UNIT_H_DP plus BODY_FRAME_H_DP (111 dp) for the surrounding
     * frame.
     */
    private static final int ITEM_UNIT_H_DP = 140;
    private static final int BODY_FRAME_H_DP = 89 + 5 + 5 + 12;

    private String[] mImageUris;
    private String[] mWidgetUris;
    private int mItemId;
    /**
     * Starts at 0, so the first widget is shown selected when the list is built.
     */
    private int mSelIndex;

    private SWaitingWindow mWaitingWindow;

    /**
     * One pickable widget; entries are created only by appendWidgetInfo and read by position.
     */
    public static final class WidgetInfo {
        int id;
        int nameRes;
        int imgRes;
        String imageUri;
        String widgetUri;

        private WidgetInfo() {
        }
    }

    private final List<WidgetInfo> mWidgetInfoList = new ArrayList<>();

    @Override
    public int windowAt() {
        return WINDOW_AT_CENTER;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_widget_picker;
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        if (mWaitingWindow != null) mWaitingWindow.close();
    }

    private void onBtnClick(final SActivityBase activity) {

        // An index outside the list, such as any index when the list is empty, does nothing.
        if (mSelIndex < 0 || mSelIndex >= mWidgetInfoList.size()) return;

        final WidgetInfo widgetInfo = mWidgetInfoList.get(mSelIndex);
        if (activity == null || widgetInfo == null) return;

        // Copy the photo unless a widget image already exists
        boolean makeCopy = true;
        // No image means no copy; otherwise the copy is skipped when a widget URI is set and its
        // image already exists.
        String uri = widgetInfo.imageUri;
        if (uri == null || uri.isEmpty()) {
            makeCopy = false;
        } else {
            uri = widgetInfo.widgetUri;
            if (uri != null && !uri.isEmpty() &&
                SFileManager.imageExists(activity, widgetInfo.widgetUri)) {
                makeCopy = false;
            }
        }

        if (makeCopy) {
            String text = activity.getString(R.string.slib_please_wait);
            mWaitingWindow.open(activity, text);

            SAsyncTask.Callback callback = new SAsyncTask.Callback() {
                @Override
                public void cancelled() { mWaitingWindow.close(); }

                @Override
                public void done() {
                    // Unlike the bind dialog, done() does not dismiss, so the picker stays open
                    // after placing the widget.
                    SWidgets.putOnDesktop(activity, widgetInfo.id, mItemId);
                    mWaitingWindow.close();
                }
            };
            new SAsyncTask(callback).submit(() -> {
                final Uri uriOut = SWidgets.copyWidgetPhoto(activity, widgetInfo.imageUri);
                // The hook gets the dialog's item id, not the widget id, and only when the copy
                // returned a URI.
                if (uriOut != null) onPhotoCopied(mItemId, uriOut);
            });
        } else {
            SWidgets.putOnDesktop(activity, widgetInfo.id, mItemId);
        }
    }

    @Override
    public void setupViews(Dialog dlg) {
        // Clearing first keeps a repeated setupViews from appending the same widgets twice.
        mWidgetInfoList.clear();
        loadWidgetInfoList();

        ViewGroup layBody = dlg.findViewById(R.id.slib_dlg_wdpk_lay_body);
        View tvError = dlg.findViewById(R.id.slib_dlg_wdpk_tv_error);
        View tvTitle = dlg.findViewById(R.id.slib_dlg_wdpk_tv_title);
        SListView lv = dlg.findViewById(R.id.slib_dlg_wdpk_slv_list);
        View layBtns = dlg.findViewById(R.id.slib_dlg_wdpk_lay_btns);

        // An empty list shows only the error text; the list, title and buttons are hidden and no
        // button listener is set.
        if (mWidgetInfoList.size() <= 0) {
            tvError.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            layBtns.setVisibility(View.GONE);

        } else {
            tvError.setVisibility(View.GONE);
            tvTitle.setVisibility(View.VISIBLE);
            lv.setVisibility(View.VISIBLE);
            layBtns.setVisibility(View.VISIBLE);

            setupList(dlg, lv);

            dlg.findViewById(R.id.slib_dlg_wdpk_iv_ques).setOnClickListener(view -> {
                if (layBody == null) return;
                SWidgets.showOnDesktopFaq(layBody);
            });
        }

        if (layBody != null) {
            // The row count is clamped to 1..3, e.g. 5 widgets give 3 * 140 + 111 = 531 dp, and 0
            // widgets give 1 * 140 + 111 = 251 dp.
            int h = mWidgetInfoList.size();
            if (h <= 1) {
                h = 1;
            } else if (h >= 3) {
                h = 3;
            }
            h = h * ITEM_UNIT_H_DP + BODY_FRAME_H_DP;
            ViewGroup.LayoutParams layoutParams = layBody.getLayoutParams();
            layoutParams.height = SScreen.dp2Px(h);
            layBody.setLayoutParams(layoutParams);

            mWaitingWindow = new SWaitingWindow(layBody, SWaitingWindow.STYLE_DIM);
        }
    }

    private void setItemId(final int itemId) {
        mItemId = itemId;
    }

    private void setImageUris(final String[] uris) {
        mImageUris = uris;
    }

    private void setWidgetUris(final String[] uris) {
        mWidgetUris = uris;
    }

    /**
     * Builds the dialog class by reflection, falling back to fakeWidgetPickerDlg, and passes the
     * item id and both URI arrays in onShowDialog.
     */
    public static void showDialog(final Class<?> dlgClass, SActivityBase activity, final int itemId, final String[] imageUris, final String[] widgetUris) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SWidgetPickerDlgBase newInstance() {
                try {
                    return (SWidgetPickerDlgBase) dlgClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    log("Exception: "+e.getMessage());
                    return new fakeWidgetPickerDlg();
                }
            }
            @Override
            public void onShowDialog(SDialogBase dlg) {
                final SWidgetPickerDlgBase widgetPickerDialog = (SWidgetPickerDlgBase) dlg;
                widgetPickerDialog.setItemId(itemId);
                widgetPickerDialog.setImageUris(imageUris);
                widgetPickerDialog.setWidgetUris(widgetUris);
            }
        });
    }

    /**
     * Each row's handler ignores a tap on the already selected position; otherwise it stores the
     * position, re-marks every row, refreshes the list and re-binds the button.
     */
    private void setupList(final Dialog dlg, final SListView lv) {
        if (dlg == null || lv == null) return;

        ArrayList<SListViewItem> items = new ArrayList<>();
        for (WidgetInfo wi : mWidgetInfoList) {
            SWidgetPickerItem item = new SWidgetPickerItem(wi.id, wi.nameRes, wi.imgRes);
            item.setEventHandler((view, position) -> {
                if (mSelIndex == position) return;
                mSelIndex = position;
                updateSelection(lv.getItemList());
                lv.notifyDataChanged();
                updateBtn(dlg);
            });
            items.add(item);
        }
        // Rows are marked before lv.init so the initial selection is already drawn.
        updateSelection(items);
        lv.init(items, SWidgetPickerItem.getLayoutResMap());
        updateBtn(dlg);
    }

    private void updateSelection(final List<SListViewItem> items) {
        if (items == null) return;
        for (int i=0; i<items.size(); i++) {
            SWidgetPickerItem item = (SWidgetPickerItem) items.get(i);
            item.setSelected(i == mSelIndex);
        }
    }

    /**
     * The listener looks up the host at click time and goes nowhere if there is none; calling this
     * again just replaces the listener.
     */
    private void updateBtn(final Dialog dlg) {
        if (dlg == null) return;

        TextView btn = dlg.findViewById(R.id.slib_dlg_wdpk_stb_btn);
        btn.setOnClickListener(view -> {
            log("Put on desktop");

            final SActivityBase activity = (SActivityBase) getHost();
            if (activity == null) return;

            onBtnClick(activity);
        });
    }

    /**
     * Entries keep the order of the calls, and that order is the row position that mSelIndex
     * points to.
     */
    public void appendWidgetInfo(final int id, final int nameRes, final int imgRes, final String imageUri, final String widgetUri) {
        WidgetInfo wi= new WidgetInfo();
        wi.id = id;
        wi.nameRes = nameRes;
        wi.imgRes = imgRes;
        wi.imageUri = imageUri;
        wi.widgetUri = widgetUri;
        mWidgetInfoList.add(wi);
    }

    /**
     * Subclass hook that should call appendWidgetInfo; the default adds nothing, which leads to
     * the error view.
     */
    public void loadWidgetInfoList() {
    }

    /**
     * Return the arrays given to showDialog, for subclasses to use when building entries.
     */
    public String[] getImageUris() {
        return mImageUris;
    }

    public String[] getWidgetUris() {
        return mWidgetUris;
    }

    public void onPhotoCopied(int itemId, Uri uri) {
    }

    /**
     * Adds no widgets, so its dialog always shows the error text.
     */
    public static class fakeWidgetPickerDlg extends SWidgetPickerDlgBase {
        private fakeWidgetPickerDlg() {
        }
    }

    private static void log(String text) {
    }
}
