/*
 * Checks SBackupRestoreTask against a bare SActivityBase host and the app's DataController, with
 * app state reset before each test. A backup written to a file and then restored brings back
 * exactly the records that existed at backup time, resets the draft buffer, and calls the restore
 * callback once with the host. A file with headers but no rows leaves the stored records and the
 * callback untouched and shows the bad-file toast. run drives each case: dialog button, then the
 * picker's result, then a wait for the task's toast.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SBackupRestoreTask;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private SActivityBase mHost;
    private ViewGroup mRoot;
    private DataController mDc;
    /**
     * Each activity the task's restore callback passes in; the tests count these calls and check
     * which activity was passed.
     */
    private final List<SActivityBase> mRestored = new ArrayList<>();
    private SBackupRestoreTask mTask;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        mHost = Robolectric.buildActivity(SActivityBase.class).setup().get();
        mRoot = mHost.findViewById(android.R.id.content);
        mDc = DataController.getInstance(mHost);
        // The task gets mRoot, so the dialog it opens can be found and clicked under that view.
        mTask = new SBackupRestoreTask(mHost, mRoot, mDc, mRestored::add);
    }

    private Record add(String content, int mood) {
        Record r = new Record();
        r.content = content;
        r.mood = mood;
        r.address = "Town, Place";
        r.createdAt = SDateTime.getEpochTime();
        // addRecord gives r its id; the restore test later finds r1 again by that id.
        mDc.addRecord(r.createdAt, r);
        return r;
    }

    /** Picks the given choice in the dialog, answers the picker with file, waits for the result. */
    private void run(int button, File file) throws Exception {
        // Toast count before the run; the loop below stops once a new toast appears, or after
        // about 5 s (500 × 10 ms) without asserting.
        int toasts = ShadowToast.shownToastCount();
        mTask.openBackupDialog(false);
        mRoot.findViewById(button).performClick();
        ShadowActivity sa = shadowOf(mHost);
        ShadowActivity.IntentForResult ir = sa.getNextStartedActivityForResult();
        // The button started a picker for result; answering it with RESULT_OK and the file's URI
        // lets the task read or write that file.
        sa.receiveResult(ir.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> contents() {
        List<String> list = new ArrayList<>();
        // Header and footer items carry a null record and are skipped; sorting makes the
        // comparison independent of list order.
        for (SListViewItem item : mDc.getRecords("")) {
            Record r = ((RecordItem) item).record;
            if (r != null) list.add(r.content);
        }
        list.sort(null);
        return list;
    }

    @Test
    public void backupThenRestoreGivesTheSameRecords() throws Exception {
        // A comma, a newline and backslashes in the content check that these characters survive
        // the backup text and come back unchanged.
        Record r1 = add("one, two\nthree \\M back\\slash", 2);
        add("second", 3);
        List<String> before = contents();
        File file = new File(mHost.getCacheDir(), "backup.txt");
        // The file must exist before the picker hands its URI to the task.
        assertTrue(file.createNewFile());
        run(R.id.slib_wp_btn_1, file);
        assertTrue(file.length() > 0);

        // After clearing, one new record is added, so the final equality shows that restore
        // replaces the table rather than merging into it.
        mDc.clearAll("records");
        add("written after the backup", 1);
        // A draft buffer tied to r1; after the restore its id reads -2.
        Configs.setBufferRecordId(r1.id);
        Configs.setBufferRecordJson("{\"content\":\"draft\"}");
        run(R.id.slib_wp_btn_2, file);

        assertEquals(before, contents());
        Record back = null;
        for (SListViewItem item : mDc.getRecords("")) {
            Record r = ((RecordItem) item).record;
            if (r != null && r.id == r1.id) back = r;
        }
        // The restored r1 must match the original through sameWith, not only by content.
        assertTrue(r1.sameWith(back));
        assertEquals(-2, Configs.getBufferRecordId());
        assertEquals(1, mRestored.size());
        assertEquals(mHost, mRestored.get(0));
    }

    @Test
    public void truncatedFileChangesNothing() throws Exception {
        add("kept", 1);
        File file = new File(mHost.getCacheDir(), "bad.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the header lines, no rows, so the restore must stop without changing anything.
            out.write("#slib-backup 1\n#table records\n".getBytes(StandardCharsets.UTF_8));
        }
        run(R.id.slib_wp_btn_2, file);
        assertEquals(1, contents().size());
        assertTrue(mRestored.isEmpty());
        assertEquals(mHost.getString(R.string.slib_br_bad_file), ShadowToast.getTextOfLatestToast());
    }
}
