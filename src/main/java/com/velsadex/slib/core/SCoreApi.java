/*
 * Singleton client that sends the app's group id, package, version and platform, captured once in
 * enable, to a set of server endpoints through one SHttpApi. Each request method builds a string
 * map, posts it to a fixed path and handles the reply in an anonymous callback that casts the
 * response to the class returned by getParseClass. The account and stat check-ins first store a
 * timestamp in SConfigsBase. When the reply arrives, checkAccountExt and checkStatExt decrypt an
 * extra field and accept it only if it begins with that stored timestamp. Until enable succeeds,
 * every request method returns without posting and without calling its callback.
 */
package com.velsadex.slib.core;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SCoreApi {
    private static final String TAG = "SCoreApi";
    static final boolean DEBUG = false;

    public interface EventHandler {
        void onComplete(int err, String strm);
    }

    public interface QueryServerFlagsCb {
        void onDone();
    }

    /**
     * Null until enable succeeds; its presence is the enabled marker that every request method
     * checks first.
     */
    private SHttpApi mHttpApi;

    /**
     * Identity values read from the activity in enable and sent with most requests; they are
     * assigned only there, so they never change after the first successful enable.
     */
    private String mGid;
    private String mPkg;
    private String mVer;
    private String mPlatform;

    private static SCoreApi sInstance = null;

    /**
     * shopLog and adLog differ only in the fixed level number they pass to wlog.
     */
    public void shopLog(String cont) {
        wlog(cont, 68);
    }

    public void adLog(String cont) {
        wlog(cont, 89);
    }

    /**
     * Lazily creates the shared instance on first call, so all callers share one enabled state and
     * one set of identity fields.
     */
    public static SCoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new SCoreApi();
        }
        return sInstance;
    }

    /**
     * Ignores a null or empty domain and a null activity, and runs only once: a second call, even
     * with a different domain, leaves the first SHttpApi and identity values in place.
     */
    public void enable(String domain, SActivityBase a) {
        if (domain == null || domain.isEmpty() || a == null) {
            return;
        }

        if (mHttpApi != null) {
            return;
        }

        mHttpApi = new SHttpApi(domain);
        mGid = SAppInfo.getGroupId(a);
        mPkg = a.getApplicationInfo().packageName;
        mVer = SAppInfo.getVer(a);
        mPlatform = SAppInfo.getPlatform(a);
    }

    /**
     * Reply of groups/ckin; ext is the encrypted payload checked by checkAccountExt, and params is
     * handed to onAccParamsUpd.
     */
    public static class ApiAccountCkin extends SHttpApi.Resp {
        _groupsCkin body;

        private ApiAccountCkin() {}

        public static class _groupsCkin {
            int timestamp;
            String pkg;
            String ext;
            String params;
            SUserAcc usr;
        }
    }

    /**
     * Reply of stat/ckin; a non-empty t carries encrypted settings, otherwise sys and pp are
     * stored directly.
     */
    public static class ApiStatCkin extends SHttpApi.Resp {
        _statCkin body;

        private ApiStatCkin() {}

        public static class _statCkin {
            int timestamp;
            String pkg;
            String sys;
            int pp;
            String t;
        }
    }

    /**
     * Reply of products/fetchpmt, whose SPmtInfo body is saved locally when present.
     */
    public static class PmtPdtInfo extends SHttpApi.Resp {
        SPmtInfo body;

        private PmtPdtInfo() {}
    }

    /**
     * Checks in the stored account only when it has a positive id and a non-empty token; otherwise
     * cb gets success (0, null) at once and no request is made.
     */
    public void accountCheckIn(SActivityBase a, EventHandler cb) {
        if (mHttpApi == null || a == null) {
            return;
        }
        SUserAcc usr = new SUserAcc();
        usr.load();

        if (usr.id > 0 && usr.token != null && !usr.token.isEmpty()) {
            Map<String, String> data = new HashMap<>();
            data.put("id", "" + usr.id);
            log("accountCheckIn " + usr.id);
            data.put("token", usr.token);
            data.put("gid", mGid);
            data.put("pkg", mPkg);
            log("accountCheckIn " + mPkg);
            int timestamp = SDateTime.getEpochTime();
            // The timestamp is saved before posting because onDone reads it back as the prefix
            // that the decrypted ext must begin with.
            SConfigsBase.setAccountCkinTimestamp(timestamp);
            data.put("timestamp", "" + timestamp);
            log(LabelFormatter.format("accountCheckIn ", timestamp));
            mHttpApi.post("groups/ckin", data, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return ApiAccountCkin.class;
                }

                @Override
                public void onDone(SHttpApi.Resp good) {
                    log("onDone resp ");
                    // A null response ends here without calling cb.
                    if (good != null) {
                        ApiAccountCkin res = (ApiAccountCkin)good;
                        log("accountCheckIn res.body.timestamp " + res.body.timestamp);
                        log("accountCheckIn res.body.pkg " + res.body.pkg);
                        log("accountCheckIn res.body.params " + res.body.params);
                        if (res.body.usr != null) {
                            log("accountCheckIn res.body.usr " + res.body.usr.id);
                            // The returned account replaces the stored one before ext is checked
                            // and params are applied.
                            res.body.usr.save();
                        }
                        String refs = "" + SConfigsBase.getAccountCkinTimestamp();
                        checkAccountExt(a, res.body.ext, res.body.timestamp, refs);
                        a.onAccParamsUpd(res.body.params);
                        if (cb != null) {
                            cb.onComplete(0, null);
                        }
                    }
                }

                @Override
                public void onError(int code, String err) {
                    log("onError err " + code + " " + err);
                    // Error code 100007 wipes the stored account, so later check-ins skip the
                    // request until a new id and token are saved.
                    if (code == 100007) {
                        SUserAcc usr = new SUserAcc();
                        usr.clear();
                        usr.save();
                    }
                    if (cb != null) {
                        cb.onComplete(code, err);
                    }
                }
            });
        } else {
            if (cb != null) {
                cb.onComplete(0, null);
            }
        }
    }

    /**
     * Errors here are only logged, so cb.onDone runs only after a non-null response.
     */
    public void queryServerFlags(SActivityBase a, QueryServerFlagsCb cb) {
        if (mHttpApi == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("pkg", mPkg);
        data.put("ver", mVer);
        data.put("lang", SAppInfo.getLang());
        data.put("tkn", "YOUR_TKN");
        int timestamp = SDateTime.getEpochTime();
        // Stored first so that checkStatExt can require the decrypted t to begin with this same
        // value.
        SConfigsBase.setStatCkinTimestamp(timestamp);
        data.put("timestamp", "" + timestamp);
        log("queryServerFlags " + timestamp);
        mHttpApi.post("stat/ckin", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp good) {
                log("onDone resp ");
                if (good != null) {
                    ApiStatCkin res = (ApiStatCkin)good;
                    log("QueryStat res.body.timestamp " + res.body.timestamp);
                    log("QueryStat res.body.pkg " + res.body.pkg);
                    log("QueryStat res.body.sys " + res.body.sys);
                    log("QueryStat res.body.pp " + res.body.pp);
                    if (res.body.t != null && !res.body.t.isEmpty()) {
                        // encrypted data
                        checkStatExt(a, res.body.t, res.body.timestamp);
                    } else {
                        // compatible init version flags
                        SConfigsBase.setServerFlags(res.body.sys);
                        SConfigsBase.setServerPrivacyTimestamp(res.body.pp);
                        log("QueryStat compatible setup DONE.");
                    }
                    if (cb != null) {
                        cb.onDone();
                    }
                }
            }

            @Override
            public void onError(int code, String err) {
                log("onError err " + code + " " + err);
            }
        });
    }

    /**
     * Decrypts t with the activity's Qcode and accepts it only when it starts with the stored stat
     * timestamp as decimal text and ends with LabelFormatter.format of an empty string and the
     * reply timestamp; any other text is ignored.
     */
    public static void checkStatExt(SActivityBase a, String t, int timestamp) {
        if (a != null && t != null && !t.isEmpty()) {
            String refs = "" + SConfigsBase.getStatCkinTimestamp();
            log("checkStatExt t " + t);
            String s = SEncryption.decryptBase64(
                    t,
                    SAppInfo.getQcode(a));
            if (s != null) {
                log("checkStatExt s: " + s);
                String sfxm = "";
                String sfx = LabelFormatter.format(sfxm, timestamp);
                if (s.startsWith(refs) && s.endsWith(sfx)) {
                    // The text between prefix and suffix is the comma-separated payload. For
                    // example, a middle of F,12,30 stores flags F, privacy timestamp 12 and
                    // open-ad interval 30, and leaves the four later settings unchanged.
                    String a_txt = s.substring(refs.length(), s.length() - sfx.length());
                    if (a_txt == null) {
                        log("checkStatExt a is null");
                        return;
                    }
                    log("checkStatExt a: " + a_txt);
                    try {
                        // Fields are read strictly in order and each is applied as soon as it is
                        // parsed, so F,x,30 stores flags F, then the NumberFormatException skips
                        // every later field. An empty payload still yields one empty field, which
                        // is stored as the flags; split drops trailing empty fields, but an empty
                        // field in the middle fails to parse.
                        String[] vs = a_txt.split(",");
                        int offset = 0;
                        String sys = "";
                        if ((offset < vs.length) && (sys != null)) {
                            sys = vs[offset++];
                            SConfigsBase.setServerFlags(sys);
                            log("-> sys: " + sys);
                        }
                        // pp
                        if (offset < vs.length) {
                            int pp = Integer.parseInt(vs[offset++]);
                            SConfigsBase.setServerPrivacyTimestamp(pp);
                            log("-> pp: " + pp);
                        }
                        // open ad interval
                        if (offset < vs.length) {
                            int vsi = Integer.parseInt(vs[offset++]);
                            SConfigsBase.setOpenAdInterval(vsi);
                            log("-> open: " + vsi);
                        }
                        // pop ad interval
                        if (offset < vs.length) {
                            int vsi = Integer.parseInt(vs[offset++]);
                            SConfigsBase.setPopAdInterval(vsi);
                            log("-> pop: " + vsi);
                        }
                        // act ad interval
                        if (offset < vs.length) {
                            int vsi = Integer.parseInt(vs[offset++]);
                            SConfigsBase.setActAdInterval(vsi);
                            log("-> act: " + vsi);
                        }
                        // store verNo
                        if (offset < vs.length) {
                            int vsi = Integer.parseInt(vs[offset++]);
                            SConfigsBase.setStoreVerNo(vsi);
                            log("-> verNo: " + vsi);
                        }
                        // store verTime
                        if (offset < vs.length) {
                            int vsi = Integer.parseInt(vs[offset++]);
                            SConfigsBase.setStoreVerTime(vsi);
                            log("-> verTime: " + vsi);
                        }
                        log("checkStatExt DONE. " + offset);
                    } catch (Exception e) {
                        log("Exception: " + e);
                    }
                }
            }
        }
    }

    /**
     * Uses the same decrypt-and-frame check as checkStatExt, but the expected prefix comes from
     * the caller, and the middle text is stored whole as the account assets JSON.
     */
    public static void checkAccountExt(SActivityBase a, String t, int timestamp, String refs) {
        if (a != null && t != null && !t.isEmpty()) {
            log("checkAccountExt ext " + t);
            String s = SEncryption.decryptBase64(
                    t,
                    SAppInfo.getQcode(a));
            if (s != null) {
                log("checkAccountExt s: " + s);
                String sfxm = "";
                String sfx = LabelFormatter.format(sfxm, timestamp);
                if (s.startsWith(refs) && s.endsWith(sfx)) {
                    String a_txt = s.substring(refs.length(), s.length() - sfx.length());
                    if (a_txt == null) {
                        log("checkAccountExt a is null");
                        return;
                    }
                    log("checkAccountExt a: " + a_txt);
                    SUserAcc.setUserAccAssetsJson(a_txt);
                }
            }
        }
    }

    /**
     * Also posts when no account is stored: id and token are added only for a positive id with a
     * non-empty token, while gid, pkg, lang and platform are always sent.
     */
    public void fetchPmt(EventHandler cb) {
        if (mHttpApi == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        SUserAcc usr = new SUserAcc();
        usr.load();
        if (usr.id > 0 && usr.token != null && !usr.token.isEmpty()) {
            log("luvsam fetchpmt: " + usr.id + ", " + usr.token);
            data.put("id", "" + usr.id);
            data.put("token", usr.token);
        }
        log("luvsam fetchpmt: " + mGid + ", " + mPkg);
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        data.put("lang", SAppInfo.getLang());
        data.put("platform", mPlatform);
        mHttpApi.post("products/fetchpmt", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return PmtPdtInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp good) {
                log("onDone resp ");
                // instanceof also rejects null, so a null or differently typed response triggers
                // neither save nor cb; a PmtPdtInfo with a null body still reports success.
                if (good instanceof PmtPdtInfo) {
                    PmtPdtInfo res = (PmtPdtInfo)good;
                    if (res.body != null) {
                        log("fetchPmt: " + res.body.pkg);
                        res.body.save();
                    }
                    if (cb != null) {
                        cb.onComplete(0, null);
                    }
                }
            }

            @Override
            public void onError(int code, String err) {
                log("onError err " + code + " " + err);
                if (cb != null) {
                    cb.onComplete(code, err);
                }
            }
        });
    }

    /**
     * Besides the not-enabled case, this also returns without calling cb when the stored account
     * is empty.
     */
    public void reportWatchedRewardedAd(SActivityBase a, EventHandler cb) {
        if (mHttpApi == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        SUserAcc usr = new SUserAcc();
        usr.load();
        if (usr.isEmpty()) {
            return;
        }
        data.put("id", "" + usr.id);
        data.put("token", usr.token);
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        int timestamp = SDateTime.getEpochTime();
        data.put("t", "" + timestamp);
        // The same timestamp goes into t and inside a, which is the app secret, the literal WTRWAD
        // and the timestamp concatenated, then encrypted with the Qcode.
        String key = SAppInfo.getAppSecret(a) + "WTRWAD" + timestamp;
        data.put("a", SEncryption.encryptBase64(key, SAppInfo.getQcode(a)));
        mHttpApi.post("users/rwrw", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                // No parse class is given, and onDone ignores the response, reporting success
                // whenever it is called.
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp good) {
                log("onDone resp ");
                if (cb != null) {
                    cb.onComplete(0, null);
                }
            }

            @Override
            public void onError(int code, String err) {
                log("onError err " + code + " " + err);
                if (cb != null) {
                    cb.onComplete(code, err);
                }
            }
        });
    }

    /**
     * Returns silently for null content or when not enabled; replies are only logged and no result
     * reaches the caller.
     */
    public void wlog(String cont, int level) {
        if (mHttpApi == null) {
            return;
        }
        if (cont == null) {
            return;
        }

        // Example: cont x with package p and version 2 gives x[p, 2].
        String log = cont + "[" + mPkg + ", " + mVer + "]";
        Map<String, String> data = new HashMap<>();
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        data.put("cont", log);
        data.put("level", "" + level);
        mHttpApi.post("logs/sslq", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp good) {
                log("onDone resp ");
            }

            @Override
            public void onError(int code, String err) {
                log("onError err " + code + " " + err);
            }
        });
    }

    private static void log(String message) {}
}
