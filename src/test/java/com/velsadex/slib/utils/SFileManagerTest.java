/*
 * Tests SFileManager's file and picture helpers: copying a picture, scaling a bitmap to fit,
 * looking up the path of an unknown media URI, and reading content streams. The stream helper
 * records close calls, so a test can register it for a content URI and check afterwards that the
 * code reading it closed it. The unknown-URI test reuses the gallery test's fake media store,
 * which returns an empty cursor for single-item URIs.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.gallery.SGalleryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SFileManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A picture stream that notes its closing. */
    private static class Stream extends ByteArrayInputStream {
        /**
         * Set only by close(), which is not passed to ByteArrayInputStream.
         */
        boolean closed;

        Stream() {
            super(new byte[]{1, 2, 3});
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void copyPicCopiesIntoAFreshFile() throws Exception {
        File src = new File(mApp.getCacheDir(), "pic.jpg");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        String copy = SFileManager.copyPic(mApp, src.getPath());
        // Only the bytes are compared; the copy's file name is left to copyPic.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void fitBitmapFitsTheRequestedSize() {
        // The scale is min(500/2000, 500/1000) = 0.25, which gives 500 × 250 and keeps the 2:1
        // shape.
        Bitmap fit = SFileManager.getFitBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), 500, 500);
        assertEquals(500, fit.getWidth());
        assertEquals(250, fit.getHeight());
    }

    @Test
    public void realPathOfAnUnknownPictureIsEmpty() {
        // The fake answers the single-item URI used here with an empty cursor, so no path can be
        // found.
        Robolectric.setupContentProvider(SGalleryActivityTest.FakeMediaProvider.class, MediaStore.AUTHORITY);
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
        assertEquals("", SFileManager.getRealPathFromURI(mApp, uri));
    }

    @Test
    public void contentStreamsAreClosedAfterReading() {
        Uri uri = Uri.parse("content://pics/1");
        Stream orientation = new Stream();
        // The shadow resolver returns this stream when the URI is opened.
        shadowOf(mApp.getContentResolver()).registerInputStream(uri, orientation);
        SFileManager.getImageOrientation(mApp, uri.toString());
        assertTrue(orientation.closed);

        // A new stream, because the first one was consumed by the orientation read.
        Stream share = new Stream();
        shadowOf(mApp.getContentResolver()).registerInputStream(uri, share);
        // The host is fully set up, since saving publicly takes an activity.
        SFileManager.savePublicImage(Robolectric.buildActivity(SActivityBase.class).setup().get(), "T", uri.toString());
        assertTrue(share.closed);
    }
}
