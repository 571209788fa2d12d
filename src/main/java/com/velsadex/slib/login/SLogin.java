/*
 * The account row of the Me page (layout slib_lay_login, included in the page). A tap while
 * signed out signs in with QQ and trades the QQ identity for the app account at the server
 * (users/signin, which makes the account on first sign-in). The account (id and token) is stored,
 * the account's settings string goes to the callback (empty when the server has none), and the
 * page is refreshed. onResume shows who is signed in.
 */
package com.velsadex.slib.login;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SLogin {
    private static final String TAG = "SLogin";
    private static final boolean DEBUG = false;

    public interface AccCb {
        void onAccChanged(String accParams);
    }

    /**
     * Reply of users/signin: the account and its stored settings (a JSON string, may be empty).
     */
    static class ApiSignIn extends SHttpApi.Resp {
        _signIn body;

        static class _signIn {
            SUserAcc usr;
            String params;
        }
    }

    public static void init(SPageFragmentBase page, SQqSdk qq, AccCb cb) {
        View body = page.findViewById(R.id.slib_login_lay_body);
        body.setOnClickListener(v -> {
            SActivityBase activity = (SActivityBase) page.getActivity();
            if (activity == null || SUserAcc.getId() > 0) return;
            qq.signIn(activity, (openId, accessToken) -> {
                if (openId == null) {
                    Toast.makeText(activity, R.string.slib_login_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                signIn(activity, page, openId, accessToken, cb);
            });
        });
        onResume(page);
    }

    private static void signIn(SActivityBase activity, SPageFragmentBase page, String openId, String accessToken, AccCb cb) {
        Map<String, String> data = new HashMap<>();
        data.put("type", SQqSdk.TYPE);
        data.put("siid", openId);
        data.put("sitoken", accessToken);
        data.put("gid", SAppInfo.getGroupId(activity));
        data.put("pkg", activity.getApplicationInfo().packageName);
        new SHttpApi(SAppInfo.getApiUrlPrefix(activity)).post("users/signin", data, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiSignIn.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                ApiSignIn res = (ApiSignIn) resp;
                if (res == null || res.body == null || res.body.usr == null || res.body.usr.isEmpty()) {
                    onError(SHttpApi.ERR_REPLY, "no account");
                    return;
                }
                res.body.usr.save();
                if (cb != null) cb.onAccChanged(res.body.params);
                if (page.getView() != null) page.update();
            }

            @Override
            public void onError(int code, String msg) {
                log("signIn error " + code + " " + msg);
                Toast.makeText(activity, R.string.slib_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void onResume(SPageFragmentBase page) {
        TextView tvName = page.findViewById(R.id.slib_login_tv_name);
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (acc.isEmpty()) {
            tvName.setText(R.string.slib_login_sign_in_qq);
        } else {
            String uname = acc.getUname();
            tvName.setText(uname.isEmpty() ? page.getString(R.string.slib_login_user).replace("X", "" + acc.id) : uname);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
