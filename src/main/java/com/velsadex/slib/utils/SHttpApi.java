/*
 * Async form-POST client of the app's server. post sends the map (null values are left out) as
 * application/x-www-form-urlencoded to prefix + path on a background thread. The JSON reply has
 * the shape {"err":int,"errMsg":str,"body":{...}}: err != 0 goes to onError(err, errMsg), else
 * the whole reply is parsed with Gson into the callback's parse class (a null class gives
 * onDone(null)). A failed connection gives onError(ERR_NETWORK), an HTTP status other than 200
 * onError(status), an unreadable reply onError(ERR_REPLY). Callbacks run on the main thread.
 */
package com.velsadex.slib.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance holds a URL prefix and a main-thread Handler, while the executor is shared by
 * every instance, so several posts can run at once and their callbacks may arrive in any order.
 */
public class SHttpApi {
    private static final String TAG = "SHttpApi";
    private static final boolean DEBUG = false;

    public static final int ERR_NETWORK = -1;
    public static final int ERR_REPLY = -2;

    /**
     * A cached pool reuses idle threads and starts new ones when all are busy; daemon threads
     * don't keep the JVM alive while a request is still waiting.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    /**
     * Base of every reply; it declares no fields, since subclasses name their own (err, body).
     */
    public static class Resp {
        public Resp() {}
    }

    public interface Callback {
        void onDone(Resp resp);
        void onError(int code, String msg);
        /**
         * The class must be Resp or a subclass, because the parsed object is cast to Resp; any
         * other class throws ClassCastException, which reaches the callback as ERR_REPLY.
         */
        Class<?> getParseClass();
    }

    private final String mPrefix;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SHttpApi(String prefix) {
        mPrefix = prefix;
    }

    public void post(String path, Map<String, String> data, Callback cb) {
        final String url = mPrefix + path;
        sExecutor.execute(() -> {
            // A code of 0 means success, and any other value sends the result to onError.
            int code = 0;
            String msg = null;
            Resp resp = null;
            try {
                String text = request(url, data);
                // A malformed reply, or valid JSON that isn't an object (an array or a bare
                // number), throws here and ends as ERR_REPLY.
                JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
                JsonElement err = obj.get("err");
                // A missing or null err counts as success. For example, {"err":3,"errMsg":"bad"}
                // gives onError(3, "bad"), while {"err":0,"body":{}} is parsed. An err that isn't
                // a number throws and gives ERR_REPLY.
                if (err != null && !err.isJsonNull() && err.getAsInt() != 0) {
                    code = err.getAsInt();
                    JsonElement errMsg = obj.get("errMsg");
                    msg = (errMsg == null || errMsg.isJsonNull()) ? "" : errMsg.getAsString();
                } else if (cb != null && cb.getParseClass() != null) {
                    // The whole object is parsed, not just body, so a subclass declares err and
                    // body itself.
                    resp = (Resp) new Gson().fromJson(obj, cb.getParseClass());
                }
            } catch (HttpStatusException e) {
                code = e.status;
                msg = e.getMessage();
            } catch (java.io.IOException e) {
                // This also covers connect and read timeouts (SocketTimeoutException), unknown
                // hosts and a malformed URL.
                code = ERR_NETWORK;
                msg = e.getMessage();
            } catch (Exception e) {
                code = ERR_REPLY;
                msg = e.getMessage();
            }
            log(url + " -> " + code + " " + msg);
            // With no callback the request is still sent, and its result is only logged.
            if (cb == null) return;
            final int fCode = code;
            final String fMsg = msg;
            final Resp fResp = resp;
            // The result is posted to the main looper. onDone may get null when the parse class is
            // null.
            mHandler.post(() -> {
                if (fCode != 0) {
                    cb.onError(fCode, fMsg);
                } else {
                    cb.onDone(fResp);
                }
            });
        });
    }

    /**
     * Carries the HTTP status up to post, which uses it as the error code.
     */
    private static class HttpStatusException extends Exception {
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private static String request(String url, Map<String, String> data) throws Exception {
        StringBuilder form = new StringBuilder();
        if (data != null) {
            for (Map.Entry<String, String> e : data.entrySet()) {
                // Pairs with a null key or value are skipped. Spaces become '+', so {a:"1",
                // b:null, c:"x y"} gives "a=1&c=x+y", in the map's iteration order.
                if (e.getKey() == null || e.getValue() == null) continue;
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Going past 10 s to connect or 20 s to read throws SocketTimeoutException, which post
            // reports as ERR_NETWORK.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is fixed before writing and sent as Content-Length, so exactly
            // body.length bytes must be written.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // Sends the request and waits for the status line.
            int status = conn.getResponseCode();
            // Every status except 200, including other 2xx codes, is thrown as an error before the
            // body is read.
            if (status != HttpURLConnection.HTTP_OK) throw new HttpStatusException(status);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            }
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return bos.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect();
        }
    }

    private static void log(String msg) {
        // DEBUG is false, so nothing is logged.
        if (DEBUG) Log.d(TAG, msg);
    }
}
