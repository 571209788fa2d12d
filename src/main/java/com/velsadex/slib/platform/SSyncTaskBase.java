/*
 * Record sync with the server for the signed-in account. A run pushes the local records changed
 * since the last sync epoch (getPushRecords), stamps them with the epoch the server gives back
 * (updatePushRecords), then pulls the records the server got since the last epoch (from other
 * devices too) and hands them to onReceRecords, and finally keeps the pull's epoch as the new last
 * epoch. start() runs only with the automatic settings (Wi-Fi only, Wi-Fi and data) and a fitting
 * network; appendAndStart pushes just the picked records under any setting but off, and moves the
 * last epoch only when nothing waiting was left out. The run is a chain of SHttpApi callbacks, so
 * hooks and events all come on the main thread. The task keeps only the application context, so
 * it can start again after release.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SSyncTaskBase {
    private static final String TAG = "SSyncTaskBase";
    private static final boolean DEBUG = false;

    /**
     * Received records are handed over in chunks of this size, each one moving the progress on.
     */
    private static final int RECE_CHUNK = 20;

    public enum State { IDLE, PUSHING, PULLING }

    public static class Info {
        public State state = State.IDLE;
        public int count;
        public int total;
    }

    public interface EventHandler {
        void onStateChanged(Info info);
        void onNetChanged(boolean isAvailable);
    }

    static class ApiSyncPush extends SHttpApi.Resp {
        _push body;

        static class _push {
            int epoch;
        }
    }

    static class ApiSyncPull extends SHttpApi.Resp {
        _pull body;

        static class _pull {
            int epoch;
            String[] records;
        }
    }

    private final Context mContext;
    private final SDCBase mDc;
    private final SHttpApi mHttpApi;
    private final String mGid;
    private final String mPkg;
    private final SHandler mHandler = new SHandler();
    private Info mInfo = new Info();
    private EventHandler mEventHandler;
    private ConnectivityManager.NetworkCallback mNetCallback;

    protected SSyncTaskBase(SActivityBase caller, SDCBase dc) {
        mContext = caller.getApplicationContext();
        mDc = dc;
        mHttpApi = new SHttpApi(SAppInfo.getApiUrlPrefix(caller));
        mGid = SAppInfo.getGroupId(caller);
        mPkg = caller.getApplicationInfo().packageName;
    }

    protected abstract void onStarted(int syncTag);
    protected abstract void onFinished();
    protected abstract SRecord[] getRecordArray(int len);
    protected abstract List<SRecord> getPushRecords(int syncTag);
    protected abstract void updatePushRecords(int syncTag);
    protected abstract void onReceRecords(SRecord[] records);
    protected abstract String getDbName();

    public Info getCurInfo() {
        return mInfo;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Wi-Fi for the Wi-Fi-only setting, any connected network otherwise.
     */
    public boolean isNetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) return false;
        return SConfigsBase.getSynchronization() != SSyncActivityBase.SYNC_CONF_WIFI_ONLY
                || ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void start() {
        watchNet();
        int sync = SConfigsBase.getSynchronization();
        if (sync == SSyncActivityBase.SYNC_CONF_WIFI_ONLY || sync == SSyncActivityBase.SYNC_CONF_WIFI_AND_DATA)
            run(null);
    }

    public void appendAndStart(List<Long> ids) {
        if (SConfigsBase.getSynchronization() != SSyncActivityBase.SYNC_CONF_OFF && ids != null && !ids.isEmpty())
            run(new ArrayList<>(ids));
    }

    public void release() {
        mEventHandler = null;
        if (mNetCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(mNetCallback);
            mNetCallback = null;
        }
    }

    private void watchNet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mNetCallback != null || cm == null) return;
        mNetCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mHandler.post(() -> netChanged());
            }

            @Override
            public void onLost(Network network) {
                mHandler.post(() -> netChanged());
            }
        };
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), mNetCallback);
    }

    /**
     * A sync paused for want of a network resumes when one comes.
     */
    private void netChanged() {
        boolean available = isNetAvailable();
        if (mEventHandler != null) mEventHandler.onNetChanged(available);
        if (available) start();
    }

    /**
     * ids null: everything waiting is pushed; otherwise only those records.
     */
    private void run(List<Long> ids) {
        if (mInfo.state != State.IDLE || !isNetAvailable()) return;
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (acc.isEmpty()) return;

        int lastEpoch = mDc.syncGetLastEpoch(acc.id);
        List<SRecord> records = getPushRecords(lastEpoch);
        int waiting = records.size();
        // Removing from the list itself also narrows what updatePushRecords stamps, since the
        // subclass keeps this same list.
        records.removeIf(r -> r == null || (ids != null && !ids.contains((long) r.id)));
        boolean complete = records.size() == waiting;

        onStarted(lastEpoch);
        setState(State.PUSHING, 0, records.size());
        if (records.isEmpty()) {
            pull(acc, lastEpoch, complete);
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (SRecord r : records) {
            if (json.length() > 1) json.append(',');
            json.append(r.encode());
        }
        json.append(']');
        Map<String, String> data = accData(acc);
        data.put("records", json.toString());
        mHttpApi.post("sync/push", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiSyncPush.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                ApiSyncPush res = (ApiSyncPush) resp;
                if (res == null || res.body == null) {
                    finish();
                    return;
                }
                updatePushRecords(res.body.epoch);
                setState(State.PUSHING, mInfo.total, mInfo.total);
                pull(acc, lastEpoch, complete);
            }

            @Override
            public void onError(int code, String msg) {
                log("push error " + code + " " + msg);
                finish();
            }
        });
    }

    private void pull(SUserAcc acc, int lastEpoch, boolean keepEpoch) {
        setState(State.PULLING, 0, 0);
        Map<String, String> data = accData(acc);
        data.put("epoch", "" + lastEpoch);
        mHttpApi.post("sync/pull", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiSyncPull.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                ApiSyncPull res = (ApiSyncPull) resp;
                if (res == null || res.body == null) {
                    finish();
                    return;
                }
                String[] lines = (res.body.records == null) ? new String[0] : res.body.records;
                setState(State.PULLING, 0, lines.length);
                for (int i = 0; i < lines.length; i += RECE_CHUNK) {
                    int len = Math.min(RECE_CHUNK, lines.length - i);
                    SRecord[] arr = getRecordArray(len);
                    for (int j = 0; j < len; j++) {
                        try {
                            arr[j] = arr[j].decode(lines[i + j]);
                        } catch (Exception e) {
                            // An unreadable record is skipped; the subclass ignores null entries.
                            arr[j] = null;
                        }
                    }
                    onReceRecords(arr);
                    setState(State.PULLING, i + len, lines.length);
                }
                if (keepEpoch) mDc.syncSetLastEpoch(acc.id, res.body.epoch);
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                log("pull error " + code + " " + msg);
                finish();
            }
        });
    }

    private Map<String, String> accData(SUserAcc acc) {
        Map<String, String> data = new HashMap<>();
        data.put("id", "" + acc.id);
        data.put("token", acc.token);
        data.put("gid", mGid);
        data.put("pkg", mPkg);
        data.put("db", getDbName());
        return data;
    }

    private void finish() {
        setState(State.IDLE, 0, 0);
        onFinished();
    }

    private void setState(State state, int count, int total) {
        Info info = new Info();
        info.state = state;
        info.count = count;
        info.total = total;
        mInfo = info;
        if (mEventHandler != null) mEventHandler.onStateChanged(info);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
