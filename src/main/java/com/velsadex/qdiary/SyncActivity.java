/*
 * Sync screen built on SSyncActivityBase. It lists the local records that are waiting to be pushed
 * and uses each record's text as its description. It also delays parameter uploads so that a burst
 * of calls ends in a single upload.
 */
package com.velsadex.qdiary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.platform.SSyncActivityBase;
import com.velsadex.slib.platform.SSyncItem;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SyncActivity extends SSyncActivityBase {
    private static final String TAG = "SyncActivity";
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The shared SyncTask is assigned before super.onCreate, so the field is already set while
        // the base onCreate runs.
        syncTask = SyncTask.getInstance(this);
        super.onCreate(savedInstanceState);

        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void update() {

    }

    @Override
    protected List<SListViewItem> getList() {
        List<SListViewItem> list = new ArrayList<>();
        // The local records waiting to sync, as SyncTask would push them.
        DataController dc = DataController.getInstance(this);
        // The last sync epoch stored for the current account id decides which records
        // DataController returns.
        for (SRecord r : dc.getPushRecords(dc.syncGetLastEpoch(SUserAcc.getId()))) {
            if (r == null) continue;
            SSyncItem item = new SSyncItem(r.id);
            // Each record is cast to Record, and its content becomes the row text.
            item.setDesc(((Record) r).content);
            list.add(item);
        }

        return list;
    }

    private SHandler mHandler;

    private final Runnable mRunnableUploadParams = () -> {
        // The field is cleared first so that a later uploadParams call does not try to cancel a
        // runnable that has already run.
        mHandler = null;
        Params.upload(SyncActivity.this);
    };

    @Override
    protected void uploadParams(){
        // This is a debounce: any pending upload is cancelled and a new one is posted 1000 ms out.
        // Three calls 300 ms apart therefore give one upload, one second after the last call.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    public static void startActivityForResult(SActivityBase caller) {
        Intent i = new Intent(caller, SyncActivity.class);
        SActivityBase.startActivityForResult(caller, i);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
