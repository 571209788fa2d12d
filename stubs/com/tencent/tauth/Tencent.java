/*
 * Stand-in for the QQ open SDK's sign-in entry (com.tencent.tauth.Tencent), which can't be had
 * here. login answers at once on the main thread, as the QQ app would after the user agrees,
 * with this install's own open id (made once and kept in its preferences) and a fresh access
 * token. Only the members the app calls.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String mAppId;
    private final Context mContext;

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        SharedPreferences sp = mContext.getSharedPreferences("tencent_stand_in", Context.MODE_PRIVATE);
        String openId = sp.getString("openid", "");
        if (openId.isEmpty()) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("openid", openId).apply();
        }
        JSONObject res = new JSONObject();
        try {
            res.put("ret", 0);
            res.put("openid", openId);
            res.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            res.put("expires_in", 7776000);
        } catch (Exception e) {
            listener.onError(new UiError(-1, e.getMessage(), mAppId));
            return -1;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(res));
        return 0;
    }
}
