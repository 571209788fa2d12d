/*
 * Receives WeChat's callbacks. onCreate and onNewIntent pass the intent to IWXAPI.handleIntent,
 * which calls onReq or onResp, and both of those finish the activity. Pay responses are mapped to
 * codes and sent to SWechat.onPayDone. An auth code starts a chain of HTTP requests through
 * SWxNetworkUtil whose replies arrive as messages on WxMsgHandler: message 1 or 3 carries a token
 * and leads to request 4, whose reply saves the account and ends the sign-in through
 * SWechat.onSignInDone. A parse failure at any step ends the sign-in with "error".
 */
package com.velsadex.slib.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SWxEntryActivityBase extends Activity implements IWXAPIEventHandler {

    private static final boolean DEBUG = false;
    private static final String TAG = "SWxEntryActivityBase";

    /**
     * Created in onCreate with the app id from meta-data and reused by onNewIntent for later
     * intents.
     */
    private IWXAPI mWxApi;
    /**
     * Each activity instance gets its own handler, and onResp passes this handler to the first
     * token request.
     */
    private WxMsgHandler mHandler;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private WxMsgHandler getHandler(){
        return mHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before handleIntent runs, because onResp, reached through it,
        // hands mHandler to the token request.
        mHandler = new WxMsgHandler(this);
        try {
            String appId = SWechat.getWxAppId(this);
            mWxApi = WXAPIFactory.createWXAPI(this, appId, false);
            mWxApi.handleIntent(getIntent(), this);
            mWxApi.registerApp(appId);
        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes getIntent return the newest intent, which is then handled the same way
        // as the one in onCreate.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        log("onReq: " + req.getType());

        // Requests from WeChat are only logged; the activity finishes for every request type.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                log("COMMAND_GETMESSAGE_FROM_WX");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                log("COMMAND_SHOWMESSAGE_FROM_WX");
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        log("onResp in");
        String result = "";
        log("onResp: (" + resp.errCode + ") " + resp.getType());

        // Only the pay branch sets and uses err; the other branches leave it at 1 unused.
        int err = 1;
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // Cancelled or denied: there is no code to exchange, so the sign-in ends with the error.
                if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                    SWechat.getInstance().onSignInDone(String.valueOf(resp.errCode), resp.errStr);
                    break;
                }
                //拿到了微信返回的code,立马再去请求access_token
                String code = ((SendAuth.Resp) resp).code;

                // Builds the rest of the query after "appid=": the meta-data id, the secret, the
                // code just received, and grant_type.
                String value = SWechat.getWxAppId(this) + "&secret=" + SWechat.getWxAppSecret(this) + "&code=" + code + "&grant_type=authorization_code";
                // 1: access token response
                SWxNetworkUtil.sendWxAPI(mHandler,"https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + value, 1);
                break;
            // errCode is mapped as 0 to 0, -1 to 202, and -2 to 1. Any other value maps to 3 with
            // its number in the text; for example, -5 gives 3 and "Unknown errCode: -5".
            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                switch (resp.errCode) {
                    case 0:
                        log("onResp: resp.errCode = 0   支付成功");
                        result = "";
                        err = 0;
                        break;
                    case -1:
                        log("onResp: resp.errCode = -1  支付错误");
                        result = "signature error, unauthorized appid, wrong appid, etc.";
                        err = 202;
                        break;
                    case -2:
                        log("onResp: resp.errCode = -2  用户取消");
                        result = "Cancelled by user.";
                        err = 1;
                        break;
                    default:
                        result = "Unknown errCode: " + resp.errCode;
                        err = 3;
                        break;
                }
                SWechat.getInstance().onPayDone(err, result);
                break;
            }
            // These response types are only formatted into result and logged; SWechat is never
            // told about them.
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
                result = String.format(Locale.getDefault() ,"openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s", subscribeMsgResp.openId
                        , subscribeMsgResp.templateID
                        , subscribeMsgResp.scene
                        , subscribeMsgResp.action
                        , subscribeMsgResp.reserved);
                log("COMMAND_SUBSCRIBE_MESSAGE: " + result);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
                result = "openid=" + launchMiniProgramResp.openId + "\n" + "extMsg=" + launchMiniProgramResp.extMsg + "\n" + "errStr=" + launchMiniProgramResp.errStr;
                log("COMMAND_LAUNCH_WX_MINIPROGRAM: " + result);
                break;
            case ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW:
                WXOpenBusinessView.Resp openBusinessViewResp = (WXOpenBusinessView.Resp) resp;
                result = "openid=" + openBusinessViewResp.openId + "\n" + "extMsg=" + openBusinessViewResp.extMsg + "\n"
                        + "errStr=" + openBusinessViewResp.errStr + "\n" + "businessType=" + openBusinessViewResp.businessType;
                log("COMMAND_OPEN_BUSINESS_VIEW: " + result);
                break;
            case ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW:
                WXOpenBusinessWebview.Resp openBusinessWebviewResp = (WXOpenBusinessWebview.Resp) resp;
                result = String.format(Locale.getDefault(), "businessType=%d\nresultInfo=%s\nret=%d", openBusinessWebviewResp.businessType
                        , openBusinessWebviewResp.resultInfo
                        , openBusinessWebviewResp.errCode);
                log("COMMAND_OPEN_BUSINESS_WEBVIEW: " + result);
                break;
            default:
                break;
        }
        // Every response type, including unknown ones, ends the activity here.
        finish();
    }

    /**
     * A static class holding only a weak reference, so a pending HTTP reply does not keep a
     * finished activity alive. It handles the message codes 1, 3 and 4 used by the request chain.
     */
    public static class WxMsgHandler extends SHandler {

        private final WeakReference<SWxEntryActivityBase> wxEntryActivityWeakReference;

        public WxMsgHandler(SWxEntryActivityBase wxEntryActivity){
            wxEntryActivityWeakReference = new WeakReference<>(wxEntryActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Each reply carries the response text under the "result" key of the message data.
            Bundle bundle = msg.getData();
            JSONObject jsonObject;

            log("handleMessage: " + what);
            // The entry screen finishes once it has sent the token request, so the replies are
            // handled even when it is gone; this handler sends the next request.
            SWxEntryActivityBase wxEntryActivity = wxEntryActivityWeakReference.get();
            // If the activity has been collected, the handler sends the next request itself.
            WxMsgHandler handler = wxEntryActivity == null ? this : wxEntryActivity.getHandler();
            //解析最终用户信息，返回，查询，这里取决于你的是第几次获取了
            switch (what){
                case 1: // access token received
                    try {
                        // If openid, access_token, refresh_token or scope is missing, getString
                        // throws and the sign-in ends with "error", which also clears the saved
                        // "wx" mark.
                        jsonObject = new JSONObject(bundle.getString("result"));
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        String refreshToken = jsonObject.getString("refresh_token");
                        String scope = jsonObject.getString("scope");
                        log("GET_TOKEN:  " + " openId(" + openId + ") accessToken(" + accessToken + ") refreshToken(" + refreshToken +
                                ") scope(" + scope + ")");
                        // The openid and access token from this reply build the user-info request,
                        // whose answer comes back as message 4.
                        String infoURL = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
                        // 4: user info response
                        SWxNetworkUtil.sendWxAPI(handler, infoURL, 4);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                        SWechat.getInstance().onSignInDone("error", e.getMessage());
                    }
                    break;
                // Parses the same fields as message 1 and continues to the same user-info request,
                // message 4.
                case 3: // refreshed token received
                    try {
                        jsonObject = new JSONObject(bundle.getString("result"));
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        String refresh_token = jsonObject.getString("refresh_token");
                        String scope = jsonObject.getString("scope");
                        log("REFRESH_TOKEN:  " + " openId(" + openId + ") accessToken(" + accessToken + ") refreshToken(" + refresh_token +
                                ") scope(" + scope + ")");
                        String infoURL = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
                        SWxNetworkUtil.sendWxAPI(handler, infoURL, 4);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                        SWechat.getInstance().onSignInDone("error", e.getMessage());
                    }
                    break;
                case 4: // user info received
                    try {
                        jsonObject = new JSONObject(bundle.getString("result"));
                        String headImgUrl = jsonObject.getString("headimgurl");
                        // For an ASCII nickname such as "abc", GB2312 is picked first, and
                        // re-reading its bytes as UTF-8 yields "abc" again.
                        String encode = getEncode(jsonObject.getString("nickname"));
                        String nickname = new String(jsonObject.getString("nickname").getBytes(encode), StandardCharsets.UTF_8);
                        // sex must be present and numeric, and unionid and openid must be present;
                        // a missing field throws JSONException and the sign-in ends with "error".
                        int sex = jsonObject.getInt("sex");
                        String province = jsonObject.getString("province");
                        String city = jsonObject.getString("city");
                        String country = jsonObject.getString("country");
                        String unionId = jsonObject.getString("unionid");
                        String openid = jsonObject.getString("openid");
                        String content = "GET_INFO:  " + " nickname(" + nickname + ") unionid(" + unionId +
                                ") sex(" + sex + ") country(" + country + ") province(" + province + ") city(" +
                                city + ") headimgurl(" + headImgUrl + ")";
                        log(content);
                        // A fresh account is filled and saved: siid is the unionid and sitoken is
                        // the openid. sigender is set only when sex is above 0, so 0 leaves the
                        // default.
                        SUserAcc acc = new SUserAcc();
                        acc.type = "wx";
                        acc.siid = unionId;
                        acc.sitoken = openid;
                        acc.siname = nickname;
                        if (sex > 0 ) {
                            acc.sigender = sex;
                        }
                        acc.siavatar = headImgUrl;
                        acc.save();
                        // A null errId tells SWechat the sign-in succeeded.
                        SWechat.getInstance().onSignInDone(null, null);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                        SWechat.getInstance().onSignInDone("error", e.getMessage());
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                        SWechat.getInstance().onSignInDone("error", e.getMessage());
                    }
                    break;
            }

        }

        /**
         * Tries the charsets in fixed order and returns the first one whose encode-decode round
         * trip reproduces str exactly. It returns "" when none matches or every attempt throws.
         * Characters a charset cannot encode change the text, so that charset fails and the next
         * one is tried.
         */
        private static String getEncode(String str) {
            String[] encodes = new String[]{"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
            for (String charSet : encodes) {
                try {
                    if (str.equals(new String(str.getBytes(charSet), charSet))) {
                        return charSet;
                    }
                } catch (Exception exception) {
                    log("Exception: " + exception.getMessage());
                }

            }
            return "";
        }
    }
}
