/*
 * Keeps the diary's display settings in step with the server as one JSON blob. load() copies the
 * current values out of Configs, and upload() stamps them with the current epoch time, stores that
 * stamp as the last sync timestamp and posts the JSON with the account id and token to
 * groups/setparams. accParamsUpdated() handles a blob from the server. When the blob is absent or
 * carries no timestamp, the local settings are uploaded instead; otherwise save() writes it into
 * Configs only if it is newer than the stored stamp.
 */
package com.velsadex.qdiary;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

class Params {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    /**
     * Epoch seconds when this set was uploaded; zero or below means there are no settings, see
     * isEmpty().
     */
    int timestamp;
    String version;

    int bgId;
    boolean isGuideOn;
    boolean isNotificationOn;
    int fontSize;
    int synchronization;
    boolean needCopyPics;

    Params() {
    }
    /**
     * Any exception, including copy() on a null parse result, is swallowed and leaves the
     * defaults, so a broken blob reads as empty with timestamp 0.
     */
    Params(String obj) {
        try {
            this.copy(new Gson().fromJson(obj, Params.class));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }
    void copy(Params src) {
        this.timestamp = src.timestamp;
        this.version = src.version;
        this.bgId = src.bgId;
        this.isGuideOn = src.isGuideOn;
        this.isNotificationOn = src.isNotificationOn;
        this.fontSize = src.fontSize;
        this.synchronization = src.synchronization;
        this.needCopyPics = src.needCopyPics;
    }
    boolean isEmpty() {
        return this.timestamp <= 0;
    }

    /**
     * Records the running app version as the last sync version; accParamsUpdated calls it just
     * before upload(), whose load() then picks it up.
     */
    static void setVersion(SActivityBase activity) {
        Configs.setParamsLastSyncVersion(SAppInfo.getVer(activity));
    }

    static void upload(Context context) {
        if (context == null) return;
        SUserAcc acc = new SUserAcc();
        acc.load();
        // Does nothing unless an account with a positive id and a non-empty token is stored.
        if (acc.id <= 0 || acc.token == null || acc.token.isEmpty()) return;

        Gson gson = new Gson();
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + acc.id);
        params.put("token", acc.token);
        params.put("gid", SAppInfo.getGroupId(context));
        params.put("pkg", context.getApplicationInfo().packageName);

        Params paramsObj = new Params();
        paramsObj.load();
        paramsObj.timestamp = SDateTime.getEpochTime();
        // The stamp is saved locally before the post is sent, so it moves forward even when the
        // request fails, and a later server blob must be newer than it for save() to apply.
        Configs.setParamsLastSyncTimestamp(paramsObj.timestamp);

        params.put("params", gson.toJson(paramsObj));

        String apiPrefix = SAppInfo.getApiUrlPrefix(context);
        log("apiPrefix: " + apiPrefix);
        (new SHttpApi(apiPrefix)).post("groups/setparams", params, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");

            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                // For error code 100007 a freshly constructed SUserAcc is saved; other errors are
                // only logged.
                if (err == 100007) {
                    (new SUserAcc()).save();
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    void load() {
        this.version = Configs.getParamsLastSyncVersion();
        this.bgId = Configs.getDefBgId();
        this.isGuideOn = Configs.isGuideOn();
        this.isNotificationOn = Configs.isNotificationOn();
        this.fontSize = Configs.getFontSize();
        this.synchronization = Configs.getSynchronization();
        this.needCopyPics = Configs.needCopyPics();
    }

    void save() {
        /* if the incoming params is newer than local, set it to local */
        int lastTimestamp = Configs.getParamsLastSyncTimestamp();
        // Only a strictly newer set is applied: with a stored stamp of 1000, a blob stamped 1000
        // is ignored, while one stamped 1001 overwrites all six settings, the version and the
        // stamp.
        if (this.timestamp > lastTimestamp) {
            Configs.setDefBgId(this.bgId);
            Configs.setGuideOn(this.isGuideOn);
            Configs.setNotificationOn(this.isNotificationOn);
            Configs.setFontSize(this.fontSize);
            Configs.setSynchronization(this.synchronization);
            Configs.setCopyPics(this.needCopyPics);
            Configs.setParamsLastSyncVersion(this.version);
            Configs.setParamsLastSyncTimestamp(this.timestamp);
        }
    }

    static void accParamsUpdated(SActivityBase activity, String params) {
        if (params == null || params.isEmpty()) {
            /* set the current version because nothing on the server */
            Params.setVersion(activity);
            /* upload and set sync timestamp */
            Params.upload(activity);
        } else {
            Params syncParams = new Params(params);
            if (syncParams.isEmpty()) {
                /* set the current version because nothing on the server */
                Params.setVersion(activity);
                /* upload and set sync timestamp */
                Params.upload(activity);
            } else {
                /* got the useful params, setup with it */
                syncParams.save();
            }
        }
    }
}
