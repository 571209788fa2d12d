/*
 * Sends a GET to one of WeChat's web APIs on a worker thread and hands the reply body to a Handler
 * as a Message with the given what and the body under "result" in its data. A failed request
 * still sends the message, with "{}" as its body, so the receiver never parses null. The body is
 * read byte for byte as ISO-8859-1; SWxEntryActivityBase turns the nickname back into UTF-8.
 */
package com.velsadex.slib.opensdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SWxNetworkUtil {
    private static final String TAG = "SWxNetworkUtil";
    private static final boolean DEBUG = false;
    private static final int TIMEOUT = 10 * 1000;

    public static void sendWxAPI(Handler handler, String url, int what) {
        new Thread(() -> {
            String result = get(url);
            if (handler == null) return;
            Message msg = Message.obtain(handler, what);
            Bundle data = new Bundle();
            data.putString("result", result == null ? "{}" : result);
            msg.setData(data);
            handler.sendMessage(msg);
        }).start();
    }

    private static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) >= 0) out.write(buf, 0, len);
                return out.toString(StandardCharsets.ISO_8859_1.name());
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
