/*
 * Starts the local ApiServer, launches MainActivity and checks the flags the server returns. They
 * are stored in SConfigsBase on resume and not fetched again on a resume within
 * autoQueryStatInterval. Once the last query time is moved back by that interval, they are fetched
 * again. settle gives the request up to 50 rounds of a 10 ms sleep and a main-looper idle.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/** The main activity asks the replacement server for its flags (stat/ckin) at most once per interval. */
@RunWith(RobolectricTestRunner.class)
public class ServerFlagsTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        mServer = AppState.startServer();
    }

    @After
    public void tearDown() {
        AppState.stopServer(mServer);
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resumeStoresServerFlagsOncePerInterval() throws Exception {
        // "T" and then "Y" make it plain which of the two fetches the stored flags came from.
        mServer.setFlags("T");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, AppLauncher.mainIntent()).setup();
        settle();
        assertEquals("T", SConfigsBase.getServerFlags());

        // Within the interval a resume does not ask again.
        mServer.setFlags("Y");
        c.pause().resume();
        settle();
        assertEquals("T", SConfigsBase.getServerFlags());

        // Moving the last query back by exactly the interval makes the next resume count as due.
        SConfigsBase.setLastQueryStatTime(SDateTime.getEpochTime() - c.get().autoQueryStatInterval);
        c.pause().resume();
        settle();
        assertEquals("Y", SConfigsBase.getServerFlags());
    }
}
