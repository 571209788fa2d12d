/*
 * Drives ViewActivity as reached from MainActivity's Diary list, with a local ApiServer and one
 * stored record, "a quiet day", set up before each test. launch() builds MainActivity,
 * openFromList() taps the record's row, and next() builds whichever activity the last click
 * started from that same intent after checking its class. The tests cover deleting with the server
 * up and down (followed through the stored row's flag), the picture slots and the full-screen
 * pager, and the share screen with and without image permission.
 */
package com.velsadex.qdiary;

import static com.velsadex.qdiary.AppState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPhotoViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

/** Opening a record from the Diary list, deleting it, its pictures full screen and sharing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ViewRecordTest {
    private ApiServer mServer;
    private DataController mDc;
    /**
     * The record every test opens. stored() finds it again by id, and openFromList() finds it by
     * its content.
     */
    private Record mRec;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        mServer = AppState.startServer();
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
        mRec = new Record();
        mRec.content = "a quiet day";
        // Stored at the current time before any activity starts, so the list shows it on launch.
        mDc.addRecord(SDateTime.getEpochTime(), mRec);
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so the server never outlives the test that started it.
        AppState.stopServer(mServer);
    }

    /** The stored row, deleted or not. */
    private Record stored() {
        // Scans what getPushRecords(-1) returns for the row with mRec's id, so the tests can read
        // its flag and updatedAt after a delete; returns null when none matches.
        for (com.velsadex.slib.platform.SRecord r : mDc.getPushRecords(-1)) {
            if (((Record) r).id == mRec.id) return (Record) r;
        }
        return null;
    }

    private static void idle(int ms) {
        // Advances the main looper's clock, running any delayed posts that fall due within the
        // given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> contents(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.slv_today_list).findViewById(R.id.slib_lv_rv_list);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.item_tv_content);
            if (tv != null) res.add(tv.getText().toString());
        }
        return res;
    }

    /**
     * Removes the next started intent, asserts that it targets the expected class, and builds that
     * activity from the same intent so its extras arrive.
     */
    private static <T extends android.app.Activity> ActivityController<T> next(android.app.Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    private ViewActivity openFromList(ActivityController<MainActivity> mc) {
        MainActivity main = mc.get();
        RecyclerView rv = main.findViewById(R.id.slv_today_list).findViewById(R.id.slib_lv_rv_list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.item_tv_content);
            if (tv != null && tv.getText().toString().equals(mRec.content)) {
                // Taps the bubble of each row showing the record's text. If none matches, nothing
                // starts, and next() fails on its null check.
                rv.getChildAt(i).findViewById(R.id.item_lay_bub).performClick();
            }
        }
        return next(main, ViewActivity.class).get();
    }

    private ActivityController<MainActivity> launch() {
        Intent i = AppLauncher.mainIntent();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        // 100 ms of looper time lets the list load its rows after launch.
        idle(100);
        return c;
    }

    /**
     * Delete takes three taps: the more button, then delete, which shows a confirm question in the
     * tip, then ok.
     */
    private void delete(ViewActivity va) {
        va.findViewById(R.id.sib_view_more).performClick();
        va.findViewById(R.id.sib_view_del).performClick();
        TextView tip = va.findViewById(R.id.ttv_view_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(va.getString(R.string.del_confirm_question), tip.getText().toString());
        va.findViewById(R.id.sib_view_ok).performClick();
    }

    @Test
    public void recordOpensFromListAndDeleteRemovesIt() throws Exception {
        ActivityController<MainActivity> mc = launch();
        assertTrue(contents(mc.get()).contains("a quiet day"));
        ViewActivity va = openFromList(mc);
        assertEquals("a quiet day", ((TextView) va.findViewById(R.id.tv_view_text)).getText().toString());

        // Taken before the delete, so updatedAt ≥ before shows that the delete stamped the row.
        int before = SDateTime.getEpochTime();
        delete(va);
        // With the server up, the row ends flagged "-". waitFor polls because the delete completes
        // off the main thread.
        waitFor(() -> "-".equals(stored().flag));
        assertTrue(stored().updatedAt >= before);
        assertEquals(va.getString(R.string.deleted),
                ((TextView) va.findViewById(R.id.ttv_view_tip)).getText().toString());
        // One second after the delete, the screen has finished with result code 6.
        idle(1000);
        assertTrue(va.isFinishing());
        assertEquals(6, shadowOf(va).getResultCode());

        // Pausing and resuming MainActivity makes it show the list again without the deleted
        // record.
        mc.pause().resume();
        idle(100);
        assertTrue(!contents(mc.get()).contains("a quiet day"));
    }

    @Test
    public void deleteOfflineFlagsBang() throws Exception {
        // With the server stopped first, the same delete leaves the row flagged "!" but still
        // returns result code 6.
        mServer.stop();
        ActivityController<MainActivity> mc = launch();
        ViewActivity va = openFromList(mc);
        delete(va);
        waitFor(() -> "!".equals(stored().flag));
        idle(1000);
        assertEquals(6, shadowOf(va).getResultCode());
    }

    @Test
    public void threePicturesFillTheirSlotsAndOpenFullScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        List<String> pics = new ArrayList<>();
        // Writes three 4×4 PNG files into the app's files directory and attaches their paths to
        // the record.
        for (int n = 0; n < 3; n++) {
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            pics.add(f.getPath());
        }
        mRec.setImages(pics);
        mDc.editRecord(SDateTime.getEpochTime(), mRec);
        ViewActivity va = openFromList(launch());

        // With three pictures, slots 1, 2 and 4 show them, slot 5 stays invisible and slot 3 is
        // gone.
        int[] shown = {R.id.sib_view_img1, R.id.sib_view_img2, R.id.sib_view_img4};
        for (int id : shown) assertEquals(View.VISIBLE, va.findViewById(id).getVisibility());
        assertEquals(View.INVISIBLE, va.findViewById(R.id.sib_view_img5).getVisibility());
        assertEquals(View.GONE, va.findViewById(R.id.sib_view_img3).getVisibility());

        // Slot 4 holds the third picture, so the full-screen pager opens at index 2.
        va.findViewById(R.id.sib_view_img4).performClick();
        FullViewActivity fv = next(va, FullViewActivity.class).get();
        idle(100);
        SPhotoViewer spv = fv.findViewById(R.id.spv_fvw_pager);
        ViewPager2 pager = (ViewPager2) spv.getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        // ViewPager2 keeps its pages in an inner RecyclerView; tapping a page closes the
        // full-screen view.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        pages.getChildAt(0).performClick();
        assertTrue(fv.isFinishing());
    }

    @Test
    public void shareSendsTheRecordAsImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ViewActivity va = openFromList(launch());
        va.findViewById(R.id.sib_view_share).performClick();
        ActivityController<ShareActivity> sc = next(va, ShareActivity.class);
        idle(100);
        // Leaving the screen and coming back keeps one copy of the record's layout.
        sc.pause().stop().restart().start().resume();
        idle(100);
        ShareActivity sa = sc.get();
        ViewGroup main = sa.findViewById(com.velsadex.slib.R.id.slib_sha_lay_main);
        assertEquals(1, main.getChildCount());
        assertEquals("a quiet day", ((TextView) sa.findViewById(R.id.tv_share_text)).getText().toString());
        assertEquals(sa.getString(R.string.text_logo),
                ((TextView) sa.findViewById(com.velsadex.slib.R.id.slib_sha_tv_info)).getText().toString());
        View share = sa.findViewById(com.velsadex.slib.R.id.slib_sha_stb_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent chooser = shadowOf(sa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent, and that intent must carry the image as a
        // stream extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareWithoutPermissionHidesButton() {
        // No image permission is granted in this test, so the share button stays hidden, a
        // permission prompt shows, and its yes button opens the app's details settings.
        ViewActivity va = openFromList(launch());
        va.findViewById(R.id.sib_view_share).performClick();
        ShareActivity sa = next(va, ShareActivity.class).get();
        assertEquals(View.INVISIBLE, sa.findViewById(com.velsadex.slib.R.id.slib_sha_stb_share).getVisibility());
        assertEquals(View.VISIBLE, sa.findViewById(com.velsadex.slib.R.id.slib_sha_lay_need_permission).getVisibility());
        sa.findViewById(com.velsadex.slib.R.id.slib_sha_stb_ans_yes).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(sa).getNextStartedActivity().getAction());
    }
}
