/*
 * Checks that LocalImagesTask.checkAll copies a record's picture into app storage while
 * Configs.setCopyPics is on and copies nothing while it is off, and that the task's database holds
 * the Application rather than the activity it was first asked with. setUp resets AppState, writes
 * a small file in the activity's cache dir and stores one record naming it. The checkAll helper
 * drives the task and pumps the main looper until the task's completion callback has run.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalImagesTaskTest {
    private SActivityBase mHost;
    private DataController mDc;
    private File mPic;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        mHost = Robolectric.buildActivity(SActivityBase.class).setup().get();
        mDc = DataController.getInstance(mHost);
        mPic = new File(mHost.getCacheDir(), "pic.jpg");
        // Five known bytes, so the copy can be compared byte for byte with the source.
        Files.write(mPic.toPath(), new byte[]{1, 2, 3, 4, 5});
        Record r = new Record();
        r.content = "with a picture";
        r.setImages(Collections.singletonList(mPic.getPath()));
        mDc.addRecord(SDateTime.getEpochTime(), r);
    }

    /**
     * Sleeps and idles the main looper in turns so work posted back there can run, for at most 500
     * rounds of 10 ms (about 5 s), and fails if the callback never set the flag.
     */
    private void checkAll() throws Exception {
        // A one-element array, so the lambda can set it.
        boolean[] done = {false};
        LocalImagesTask.getInstance(mHost).checkAll(mHost, () -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    @Test
    public void copiesRecordPictureIntoAppStorage() throws Exception {
        Configs.setCopyPics(true);
        checkAll();
        // locImgLoad maps the original path to a local name, which getLocalDirImagePath turns into
        // the file the copy was written to.
        String loc = mDc.locImgLoad().get(mPic.getPath());
        assertNotNull(loc);
        File copy = new File(SFileManager.getLocalDirImagePath(mHost, loc));
        assertArrayEquals(Files.readAllBytes(mPic.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void keepsNoScreenOfItsFirstCaller() {
        // Follows the task's mDc, then its mDb, down to mContext; it must be the Application, so
        // the singleton built from mHost keeps no hold on that activity.
        Object db = ReflectionHelpers.getField(LocalImagesTask.getInstance(mHost), "mDc");
        db = ReflectionHelpers.getField(db, "mDb");
        assertSame(mHost.getApplication(), ReflectionHelpers.getField(db, "mContext"));
    }

    @Test
    public void copiesNothingWhileSwitchedOff() throws Exception {
        Configs.setCopyPics(false);
        checkAll();
        // With copying off the original path gets no local entry.
        assertNull(mDc.locImgLoad().get(mPic.getPath()));
    }
}
