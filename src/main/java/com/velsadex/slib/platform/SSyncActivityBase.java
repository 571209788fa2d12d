/*
 * Backs an activity that shows the stored sync setting and the local records waiting to sync, and
 * lets the user pick records to push. A stored config index from 0 to 3 drives both the config
 * label and a status message. update() recomputes both and, when the subclass-supplied syncTask
 * reports no network problem and no running sync, rebuilds the list from getList(). The selection
 * lives in mSelectedIds, survives a rebuild only for ids still present, and goes to
 * syncTask.appendAndStart from the opt button. The task's handler is attached in onResume and
 * dropped in onPause, so task callbacks only refresh a visible screen.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SSyncActivityBase extends SActivityBase {
    private static final String TAG = "SSyncActivityBase";
    static final boolean DEBUG = false;
    private static void log(String info) { if (DEBUG) Log.d(TAG, info); }

    /**
     * These values double as indexes into SYNC_CONFIG_STRING_RES and as the picker's numbers, so
     * their order must match that array.
     */
    public final static int SYNC_CONF_OFF = 0;
    public final static int SYNC_CONF_MANUALLY = 1;
    public final static int SYNC_CONF_WIFI_ONLY = 2;
    public final static int SYNC_CONF_WIFI_AND_DATA = 3;

    static final int[] SYNC_CONFIG_STRING_RES = {
            R.string.slib_off,
            R.string.slib_manually,
            R.string.slib_wifi_only,
            R.string.slib_wifi_data
    };

    /**
     * Ids of the checked list items, shared by the row click handlers, the select-all button,
     * updateButtons and the opt button that hands them to the sync task.
     */
    private final List<Long> mSelectedIds = new ArrayList<>();

    // For sync
    protected SSyncTaskBase syncTask;

    /**
     * A stored value outside the array falls back to index 0, so a stored 7 shows the off label
     * instead of throwing.
     */
    public static String getSyncConfig(Context context) {
        int synchronization = SConfigsBase.getSynchronization();
        if (synchronization < 0 || synchronization >= SYNC_CONFIG_STRING_RES.length)
            synchronization = 0;
        return context.getString(SYNC_CONFIG_STRING_RES[synchronization]);
    }

    /**
     * The picker range is 0 to length-1, so every selectedValue is a valid config index and
     * getDisplayValue can index the label array directly; only a positive confirm saves the
     * choice, sends it through uploadParams and redraws the page.
     */
    private void openConfigDialog() {
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_synchronization);
        info.minValue = 0;
        info.maxValue = SYNC_CONFIG_STRING_RES.length - 1;
        info.value = SConfigsBase.getSynchronization();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dialog, int oldVal, int newVal) {}
            @Override
            public String getDisplayValue(int value) { return getString(SYNC_CONFIG_STRING_RES[value]); }
            @Override
            public String getMessage(int value) { return null; }
        };
        SNumberPickerDlg.showDialog(this, info, (dlg, selectedValue, tag, isPositive) -> {
            if (isPositive) {
                SConfigsBase.setSynchronization(selectedValue);
                uploadParams();
                update();
            }
        });
    }

    protected abstract void uploadParams();

    /**
     * Does nothing when either argument is null.
     */
    public static void startActivityForResult(SActivityBase activity, Intent intent) {
        if (activity != null && intent != null)
            activity.startActivityForResult(intent, null);
    }

    /**
     * Clamps the stored value the same way as getSyncConfig; with no syncTask the network counts
     * as unavailable, so any non-off setting shows a pause message.
     */
    private void update() {
        int synchronization = SConfigsBase.getSynchronization();
        if (synchronization < 0 || synchronization >= SYNC_CONFIG_STRING_RES.length)
            synchronization = 0;

        updateConfig(synchronization);
        updatePage(synchronization, syncTask != null && syncTask.isNetAvailable());
    }

    protected abstract List<SListViewItem> getList();

    /**
     * Any non-empty message shows the message bar; for example MANUALLY with no network shows the
     * pause-for-net text, and the default branch covers OFF as well as any other value.
     */
    private void updatePage(int synchronization, boolean isNetAvailable) {
        View vszSyncMsg = findViewById(R.id.slib_syna_lay_sync_msg);
        TextView tvSyncMsg = findViewById(R.id.slib_syna_tv_sync_msg);
        String msg = "";
        switch (synchronization) {
            case SYNC_CONF_MANUALLY:
                if (!isNetAvailable)
                    msg = getString(R.string.slib_sync_msg_pause_for_net);
                break;
            case SYNC_CONF_WIFI_ONLY:
                if (!isNetAvailable)
                    msg = getString(R.string.slib_sync_msg_pause_for_wifi);
                break;
            case SYNC_CONF_WIFI_AND_DATA:
                if (!isNetAvailable)
                    msg = getString(R.string.slib_sync_msg_pause_for_net);
                break;
            default:
                msg = getString(R.string.slib_sync_msg_off);
                break;
        }

        // Because of short-circuiting, updateList runs only when updateSyncInfo returns true, and
        // the done message appears only when that rebuild finds nothing left to list.
        if (msg.isEmpty()) {
            // The list is refreshed only when no sync is running
            if (syncTask != null && updateSyncInfo(syncTask.getCurInfo()) && !updateList())
                msg = getString(R.string.slib_sync_msg_done);
        }

        if (msg.isEmpty()) {
            vszSyncMsg.setVisibility(View.GONE);
        } else {
            vszSyncMsg.setVisibility(View.VISIBLE);
            tvSyncMsg.setText(msg);
        }
    }

    /**
     * Returns true when the task is idle or has nothing to count, hiding the progress bar;
     * otherwise shows progress and returns false. The total check also prevents division by zero,
     * and with count 3 and total 8 the integer percent is 300 / 8 = 37.
     */
    private boolean updateSyncInfo(SSyncTaskBase.Info info) {
        boolean ret = true;
        View vszSyncing = findViewById(R.id.slib_syna_lay_syncing);

        if (info.state == SSyncTaskBase.State.IDLE || info.total <= 0) {
            vszSyncing.setVisibility(View.GONE);
        } else {
            vszSyncing.setVisibility(View.VISIBLE);
            TextView tvPercent = findViewById(R.id.slib_syna_tv_percent);
            String percent = "" + (info.count * 100 / info.total);
            if (tvPercent != null)
                tvPercent.setText(percent);

            TextView tvIndicator = findViewById(R.id.slib_syna_tv_sync_state);
            // The literal X in the pulling or pushing string is replaced by the total record
            // count.
            String indicator = ((info.state == SSyncTaskBase.State.PULLING) ?  getString(R.string.slib_sync_pulling) : getString(R.string.slib_sync_pushing)).replace("X", "" + info.total);
            if (tvIndicator != null)
                tvIndicator.setText(indicator);

            ret = false;
        }
        return ret;
    }

    /**
     * Returns false, and clears the selection, when getList gives null or an empty list. Otherwise
     * the selection is narrowed to ids still in the new list: a selection of 1 and 5 against a
     * list with ids 1 and 2 becomes just 1.
     */
    private boolean updateList() {
        boolean ret = true;
        SListView slvList = findViewById(R.id.slib_syna_slv_list);
        List<SListViewItem> list = getList();
        if (list == null || list.isEmpty()) {
            ret = false;
            mSelectedIds.clear();
        } else {
            List<Long> newSelectedIds = new ArrayList<>();
            for (SListViewItem listViewItem : list) {
                // Assumes every item from getList is an SSyncItem; any other type throws
                // ClassCastException here.
                SSyncItem item = (SSyncItem) listViewItem;
                item.setEventHandler(new SListViewItem.EventHandler() {
                    @Override
                    public void onItemLayoutClick(SListViewItem listViewItem) {
                        long id = listViewItem.getId();
                        if (!mSelectedIds.contains(id)) {
                            mSelectedIds.add(id);
                            listViewItem.setSelected(true);
                        } else {
                            // The long id is boxed to a Long, so this removes by value, not by
                            // index.
                            mSelectedIds.remove(id);
                            listViewItem.setSelected(false);
                        }
                        // Only the clicked row is redrawn before the select-all icon and opt bar
                        // are refreshed.
                        slvList.notifyDataChanged(listViewItem.position);
                        updateButtons(list.size());
                    }
                });
                long id = item.getId();
                if (!mSelectedIds.contains(id)) {
                    item.setSelected(false);
                } else {
                    newSelectedIds.add(id);
                    item.setSelected(true);
                }
            }
            // The kept ids are swapped in only after the loop, because the loop still reads the
            // old selection.
            mSelectedIds.clear();
            mSelectedIds.addAll(newSelectedIds);

            slvList.init(list, SSyncItem.getLayoutResMap());
            TextView tvCount = findViewById(R.id.slib_syna_tv_count);
            tvCount.setText(getString(R.string.slib_sync_local_record_info).replace("X", "" + list.size()));

            ImageView ivSelectAll = findViewById(R.id.slib_syna_iv_select_all);
            // The listener is replaced on every rebuild and captures this list. If any item is
            // unchecked it checks all, otherwise it clears all: with 3 items and 2 checked, a tap
            // checks all 3, and a second tap clears them.
            ivSelectAll.setOnClickListener(v -> {
                boolean selectAll = list.size() > mSelectedIds.size();
                mSelectedIds.clear();
                for (SListViewItem listViewItem : list) {
                    SSyncItem item = (SSyncItem) listViewItem;
                    item.setSelected(selectAll);
                    if (selectAll)
                        mSelectedIds.add(item.getId());
                }
                slvList.notifyDataChanged();
                updateButtons(list.size());
            });

            updateButtons(list.size());
        }
        return ret;
    }

    /**
     * The icon shows selected only when every one of count items is checked; the opt bar stays
     * hidden while nothing is selected.
     */
    private void updateButtons(int count) {
        ((ImageView) findViewById(R.id.slib_syna_iv_select_all)).setImageResource(count > mSelectedIds.size() ? R.drawable.img_sync_unselected : R.drawable.img_sync_selected);
        View vszOpt = findViewById(R.id.slib_syna_lay_opt);
        if (mSelectedIds.size() <= 0)
            vszOpt.setVisibility(View.GONE);
        else
            vszOpt.setVisibility(View.VISIBLE);
    }

    /**
     * The account is loaded fresh on each call; the name line falls back to the email when the
     * user name is empty.
     */
    private void updateConfig(int synchronization) {
        SUserAcc acc = new SUserAcc();
        acc.load();

        ImageView ivAvatar = findViewById(R.id.slib_syncinfo_iv_avatar);
        if (ivAvatar != null)
            acc.showAvatarImage(ivAvatar);

        TextView tvName = findViewById(R.id.slib_syncinfo_tv_name);
        if (tvName != null) {
            String uname = acc.getUname();
            tvName.setText(uname.isEmpty() ? acc.email:uname);
        }

        TextView tvConfig = findViewById(R.id.slib_syncinfo_tv_config);
        if (tvConfig != null)
            tvConfig.setText(getString(SYNC_CONFIG_STRING_RES[synchronization]));
    }

    @Override
    protected void onCreate(@Nullable Bundle  savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_syna_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_sync);

        findViewById(R.id.slib_syna_sib_back).setOnClickListener(v -> {
            setResult(2);
            finish();
        });

        findViewById(R.id.slib_syncinfo_lay_body).setOnClickListener(v -> openConfigDialog());
        // Hands the current selection to the task, which does nothing here when no task was set.
        findViewById(R.id.slib_syna_sib_opt).setOnClickListener(v -> {
            if (syncTask != null)
                syncTask.appendAndStart(mSelectedIds);
        });

        // Setting result code 2 up front means every way of leaving returns 2, not only the back
        // button.
        setResult(2);
    }

    @Override
    public void onPause() {
        log("onPause has syncTask: " + (syncTask != null));
        // Dropping the handler keeps task events from calling update() on a paused activity.
        if (syncTask != null)
            syncTask.setEventHandler(null);
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume has syncTask: " + (syncTask != null));
        if (syncTask != null) {
            syncTask.setEventHandler(new SSyncTaskBase.EventHandler() {
                @Override
                public void onStateChanged(SSyncTaskBase.Info info) {
                    update();
                }

                // A network change redraws only the message and list part, using the availability
                // passed in rather than asking the task.
                @Override
                public void onNetChanged(boolean isAvailable) {
                    int synchronization = SConfigsBase.getSynchronization();
                    if (synchronization < 0 || synchronization >= SYNC_CONFIG_STRING_RES.length)
                        synchronization = 0;
                    updatePage(synchronization, isAvailable);
                }
            });
        }
        // Refreshes on every resume, so settings or task progress that changed while the screen
        // was hidden appear at once.
        update();
    }
}
