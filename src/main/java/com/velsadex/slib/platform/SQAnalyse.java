/*
 * Sends a usage report to a server when an activity starts or is destroyed. One shared instance
 * captures the app identifiers from the first activity given. Each report serializes a DeviceInfo
 * to JSON, encrypts it with the app's qcode, and posts it along with the group and package. The
 * reply carries an encrypted device id, which is decrypted and stored, and the next DeviceInfo
 * then reports it. A cool-down flag limits sending to one report per two minutes.
 */
package com.velsadex.slib.platform;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SQAnalyse {
    private static final String TAG = "SQAnalyse";
    private static final boolean DEBUG = false;

    private static void log(String msg) {}

    private final SHttpApi mHttpApi;
    private final String mQcode;
    private final String mGid;
    private final String mPkg;
    private final String mChannel;
    private final int mBn;
    private final String mVer;

    /**
     * True from the moment a report is sent until COOL_DOWN_TIMEOUT, 120000 ms, has passed. Calls
     * in between are dropped, whether or not the earlier request succeeded.
     */
    private boolean mCoolingDown;
    private static final int COOL_DOWN_TIMEOUT = 2 * 60 * 1000;

    private static SQAnalyse sInstance;

    private SQAnalyse(SActivityBase activity) {
        mHttpApi = new SHttpApi(SAppInfo.getApiUrlPrefix(activity));
        mQcode = SAppInfo.getQcode(activity);
        mGid = SAppInfo.getGroupId(activity);
        mPkg = activity.getApplicationInfo().packageName;
        mChannel = SAppInfo.getChannel(activity);
        mBn = SAppInfo.getBuildNumber(activity);
        mVer = SAppInfo.getVer(activity);
        mCoolingDown = false;
    }

    private void coolDownTimeOut() {
        mCoolingDown = false;
    }

    /**
     * Later calls return the first instance and ignore their argument, so its fields always
     * describe the first activity's app.
     */
    public static SQAnalyse getInstance(SActivityBase activity) {
        if (sInstance == null) {
            sInstance = new SQAnalyse(activity);
        }
        return sInstance;
    }

    /**
     * Serialized by Gson, so the field names become the JSON keys sent to the server. The
     * constructor fills the device fields, and sendReport sets channel, bn, ver and type.
     */
    public static class DeviceInfo {
        int devid;
        String model;
        String os;
        int osver;
        String osdetail;
        String lang;
        String channel;
        String type; //onDestroy, onStart
        int bn;
        String ver;
        String log;

        private DeviceInfo() {
            devid = SConfigsBase.getDeviceId();
            model = SAppInfo.getBrandId();
            os = "android";
            osver = SBuild.num();
            osdetail = "Android" + SBuild.num();
            lang = SAppInfo.getLang();
        }

        /**
         * Ignores this and returns a new object parsed from raw.
         */
        public DeviceInfo decode(String raw) {
            return new Gson().fromJson(raw, DeviceInfo.class);
        }

        public String encode() {
            return new Gson().toJson(this);
        }
    }

    public static class ApiQanalyseRpt extends SHttpApi.Resp {
        _rptRes body;

        private ApiQanalyseRpt() {}

        public static class _rptRes {
            String res;
        }
    }

    private void sendReport(String type) {
        if (mCoolingDown) {
            return;
        }
        // The flag is set before any other work and cleared by a delayed task, so in a burst of
        // onStart and onDestroy calls only the first sends a report.
        mCoolingDown = true;
        new SHandler().postDelayed(this::coolDownTimeOut, COOL_DOWN_TIMEOUT);
        SUserAcc usr = new SUserAcc();
        usr.load();
        HashMap<String, String> params = new HashMap<String, String>();
        if (usr.id > 0 && usr.token != null && !usr.token.isEmpty()) {
            params.put("id", "" + usr.id);
            params.put("token", usr.token);
        }
        params.put("gid", mGid);
        params.put("pkg", mPkg);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.channel = mChannel;
        deviceInfo.bn = mBn;
        deviceInfo.ver = mVer;
        deviceInfo.type = type;
        String str = deviceInfo.encode();
        log("str: " + str);
        String encStr = SEncryption.encryptBase64(str, mQcode);
        log("report: " + encStr);
        if (encStr != null) {
            log("report: " + encStr.length());
        }
        params.put("report", encStr);
        params.put("cip", "g");
        mHttpApi.post("qanalyse/rpt", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiQanalyseRpt.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (!(resp instanceof ApiQanalyseRpt)) {
                    return;
                }
                ApiQanalyseRpt apiRet = (ApiQanalyseRpt)resp;
                if (apiRet.body.res == null) {
                    return;
                }
                log("onDone res " + apiRet.body.res);
                String dev = SEncryption.decryptBase64(apiRet.body.res, mQcode);
                if (dev == null) {
                    return;
                }
                log("onDone dev " + dev);
                // The decrypted reply must parse as an integer to replace the stored device id;
                // anything else is ignored.
                try {
                    int id = Integer.parseInt(dev);
                    log("onDone id " + id);
                    SConfigsBase.setDeviceId(id);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
            }
        });
    }

    public void onDestroy() {
        sendReport("onDestroy");
    }

    public void onStart() {
        sendReport("onStart");
    }
}
