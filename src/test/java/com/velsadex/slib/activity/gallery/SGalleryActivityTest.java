/*
 * Tests the picture gallery screen against a fake media store that serves two images and counts
 * its queries. The gallery loads that store on a background thread, so each test waits by sleeping
 * and draining the main looper until the grid fills. The pick helper drives a full round trip: a
 * host activity starts the gallery, the test taps cells and presses OK, and the gallery's result
 * is fed back to the host. The host's callback then records the result in mResult. The query
 * counter is never reset, so the tests compare counts read before and after an action.
 */
package com.velsadex.slib.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SGalleryActivityTest {
    /** The media store with two pictures. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, and volatile because
         * the loader's background thread bumps it while the test thread reads it.
         */
        static volatile int sQueries;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Built from the caller's projection, so any other URI still yields an empty cursor
            // with the requested columns rather than null.
            MatrixCursor c = new MatrixCursor(projection);
            // Uri.equals compares the whole URI, so a single-item URI such as the images URI plus
            // "/99" gets the empty cursor; SFileManagerTest uses this as its unknown picture.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                sQueries++;
                // MatrixCursor.addRow throws unless the array length equals the column count, so
                // the gallery's projection must have exactly seven columns. Ids 7 and 8 come back
                // later as the last segment of the picked URIs.
                c.addRow(new Object[]{7L, "a.jpg", "DCIM/Camera", 2000L, 2L, "image/jpeg", 0});
                c.addRow(new Object[]{8L, "b.jpg", "Pictures", 1000L, 1L, "image/jpeg", 0});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Filled by the pick callback: index 0 is the result code and index 1 is the list of picked
     * paths.
     */
    private final List<Object> mResult = new ArrayList<>();

    @Before
    public void setUp() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // Registering under MediaStore.AUTHORITY makes the application's content resolver send
        // image queries to the fake.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Granted on the shadow application so a check for the image-reading permission passes
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Opens the gallery from a host, taps the given cells, presses OK and hands the result back. */
    private void pick(String selectedJson, int max, int... cells) throws InterruptedException {
        // setup() takes the host through create, start and resume, so it can start an activity for
        // a result.
        SActivityBase host = Robolectric.buildActivity(SActivityBase.class).setup().get();
        // The callback expects data to be non-null, because it reads the path list extra straight
        // from it.
        SGalleryActivity.startActivityForResult(host, max, 0, selectedJson,
                (code, data) -> {
                    mResult.add(code);
                    mResult.add(data.getStringArrayListExtra("EXTRA_RESULT_PATH_LIST"));
                });
        // Robolectric only records the started intent. The gallery is built from that intent on
        // the next line, so it sees the max count and the preselected JSON as extras.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        SGalleryActivity gallery = Robolectric.buildActivity(SGalleryActivity.class, started.intent).setup().get();

        GridView grid = gallery.findViewById(R.id.slib_gal_grid);
        // The grid stays empty until the background load posts its rows to the main looper.
        waitWhile(() -> grid.getAdapter().getCount() == 0);
        for (int cell : cells) {
            // performItemClick needs a child view, so one is made with getView. The cell index is
            // passed as both position and id.
            grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        }
        gallery.findViewById(R.id.slib_gal_tv_ok).performClick();
        // Hands the gallery's code and intent to the host under the original intent, which is what
        // triggers the callback registered above.
        shadowOf(host).receiveResult(started.intent, shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());
    }

    /** The loader reads the media store on a background thread. */
    private static void waitWhile(BooleanSupplier cond) throws InterruptedException {
        // At most 100 rounds of 20 ms, about 2 seconds. If the condition still holds after that,
        // it returns silently and the caller's assertions decide the outcome.
        for (int i = 0; i < 100 && cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            // The sleep lets the loader thread run, and idle then runs whatever it posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Shared by the two lifecycle tests, which build the gallery with no starting intent.
     */
    private static GridView openGallery(ActivityController<SGalleryActivity> c) throws InterruptedException {
        GridView grid = c.setup().get().findViewById(R.id.slib_gal_grid);
        waitWhile(() -> grid.getAdapter().getCount() == 0);
        return grid;
    }

    @Test
    public void aReturnToTheGalleryShowsTheHeldPicturesWithoutAQuery() throws Exception {
        ActivityController<SGalleryActivity> c = Robolectric.buildActivity(SGalleryActivity.class);
        GridView grid = openGallery(c);
        // Read after the first load, so only queries caused by the lifecycle cycle below count.
        int queries = FakeMediaProvider.sQueries;
        c.pause().stop().restart().start().resume();
        // On success no new query ever arrives, so this waits the full 2 seconds to give a late
        // reload time to show up.
        waitWhile(() -> FakeMediaProvider.sQueries == queries);
        assertEquals(queries, FakeMediaProvider.sQueries);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void aChangedPictureReloadsTheGallery() throws Exception {
        openGallery(Robolectric.buildActivity(SGalleryActivity.class));
        int queries = FakeMediaProvider.sQueries;
        // Only a single picture's URI is notified, yet the test expects the gallery to query the
        // whole images URI once more.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        waitWhile(() -> FakeMediaProvider.sQueries == queries);
        assertEquals(queries + 1, FakeMediaProvider.sQueries);
    }

    @Test
    public void returnsThePickedPicturesInPickingOrder() throws Exception {
        // With one path preselected, a maximum of 6, and taps on cell 1 (id 8) then cell 0 (id 7),
        // the expected list is the old path, then 8, then 7. That follows tap order, not grid
        // order.
        pick("[\"/sdcard/old.jpg\"]", 6, 1, 0);
        String base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/";
        assertEquals(1, mResult.get(0));
        assertEquals("[/sdcard/old.jpg, " + base + "8, " + base + "7]", mResult.get(1).toString());
    }

    @Test
    public void aSecondTapUnpicksAndTheMaximumHolds() throws Exception {
        // With a maximum of 1, the taps run: cell 0 picks 7; cell 1 is refused because the maximum
        // is reached; cell 0 again unpicks 7; cell 1 picks 8. Only 8 is returned.
        pick("", 1, 0, 1, 0, 1);
        assertEquals("[" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/8]", mResult.get(1).toString());
    }
}
