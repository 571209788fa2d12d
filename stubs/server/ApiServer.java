/*
 * Stands in for the app's own server (the API behind SAppInfo.getApiUrlPrefix), which can't be
 * had. A small JDK HTTP server that keeps its data in memory while it runs and answers the form
 * POSTs the app makes under /api/ with {"err":int,"errMsg":str,"body":{...}}:
 * timestamp, users/signin (QQ identity in, account out; made on first sign-in), groups/ckin and
 * groups/setparams (account settings; an unknown id/token gets 100007), sync/push and sync/pull
 * (records per account and table, keyed by the server's sync epoch), stat/ckin (the flags set with
 * setFlags), qanalyse/rpt (device ids, encrypted with SEncryption and the app's qcode) and
 * logs/sslq; groups/web?page=... (faq, works, tos, privacy) gets a plain HTML page.
 * Start: java -cp <classes> server.ApiServer <port> [qcode], then run the app with
 * -Dslib.server=http://127.0.0.1:<port>/api/
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    public static final int ERR_TOKEN = 100007;
    public static final int ERR_REQUEST = 100001;

    /**
     * Sent as the "usr" of a reply; the field names are SUserAcc's. params is kept apart.
     */
    public static class Account {
        public long id;
        public String token;
        public String type;
        public String siid;
        transient String params = "";
    }

    private static class Rec {
        String json;
        int syncAt;
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer mServer;
    private final String mQcode;
    private final Gson mGson = new Gson();
    private final Map<Long, Account> mAccounts = new HashMap<>();
    private final Map<String, Map<String, Rec>> mRecords = new HashMap<>();
    private final List<String> mLogs = new ArrayList<>();
    private int mLastDeviceId = 0;
    private String mFlags = "";

    public ApiServer(int port, String qcode) throws IOException {
        mQcode = qcode;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("Serving on http://127.0.0.1:" + s.getPort() + "/api/");
    }

    // ---- data ----

    public synchronized Account signIn(String type, String siid) {
        for (Account a : mAccounts.values()) {
            if (a.type.equals(type) && a.siid.equals(siid)) return a;
        }
        Account a = new Account();
        a.id = mAccounts.size() + 1;
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.type = type;
        a.siid = siid;
        mAccounts.put(a.id, a);
        return a;
    }

    private synchronized Account auth(Map<String, String> req) throws ApiError {
        Account a = null;
        try {
            a = mAccounts.get(Long.parseLong(req.getOrDefault("id", "")));
        } catch (NumberFormatException ignored) {
        }
        if (a == null || !a.token.equals(req.get("token"))) throw new ApiError(ERR_TOKEN, "invalid token");
        return a;
    }

    public synchronized String getParams(long id) {
        Account a = mAccounts.get(id);
        return (a == null) ? null : a.params;
    }

    public synchronized void setParams(long id, String params) {
        Account a = mAccounts.get(id);
        if (a != null) a.params = (params == null) ? "" : params;
    }

    /**
     * Stores each record of the JSON array by its id, stamped with the current epoch, which it
     * returns.
     */
    public synchronized int push(long id, String db, String records) {
        int epoch = SDateTime.getEpochTime();
        Map<String, Rec> table = mRecords.computeIfAbsent(id + "/" + db, k -> new LinkedHashMap<>());
        for (JsonElement e : JsonParser.parseString(records).getAsJsonArray()) {
            Rec r = new Rec();
            r.json = e.toString();
            r.syncAt = epoch;
            table.put(e.getAsJsonObject().get("id").getAsString(), r);
        }
        return epoch;
    }

    /**
     * The records stamped after the given epoch, as JSON texts.
     */
    public synchronized List<String> pull(long id, String db, int since) {
        List<String> res = new ArrayList<>();
        Map<String, Rec> table = mRecords.get(id + "/" + db);
        if (table == null) return res;
        for (Rec r : table.values()) {
            if (r.syncAt > since) res.add(r.json);
        }
        return res;
    }

    /**
     * The flag letters stat/ckin answers (see SAdSdkBase.adCtrlForbidden), "" for none.
     */
    public synchronized void setFlags(String flags) {
        mFlags = flags;
    }

    private synchronized String flags() {
        return mFlags;
    }

    private synchronized int deviceId(int devid) {
        if (devid > 0) return devid;
        return ++mLastDeviceId;
    }

    private synchronized void addLog(String line) {
        mLogs.add(line);
    }

    // ---- HTTP ----

    private Object answer(String path, Map<String, String> req) throws ApiError {
        Map<String, Object> body = new LinkedHashMap<>();
        switch (path) {
            case "timestamp":
                body.put("timestamp", SDateTime.getEpochTime());
                break;
            case "users/signin": {
                String type = req.getOrDefault("type", "");
                String siid = req.getOrDefault("siid", "");
                if (type.isEmpty() || siid.isEmpty()) throw new ApiError(ERR_REQUEST, "no identity");
                Account a = signIn(type, siid);
                body.put("usr", a);
                body.put("params", getParams(a.id));
                break;
            }
            case "groups/ckin": {
                Account a = auth(req);
                body.put("timestamp", intOf(req.get("timestamp"), SDateTime.getEpochTime()));
                body.put("pkg", req.get("pkg"));
                body.put("ext", "");
                body.put("params", getParams(a.id));
                body.put("usr", a);
                break;
            }
            case "groups/setparams":
                setParams(auth(req).id, req.get("params"));
                break;
            case "sync/push":
                body.put("epoch", push(auth(req).id, req.get("db"), req.getOrDefault("records", "[]")));
                break;
            case "sync/pull": {
                Account a = auth(req);
                int epoch = SDateTime.getEpochTime();
                body.put("records", pull(a.id, req.get("db"), intOf(req.get("epoch"), 0)));
                body.put("epoch", epoch);
                break;
            }
            case "stat/ckin":
                body.put("timestamp", intOf(req.get("timestamp"), SDateTime.getEpochTime()));
                body.put("pkg", req.get("pkg"));
                body.put("sys", flags());
                body.put("pp", 0);
                body.put("t", "");
                break;
            case "qanalyse/rpt": {
                String report = SEncryption.decryptBase64(req.get("report"), mQcode);
                if (report == null) throw new ApiError(ERR_REQUEST, "unreadable report");
                JsonObject info = JsonParser.parseString(report).getAsJsonObject();
                int devid = deviceId(info.has("devid") ? info.get("devid").getAsInt() : 0);
                addLog("rpt " + devid + " " + report);
                body.put("res", SEncryption.encryptBase64("" + devid, mQcode));
                break;
            }
            case "logs/sslq":
                addLog(req.get("level") + " " + req.get("cont"));
                break;
            default:
                return null;
        }
        return body;
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        if (path.equals("groups/web")) {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            String page = query.replaceAll("^(.*&)?page=([a-z]*).*$", "$2");
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        try {
            Object body = answer(path, parseForm(ex));
            if (body == null) {
                status = 404;
            } else {
                reply.put("err", 0);
                reply.put("errMsg", "");
                reply.put("body", body);
            }
        } catch (ApiError e) {
            reply.put("err", e.code);
            reply.put("errMsg", e.getMessage());
        } catch (Exception e) {
            reply.put("err", ERR_REQUEST);
            reply.put("errMsg", String.valueOf(e.getMessage()));
        }
        send(ex, status, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream is = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        }
        Map<String, String> req = new HashMap<>();
        for (String pair : bos.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            req.put(k, v);
        }
        return req;
    }
}
