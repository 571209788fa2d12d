/*
 * Connects the shared sync base class to this app's DataController. It supplies empty Record
 * objects and hands out the records to push. It remembers that list so updatePushRecords later
 * marks the same records with the sync tag, and it writes each received record back. A single
 * instance is kept per process.
 */
package com.velsadex.qdiary;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.platform.SSyncTaskBase;

import java.util.List;

class SyncTask extends SSyncTaskBase {
    private static final String TAG = "SyncTask";
    private static final boolean DEBUG = true;

    /**
     * Created by the first getInstance call and reused after that; any caller passed on later
     * calls is ignored.
     */
    private static SyncTask sSyncTask = null;

    private final DataController mDc;

    private SyncTask(SActivityBase caller) {
        super(caller, DataController.getInstance(caller));
        mDc = DataController.getInstance(caller);
    }

    static SyncTask getInstance(SActivityBase caller) {
        if (sSyncTask == null) {
            sSyncTask = new SyncTask(caller);
        }
        return sSyncTask;
    }

    @Override
    protected void onStarted(int syncTag) {
        log("SyncTask onStarted " + syncTag);
    }

    @Override
    protected void onFinished() {
        log("SyncTask onFinished");
    }

    @Override
    protected SRecord[] getRecordArray(int len) {
        // Every slot gets a fresh Record, so none of the len entries is null.
        Record[] records = new Record[len];
        for (int i=0; i<len; i++) {
            records[i] = new Record();
        }
        return records;
    }

    private List<SRecord> mPushingList;

    @Override
    protected List<SRecord> getPushRecords(int syncTag) {
        // The list is kept so updatePushRecords marks exactly the records that were handed out,
        // not the result of a new query.
        mPushingList = mDc.getPushRecords(syncTag);
        log("SyncTask getPushRecords " + mPushingList.size());
        return mPushingList;
    }

    @Override
    protected void updatePushRecords(int syncTag) {
        // Before any getPushRecords call there is nothing to mark, so the update is skipped.
        if (mPushingList != null) {
            mDc.updatePushRecords(mPushingList, syncTag);
        }
    }

    @Override
    protected void onReceRecords(final SRecord[] records) {
        for (SRecord sRecord : records) {
            // Each received record is cast to Record and saved through DataController.
            Record record = (Record) sRecord;
            mDc.updateRecord(record);
        }
    }

    @Override
    protected String getDbName() {
        return "records";
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
