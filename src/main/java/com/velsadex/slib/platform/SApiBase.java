/*
 * Per-activity helper for server calls that need no account. getTimestamp asks the server for its
 * time; the callback always fires once on the main thread, with the server's epoch seconds, or
 * with 0 when the server can't be reached or gives no time (callers then treat the change as made
 * offline).
 */
package com.velsadex.slib.platform;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SApiBase {
    private static final String TAG = "SApiBase";
    private static final boolean DEBUG = false;

    public interface TimestampCb {
        void onTimestamp(int timestamp);
    }

    /**
     * Reply of timestamp: body.timestamp is the server's epoch seconds.
     */
    static class ApiTimestamp extends SHttpApi.Resp {
        _timestamp body;

        static class _timestamp {
            int timestamp;
        }
    }

    private final SHttpApi mHttpApi;
    private final String mGid;
    private final String mPkg;

    public SApiBase(SActivityBase activity) {
        mHttpApi = new SHttpApi(SAppInfo.getApiUrlPrefix(activity));
        mGid = SAppInfo.getGroupId(activity);
        mPkg = activity.getApplicationInfo().packageName;
    }

    public void getTimestamp(TimestampCb cb) {
        Map<String, String> data = new HashMap<>();
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        mHttpApi.post("timestamp", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiTimestamp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                ApiTimestamp res = (ApiTimestamp) resp;
                cb.onTimestamp((res != null && res.body != null) ? res.body.timestamp : 0);
            }

            @Override
            public void onError(int code, String msg) {
                log("getTimestamp error " + code + " " + msg);
                cb.onTimestamp(0);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
