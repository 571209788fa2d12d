/*
 * Wraps the WeChat open SDK for sign-in and app payment in a lazily created singleton. init reads
 * the app id and secret from manifest meta-data and creates a registered IWXAPI only when both are
 * non-empty and the id is not "soon"; the other instance methods depend on those fields. signIn
 * marks the account and sends an auth request, and the entry activity reports the outcome through
 * onSignInDone. Payment takes two steps: startPay posts the order to "wxpay/app" and stores the
 * returned fields in mPayInfo, then launchPayUi sends them as a PayReq, with the result coming
 * back through onPayDone.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class SWechat {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWechat";

    public interface EventHandler {
        void onLoggedIn();
        void onError(String errId, String errText);
    }

    /**
     * Filled by wxPayApp's reply callback and read by startWxPayReq; the private constructor means
     * only code inside SWechat creates one.
     */
    public static class PayInfo {
        String appId;
        String partnerId;
        String prepayId;
        String nonce;
        String timestamp;
        String sign;

        private PayInfo() {
        }
    }

    /**
     * Set by startPay or launchPayUi and reused by wxPayApp's callback and onPayDone, so the
     * handler from the most recent call receives every later pay result.
     */
    private SPaySdkBase.EventHandler mPayEventHandler;
    private EventHandler mEventHandler;
    private IWXAPI mWxApi;
    private String mAppId;
    private String mAppSecret;
    /**
     * Stays null until a "wxpay/app" reply with a body arrives; each later reply replaces it and
     * nothing clears it, so launchPayUi sends the data of the last order fetched.
     */
    private PayInfo mPayInfo;
    private SWechat() {
    }
    private static SWechat sWechat = null;
    public static SWechat getInstance() {
        if (sWechat == null) {
            sWechat = new SWechat();
        }
        return sWechat;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Checks only the app id meta-data, while the instance available() also needs the secret and
     * uses the values that init stored.
     */
    public static boolean available(Context context) {
        if (getWxAppId(context).isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public static String getWxAppId(Context context) {
        return SAppInfo.getMetaData(context, "slightfun.WX_APP_ID");
    }

    public static String getWxAppSecret(Context context) {
        return SAppInfo.getMetaData(context, "slightfun.WX_APP_SECRET");
    }

    /**
     * startWxPayReq reports code 200 when wxPayApp has not yet stored pay data.
     */
    private void startWxPayReq(){
        if (mWxApi == null) {
            return;
        }

        if (mPayInfo == null) {
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(200, "Pay information lost.");
            }
            return;
        }

        log("调起微信支付...");

        PayReq req = new PayReq();
        req.appId = mPayInfo.appId;
        req.partnerId = mPayInfo.partnerId;
        req.prepayId = mPayInfo.prepayId;
        // The package value is a fixed literal, appId comes from this app's meta-data, and every
        // other field is copied unchanged from the server reply.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = mPayInfo.nonce;
        req.timeStamp = mPayInfo.timestamp;
        req.sign = mPayInfo.sign;
        mWxApi.sendReq(req);
    }

    /**
     * An account marked "wx" stays signed in only if WeChat is configured and the id is not
     * "soon"; otherwise its type is cleared and saved. Null accounts and other types are left
     * alone.
     */
    public void checkStatus(SUserAcc acc) {
        if (acc == null) return;
        if (acc.type.equals("wx")) {
            if (!available() || comingSoon()) {
                acc.type = "";
                acc.save();
            } else {
                log("微信已登录: " + acc.siid + ", " + acc.uname);
                if (mEventHandler != null) mEventHandler.onLoggedIn();
            }
        }
    }

    /**
     * init must run first. With the id "soon", init creates no API, so signIn, startPay and
     * launchPayUi return early because mWxApi stays null.
     */
    public boolean comingSoon() {
        return mAppId.equals("soon");
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public IWXAPI getWxApi() {
        return mWxApi;
    }

    /**
     * Must run before available(), comingSoon() or any call that needs mWxApi. If a later call
     * reads values that fail the check, the earlier mWxApi is kept.
     */
    public void init(Context context) {
        mAppId = getWxAppId(context);
        mAppSecret = getWxAppSecret(context);
        if (available() && !comingSoon()) {
            mWxApi = WXAPIFactory.createWXAPI(context, mAppId, false);
            mWxApi.registerApp(mAppId);
        }
    }

    /**
     * This is the second payment step. It returns without any report when the activity is null,
     * there is no API, or WeChat is not configured. It reports 201 when the app is not installed.
     */
    public void launchPayUi(SActivityBase activityBase, SPaySdkBase.EventHandler payEventHandler) {
        if (activityBase == null) return;

        if (mWxApi == null) {
            return;
        }

        if (!available()) {
            return;
        }

        // The handler is stored before the install check, so both the 201 report and the later
        // onPayDone reach the handler from this call.
        mPayEventHandler = payEventHandler;

        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(201, "WeChat is not installed.");
            }
            return;
        }

        startWxPayReq();
    }

    /**
     * Called by the entry activity with the code it mapped from the pay response, for example 202
     * for a WeChat errCode of -1.
     */
    public void onPayDone(int statusCode, String errMsg) {
        if (mPayEventHandler != null) {
            mPayEventHandler.onDone(statusCode, errMsg);
        }
    }

    /**
     * Ends a sign-in that signIn started: a null errId reports it signed in; any other errId takes
     * back the "wx" mark signIn saved, so no account is left signed in with an empty id, and reports
     * the error.
     */
    public void onSignInDone(String errId, String errText) {
        if (errId != null) {
            // A fresh account is loaded from storage because the entry activity that delivers the
            // result has no account object to pass in.
            SUserAcc acc = new SUserAcc();
            acc.load();
            acc.type = "";
            acc.save();
        }
        if (mEventHandler == null) return;
        if (errId == null) mEventHandler.onLoggedIn();
        else mEventHandler.onError(errId, errText);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * acc must be non-null because its fields are written directly. The method returns silently
     * when WeChat is unconfigured or has no API, and reports "not_install" with null text when the
     * app is missing.
     */
    public void signIn(SUserAcc acc) {
        if (!available()) {
            return;
        }

        if (mWxApi == null) {
            return;
        }

        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mEventHandler != null) {
                mEventHandler.onError("not_install", null);
            }
            return;
        }

        // The "wx" mark is saved before the request is sent. onSignInDone clears it if the sign-in
        // fails, and the entry activity's user-info step overwrites siid if it succeeds.
        acc.type = "wx";
        acc.siid = "";
        acc.save();

        SendAuth.Req req = new SendAuth.Req();
        // The "snsapi_userinfo" scope makes the token usable for the sns/userinfo request that the
        // entry activity sends next.
        req.scope = "snsapi_userinfo";
        req.state = "diandi_wx_login";
        mWxApi.sendReq(req);
    }

    /**
     * This is the first payment step and uses the same guards as launchPayUi. Code 0 through the
     * handler means the pay data is ready for launchPayUi.
     */
    public void startPay(String odrId, SActivityBase activityBase, SPaySdkBase.EventHandler payEventHandler) {
        if (activityBase == null) return;

        if (mWxApi == null) {
            return;
        }

        if (!available()) {
            return;
        }

        mPayEventHandler = payEventHandler;

        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(201, "WeChat is not installed.");
            }
            return;
        }

        activityBase.treatNextPopOutAsInternal();
        wxPayApp(odrId, activityBase);
    }

    /**
     * getParseClass returns this class, so the Resp that SHttpApi hands to onDone is cast to it.
     * err and errMsg are only logged, and a null body is treated as a parse failure with code 203.
     */
    public static class WxPayAppResp extends SHttpApi.Resp {
        int err;
        String errMsg;

        public static class _Body {
            String odr_id;
            String partner_id;
            String prepay_id;
            String nonce;
            String sign;
            String timestamp;
        }

        _Body body;

        private WxPayAppResp() {
        }
    }

    /**
     * Builds the form from the id and token supplied by SPayController, then adds gid, pkg, appid
     * and sku (the odrId). If putIdToken returns non-zero, the method reports code 6 and sends
     * nothing.
     */
    public void wxPayApp(String odrId, SActivityBase activityBase) {
        if (activityBase == null) return;
        String wxApId = getWxAppId(activityBase);
        HashMap<String, String> hm = new HashMap<>();
        if (SPayController.getInstance().putIdToken(hm) != 0) {
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(6, "No id and token available");
            }
            return;
        }
        hm.put("gid", SAppInfo.getGroupId(activityBase));
        hm.put("pkg", activityBase.getApplicationInfo().packageName);
        hm.put("appid", wxApId);
        hm.put("sku", odrId);
        hm.put("lang", SAppInfo.getLang());
        activityBase.httpApi.post("wxpay/app", hm, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response produces no handler call at all.
                if (resp != null) {
                    WxPayAppResp res = (WxPayAppResp)resp;
                    log("wxPayApp res.err " + res.err);
                    log("wxPayApp res.errMsg " + res.errMsg);
                    log("wxPayApp res.body " + res.body);
                    if (res.body == null) {
                        if (mPayEventHandler != null) {
                            mPayEventHandler.onDone(203, "Response Parse Failed!");
                        }
                        return;
                    }
                    String odr_id = res.body.odr_id;
                    // For example, "12345" gives 12345. Null, empty or non-numeric text, or a
                    // value beyond int range such as "9999999999" (above 2147483647), leaves 0,
                    // while mPayInfo still keeps the raw string.
                    int tmVal = 0;
                    try {
                        if (res.body.timestamp != null && !res.body.timestamp.isEmpty()) {
                            tmVal = Integer.parseInt(res.body.timestamp);
                        }
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                    SPayController.getInstance().setOrderInfo(odr_id, "", "", tmVal);
                    mPayInfo = new PayInfo();
                    mPayInfo.appId = wxApId;
                    mPayInfo.partnerId = res.body.partner_id;
                    mPayInfo.prepayId = res.body.prepay_id;
                    mPayInfo.nonce = res.body.nonce;
                    mPayInfo.timestamp = res.body.timestamp;
                    mPayInfo.sign = res.body.sign;
                    // Code 0 here only means the pay data is stored; the payment request itself is
                    // sent later by launchPayUi.
                    if (mPayEventHandler != null) {
                        mPayEventHandler.onDone(0, "");
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                // Error 100007 also clears the saved account. Every error is reported as code 3
                // with the number in front; for example, err 500 with msg "x" becomes "(500) x".
                if (err == 100007) {
                    SUserAcc acc = new SUserAcc();
                    acc.clear();
                    acc.save();
                }
                if (mPayEventHandler != null) {
                    mPayEventHandler.onDone(3, "(" + err + ") " + msg);
                }
            }

            @Override
            public Class<?> getParseClass() {
                return WxPayAppResp.class;
            }
        });
    }

    /**
     * init must run first. Both the id and the secret have to be non-empty, unlike the static
     * available(Context), which checks only the id.
     */
    public boolean available() {
        if (mAppId.isEmpty() || mAppSecret.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public void logout() {

    }
}
