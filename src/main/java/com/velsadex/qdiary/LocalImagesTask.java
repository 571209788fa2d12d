/*
 * Collects image paths from diary records and passes them to the base task's start, reporting
 * completion through an EventHandler. One shared instance is created lazily by getInstance and
 * kept in a static field. checkAll loads every record with getRecords("") and stores the handler
 * before delegating to check, so each checkAll replaces the handler that an earlier call set. The
 * onResult override, which check also calls directly when no paths are found, forwards to that
 * handler's onDone. The single-record check reuses the stored handler and does not set its own.
 */
package com.velsadex.qdiary;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SLocalImagesTaskBase;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

class LocalImagesTask extends SLocalImagesTaskBase {
    private static final String TAG = "LocalImagesTask";
    private static final boolean DEBUG = false;

    /**
     * Process-wide instance, set once by getInstance and never cleared here.
     */
    private static LocalImagesTask sLocalImagesTask = null;

    public interface EventHandler {
        void onDone();
    }

    /**
     * Only checkAll assigns this, so check(Record) and direct check(List) calls notify whichever
     * handler the most recent checkAll stored, or no handler at all.
     */
    private EventHandler mEventHandler;

    private LocalImagesTask(SActivityBase activityBase, DataController dataController) {
        super(activityBase, dataController);
    }

    /**
     * The first caller's application context and DataController stay with the instance; later
     * calls ignore their argument.
     */
    static LocalImagesTask getInstance(SActivityBase activityBase) {
        if (sLocalImagesTask == null)
            sLocalImagesTask = new LocalImagesTask(activityBase, DataController.getInstance(activityBase));
        return sLocalImagesTask;
    }

    void checkAll(SActivityBase activityBase, EventHandler eventHandler) {
        DataController dataController = DataController.getInstance(activityBase);
        List<SListViewItem> records = dataController.getRecords("");
        mEventHandler = eventHandler;
        check(records);
    }

    /**
     * A null list returns without calling onResult, so no onDone fires. If the list is empty or
     * none of its records has images, onResult runs directly so the handler is still notified.
     */
    void check(List<SListViewItem> records) {
        if (records == null)
            return;

        List<String> imgs = new ArrayList<>();
        for (SListViewItem listViewItem : records) {
            // Each element must be a RecordItem or the cast throws; null elements pass the cast
            // and are skipped below.
            RecordItem recordItem = (RecordItem) listViewItem;
            if (recordItem == null)
                continue;
            Record record = recordItem.record;
            if (record == null)
                continue;
            List<String> parsed = parse(record.images);
            // Only feeds the debug log with the first raw image entry; the parsed list is what
            // gets collected.
            if ((record.images != null) && (record.images.size() > 0))
                log("parse: imgs[0] " + record.images.get(0));
            imgs.addAll(parsed);
        }

        // With nothing to process, start is skipped and the result is reported at once with an
        // empty list.
        if (imgs.size() <= 0)
            onResult(imgs);
        else
            start(imgs);
    }

    /**
     * A record without images returns silently, with no onResult and no onDone.
     */
    void check(Record record) {
        if ((record == null) || (record.images == null) || (record.images.size() <= 0))
            return;

        log("onSaveRecord start " + record.images.size());
        start(parse(record.images));
    }

    @Override
    protected void onResult(List<String> paths) {
        log("onResult " + paths.size());
        if (mEventHandler != null)
            mEventHandler.onDone();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
