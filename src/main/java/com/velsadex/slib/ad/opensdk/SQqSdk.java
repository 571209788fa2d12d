/*
 * Wrapper of the QQ sign-in service. signIn asks QQ for this user's open id and access token and
 * hands them on; a failed or cancelled sign-in gives null values. The QQ app id is the
 * "slightfun.QQ_APP_ID" meta-data.
 */
package com.velsadex.slib.ad.opensdk;

import android.app.Activity;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;

import org.json.JSONObject;

public class SQqSdk {
    private static final String TAG = "SQqSdk";
    private static final boolean DEBUG = false;

    /**
     * The sign-in type stored in SUserAcc.type for QQ accounts.
     */
    public static final String TYPE = "qq";

    public interface SignInCb {
        void onResult(String openId, String accessToken);
    }

    private static SQqSdk sInstance;
    private final Tencent mTencent;

    private SQqSdk(SActivityBase activity) {
        mTencent = Tencent.createInstance(SAppInfo.getMetaData(activity, "slightfun.QQ_APP_ID"), activity.getApplicationContext());
    }

    public static SQqSdk getInstance(SActivityBase activity) {
        if (sInstance == null) {
            sInstance = new SQqSdk(activity);
        }
        return sInstance;
    }

    public void signIn(Activity activity, SignInCb cb) {
        mTencent.login(activity, "get_simple_userinfo", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject res = (response instanceof JSONObject) ? (JSONObject) response : new JSONObject();
                String openId = res.optString("openid", "");
                String token = res.optString("access_token", "");
                if (openId.isEmpty() || token.isEmpty()) {
                    cb.onResult(null, null);
                } else {
                    cb.onResult(openId, token);
                }
            }

            @Override
            public void onError(UiError error) {
                log("onError " + error.errorCode + " " + error.errorMessage);
                cb.onResult(null, null);
            }

            @Override
            public void onCancel() {
                cb.onResult(null, null);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
