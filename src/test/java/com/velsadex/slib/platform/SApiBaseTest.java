/*
 * Tests SApiBase.getTimestamp against a local ApiServer and against a port where nothing listens,
 * pointing the app at each through a system property. The callback arrives on the main looper, so
 * the helper polls until one value comes in, then waits briefly to catch any extra call. Each test
 * expects exactly one value: the server's time, or zero or less when the call fails.
 */
package com.velsadex.slib.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SApiBaseTest {
    private ApiServer mServer;

    @After
    public void tearDown() {
        // Cleared so a later test falls back to the default server address.
        System.clearProperty(SAppInfo.SERVER_PROPERTY);
        if (mServer != null) mServer.stop();
    }

    private static List<Integer> timestamp() throws Exception {
        // Built but not set up; only its context is needed.
        SActivityBase a = Robolectric.buildActivity(SActivityBase.class).get();
        List<Integer> res = new ArrayList<>();
        new SApiBase(a).getTimestamp(res::add);
        // Up to 1000 rounds of 10 ms, about 10 seconds.
        for (int i = 0; i < 1000 && res.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Another wait, so a second callback would be caught and make the size checks below fail.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return res;
    }

    @Test
    public void timestampComesFromTheServer() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        mServer = new ApiServer(0, "");
        System.setProperty(SAppInfo.SERVER_PROPERTY, "http://127.0.0.1:" + mServer.getPort() + "/api/");
        List<Integer> res = timestamp();
        assertEquals(1, res.size());
        // Seconds since the epoch, allowed to drift by up to 2 seconds between server and test.
        assertTrue(Math.abs(res.get(0) - System.currentTimeMillis() / 1000) <= 2);
    }

    @Test
    public void timestampIsZeroWhenNothingListens() throws Exception {
        int port;
        // The socket is closed again at once, leaving a port that nothing is listening on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty(SAppInfo.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/api/");
        List<Integer> res = timestamp();
        assertEquals(1, res.size());
        assertTrue(res.get(0) <= 0);
    }
}
