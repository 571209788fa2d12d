/*
 * The signed-in account. A new SUserAcc is empty; load() reads the stored account and save()
 * stores this one as JSON in the settings file, so saving an empty account logs out. The
 * account's assets JSON (from the server's check-in) is stored apart and decides isVip/isTempVip.
 */
package com.velsadex.slib.info;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.velsadex.slib.utils.SDateTime;

public class SUserAcc {
    private static final String TAG = "SUserAcc";
    private static final String KEY_ACC = "USER_ACC_JSON";
    private static final String KEY_ASSETS = "USER_ACC_ASSETS_JSON";

    /**
     * The stored account id, kept so getId() does not parse JSON; -1 until first read.
     */
    private static long sId = -1;

    public long id = 0;
    public String token = "";
    /**
     * Sign-in service: "wx", "gg" or "" for none.
     */
    public String type = "";
    public String siid = "";
    public String sitoken = "";
    public String siname = "";
    public String siavatar = "";
    public int sigender = 0;
    public String email = "";
    public String uname = "";

    /**
     * Assets JSON: end times, in epoch seconds, of the paid and temporary memberships.
     */
    private static class Assets {
        int vip;
        int tvip;
    }

    public void load() {
        SUserAcc acc = null;
        try {
            acc = new Gson().fromJson(SConfigsBase.sSp.getString(KEY_ACC, ""), SUserAcc.class);
        } catch (Exception ignored) {
        }
        if (acc == null) acc = new SUserAcc();
        id = acc.id;
        token = acc.token;
        type = acc.type == null ? "" : acc.type;
        siid = acc.siid;
        sitoken = acc.sitoken;
        siname = acc.siname;
        siavatar = acc.siavatar;
        sigender = acc.sigender;
        email = acc.email;
        uname = acc.uname;
    }

    public void save() {
        if (type == null) type = "";
        SConfigsBase.sSp.edit().putString(KEY_ACC, new Gson().toJson(this)).apply();
        sId = id;
    }

    public void clear() {
        id = 0;
        token = "";
        type = "";
        siid = "";
        sitoken = "";
        siname = "";
        siavatar = "";
        sigender = 0;
        email = "";
        uname = "";
    }

    public boolean isEmpty() {
        return id <= 0 || token == null || token.isEmpty();
    }

    private static Assets getAssets() {
        try {
            Assets assets = new Gson().fromJson(SConfigsBase.sSp.getString(KEY_ASSETS, ""), Assets.class);
            if (assets != null) return assets;
        } catch (Exception ignored) {
        }
        return new Assets();
    }

    /**
     * Membership counts only for a signed-in account whose paid time has not run out.
     */
    public boolean isVip() {
        return !isEmpty() && getAssets().vip > SDateTime.getEpochTime();
    }

    public boolean isTempVip() {
        return !isEmpty() && getAssets().tvip > SDateTime.getEpochTime();
    }

    public String getUname() {
        return uname == null ? "" : uname;
    }

    public void showAvatarImage(ImageView iv) {
        if (siavatar == null || siavatar.isEmpty()) return;
        Glide.with(iv).load(siavatar).into(iv);
    }

    public static long getId() {
        if (sId < 0) {
            SUserAcc acc = new SUserAcc();
            acc.load();
            sId = acc.id;
        }
        return sId;
    }

    public static void setUserAccAssetsJson(String json) {
        SConfigsBase.sSp.edit().putString(KEY_ASSETS, json == null ? "" : json).apply();
    }
}
