/*
 * Tests that SHttpApi passes the server's error code to onError when a POST to a local ApiServer
 * is rejected. The callback arrives on the main looper, so the test polls until a code is set, or
 * until about 5 seconds have passed.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SHttpApiTest {
    private ApiServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    @Test
    public void errorCodeReplyReachesOnError() throws Exception {
        mServer = new ApiServer(0, "");
        Map<String, String> data = new HashMap<>();
        data.put("id", "7");
        data.put("token", "unknown");
        // A null value is included, so building the form body must cope with it.
        data.put("pkg", null);
        final int[] code = {0};
        new SHttpApi("http://127.0.0.1:" + mServer.getPort() + "/api/").post("groups/setparams", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                // 1 marks success and ends the wait; the assertion below then fails.
                code[0] = 1;
            }

            @Override
            public void onError(int c, String msg) {
                code[0] = c;
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
        // Up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && code[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server's own error code must reach onError unchanged.
        assertEquals(100007, code[0]);
    }
}
