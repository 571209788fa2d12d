/*
 * Shows a dialog that binds one widget instance (id and widget id passed through showDialog) to an
 * item chosen by a subclass. setupViews sizes the body, creates the waiting window and wires the
 * buttons. The bind button runs startBind, which either binds at once or first copies the item's
 * photo in an SAsyncTask and binds when the task finishes. Subclasses supply the item id and the
 * image and widget URIs, and may fill the list and react to the copied photo.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgetItems;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SWaitingWindow;
import com.velsadex.slib.widget.listview.SListView;

public abstract class SWidgetBindDlgBase extends SDialogBase {
    private static final String TAG = SWidgetBindDlgBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Fallback body height, used whenever bodyHeightDp returns zero or a negative value.
     */
    private static final int DEFAULT_BODY_HEIGHT_DP = 500;

    private int mId;
    private int mWidgetId;

    private SWaitingWindow mWaitingWindow;

    /**
     * Override to give the body height in dp; the default 0 makes setupViews use
     * DEFAULT_BODY_HEIGHT_DP.
     */
    public int bodyHeightDp() {
        return 0;
    }

    @Override
    public int windowAt() {
        return WINDOW_AT_CENTER;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_widget_bind;
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        // mWaitingWindow stays null until setupViews finds the body layout, so the check covers a
        // dismiss before that.
        if (mWaitingWindow != null) mWaitingWindow.close();
    }

    private void startBind() {
        final SActivityBase activity = (SActivityBase) getHost();
        if (activity == null) return;

        final int itemId = getItemId();
        log(LabelFormatter.format("itemId: ", itemId));
        // A non-positive item id stops the bind without dismissing, so the dialog stays open; the
        // fake dialog always returns 0 and so always stops here.
        if (itemId <= 0) return;

        final String uriImg = getImageUri(mId);
        final String uriWgt = getWidgetUri(mId);

        // Copy the photo unless a widget image already exists
        boolean makeCopy = true;
        // With no image there is nothing to copy; with an image, the copy is skipped only when a
        // widget URI is set and SFileManager finds that image already present.
        if (uriImg == null || uriImg.isEmpty()) {
            makeCopy = false;
        } else {
            if (uriWgt != null && !uriWgt.isEmpty() &&
                SFileManager.imageExists(activity, uriWgt)) makeCopy = false;
        }

        if (makeCopy) {

            String text = activity.getString(R.string.slib_please_wait);
            mWaitingWindow.open(activity, text);

            SAsyncTask.Callback callback = new SAsyncTask.Callback() {
                @Override
                public void cancelled() { mWaitingWindow.close(); }

                @Override
                public void done() {
                    // Binding happens before close and dismiss, so the widget is updated even
                    // though the dialog then goes away; it runs whether or not the copy returned a
                    // URI.
                    bindWidget(activity, itemId);
                    mWaitingWindow.close();
                    dismiss();
                }
            };
            new SAsyncTask(callback).submit(() -> {
                final Uri uriOut = SWidgets.copyWidgetPhoto(activity, uriImg);
                // The subclass hook is only called for a successful copy, with the same item id
                // that done() later binds.
                if (uriOut != null) onPhotoCopied(itemId, uriOut);
            });
        } else {
            bindWidget(activity, itemId);
            dismiss();
        }
    }

    @Override
    public void setupViews(Dialog dlg) {
        ViewGroup layBody = dlg.findViewById(R.id.slib_dlg_wdbd_lay_body);
        if (layBody == null) return;

        // For example, a bodyHeightDp of 0 becomes 500 dp, which SScreen.dp2Px turns into pixels
        // for the body height.
        int h = bodyHeightDp();
        if (h <= 0) h = DEFAULT_BODY_HEIGHT_DP;
        ViewGroup.LayoutParams layoutParams = layBody.getLayoutParams();
        layoutParams.height = SScreen.dp2Px(h);
        layBody.setLayoutParams(layoutParams);

        mWaitingWindow = new SWaitingWindow(layBody, SWaitingWindow.STYLE_DIM);

        dlg.findViewById(R.id.slib_dlg_wdbd_stb_cancel).setOnClickListener(v -> {
            dismiss();
        });

        dlg.findViewById(R.id.slib_dlg_wdbd_stb_btn).setOnClickListener(v -> {
            startBind();
        });

        // Hook for subclasses to fill the list; the default does nothing.
        setupList(dlg, dlg.findViewById(R.id.slib_dlg_wdbd_slv_list));
    }

    private void setId(final int id) {
        mId = id;
    }

    private void setWidgetId(final int widgetId) {
        mWidgetId = widgetId;
    }

    private void bindWidget(SActivityBase activity, final int itemId) {
        log("mId: " + mId);
        log("mWidgetId: " + mWidgetId);
        // Registers the item under mId, then updates that entry with mWidgetId and the item id
        // before the widgets are notified to redraw.
        SWidgetItems.getInstance().add(mId, itemId);
        SWidgetItems.getInstance().update(mId, 0, mWidgetId, itemId);
        log("mWidgetId: " + mWidgetId);

        SWidgets.notifyUpdate(activity, mId, itemId);
    }

    /**
     * The dialog class is built by reflection through its no-argument constructor; id and widgetId
     * reach the new dialog only through onShowDialog.
     */
    public static void showDialog(final Class<?> dlgClass, SActivityBase activity, final int id, final int widgetId) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SWidgetBindDlgBase newInstance() {
                try {
                    return (SWidgetBindDlgBase) dlgClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    log("Exception: "+e.getMessage());
                    // Any reflection failure falls back to a dialog whose bind always stops at the
                    // item id check.
                    return new fakeWidgetBindDlg();
                }
            }
            @Override
            public void onShowDialog(SDialogBase dlg) {
                final SWidgetBindDlgBase widgetBindDlg = (SWidgetBindDlgBase) dlg;
                widgetBindDlg.setId(id);
                widgetBindDlg.setWidgetId(widgetId);
            }
        });
    }

    public void setupList(Dialog dlg, SListView lv) {
    }

    public abstract int getItemId();

    public void onPhotoCopied(int itemId, Uri uri) {
    }

    public abstract String getImageUri(final int id);

    public abstract String getWidgetUri(final int id);

    public static class fakeWidgetBindDlg extends SWidgetBindDlgBase {
        private fakeWidgetBindDlg() {
        }

        @Override
        public String getImageUri(int id) {
            return null;
        }

        @Override
        public int getItemId() {
            return 0;
        }

        @Override
        public String getWidgetUri(int id) {
            return null;
        }
    }

    /**
     * Logging is a no-op; DEBUG is not read.
     */
    private static void log(String text) {
    }
}
