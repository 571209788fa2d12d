/*
 * The library's settings: one SharedPreferences file held in the static sSp, which load() opens
 * with the application context before anything reads it. Each setting is a static getter/setter
 * pair over a KEY name; the app's Configs extends this class and keeps its own keys in the same file.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.utils.SDateTime;

public class SConfigsBase {
    private static final String TAG = "SConfigsBase";
    /**
     * Name of the one preferences file; SUserAcc and SPmtInfo also write their own keys into it
     * through sSp, so all of these values live side by side.
     */
    private static final String PREFS_NAME = "configs";

    /**
     * Null until load() runs, so every getter and setter here, and SUserAcc and SPmtInfo, throw
     * NullPointerException if called before load(); protected so the app's subclass can store its
     * own keys through it.
     */
    protected static SharedPreferences sSp;

    /**
     * Each value is stored under its constant's name (key.toString()), not its ordinal, so
     * reordering constants is harmless but renaming one makes its stored value unreachable and the
     * getter falls back to its default.
     */
    private enum KEY {
        FIRST_USE_TIME,
        FONT_SIZE,
        NOTIFICATION_ON,
        SYNCHRONIZATION,
        COPY_PICS,
        PARAMS_LAST_SYNC_TIMESTAMP,
        PARAMS_LAST_SYNC_VERSION,
        ALREADY_SCORED,
        LAST_QUERY_STAT_TIME,
        ACCOUNT_CKIN_TIMESTAMP,
        STAT_CKIN_TIMESTAMP,
        SERVER_FLAGS,
        SERVER_PRIVACY_TIMESTAMP,
        OPEN_AD_INTERVAL,
        POP_AD_INTERVAL,
        ACT_AD_INTERVAL,
        STORE_VER_NO,
        STORE_VER_TIME,
        OPEN_AD_SHOW_TIMESTAMP,
        POP_AD_SHOW_TIMESTAMP,
        ACT_AD_SHOW_TIMESTAMP,
        MEM_DLG_SHOW_TIMESTAMP,
        ADS_PERMISSIONS_ASKED,
        RECOMMENDED_ADS_ON,
        LAST_SHOW_AD_TIME,
        LAST_SHOW_SPLASH_TIME,
        PASSWORD_PROTECTION,
        PASSWORD,
        PAYING_ITEM_ID,
        DEVICE_ID,
        GUIDE_STEP_ID,
        FAQ_CHECK_TIMESTAMP,
        AUTH_WORK_CHECK_TIMESTAMP,
        IN_TODAY_MODE,
        TODAY_MY_BG_URI,
        TODAY_MY_BG_CLIP,
        LAST_WIDGET_ENTER_RANDOM,
        WIDGET_ITEM_PAIR_LIST_JSON,
        LOCATION_PERMISSION_ASKED,
        STORAGE_PERMISSION_ASKED,
        SHOW_NOTIFICATION_PERMISSION_QUESTION
    }

    /**
     * Opens the settings once; later calls keep the open file. Also stamps the first-use time
     * that getUsedDays counts from.
     */
    public static void load(Context context) {
        // Makes repeated calls cheap and keeps the first file; the application context is taken so
        // the static field does not hold on to an activity.
        if (sSp != null) return;
        sSp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored 0, or no value at all, means the first-use time was never stamped; once set it
        // is not overwritten, so reinstalling clears it but later launches keep it.
        if (getInt(KEY.FIRST_USE_TIME, 0) == 0) {
            putInt(KEY.FIRST_USE_TIME, SDateTime.getEpochTime());
        }
    }

    private static int getInt(KEY key, int def) {
        // Returns def when the key is missing; SharedPreferences throws ClassCastException if the
        // same name was stored with another type.
        return sSp.getInt(key.toString(), def);
    }

    private static void putInt(KEY key, int value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after a put already sees the new value.
        sSp.edit().putInt(key.toString(), value).apply();
    }

    private static boolean getBool(KEY key, boolean def) {
        return sSp.getBoolean(key.toString(), def);
    }

    private static void putBool(KEY key, boolean value) {
        sSp.edit().putBoolean(key.toString(), value).apply();
    }

    /**
     * Never null: a missing or null value reads as "".
     */
    private static String getStr(KEY key) {
        // The "" default covers a missing key; the null check still guards a null string stored by
        // another writer to this file.
        String s = sSp.getString(key.toString(), "");
        return s == null ? "" : s;
    }

    private static void putStr(KEY key, String value) {
        // Null is stored as "", so what getStr reads back matches what was put.
        sSp.edit().putString(key.toString(), value == null ? "" : value).apply();
    }

    /**
     * 1 is the size used until a setter has stored one.
     */
    public static int getFontSize() { return getInt(KEY.FONT_SIZE, 1); }

    public static void setFontSize(int size) { putInt(KEY.FONT_SIZE, size); }

    public static boolean isNotificationOn() { return getBool(KEY.NOTIFICATION_ON, false); }

    public static void setNotificationOn(boolean on) { putBool(KEY.NOTIFICATION_ON, on); }

    public static int getSynchronization() { return getInt(KEY.SYNCHRONIZATION, 0); }

    public static void setSynchronization(int value) { putInt(KEY.SYNCHRONIZATION, value); }

    public static boolean needCopyPics() { return getBool(KEY.COPY_PICS, false); }

    public static void setCopyPics(boolean copy) { putBool(KEY.COPY_PICS, copy); }

    public static int getParamsLastSyncTimestamp() { return getInt(KEY.PARAMS_LAST_SYNC_TIMESTAMP, 0); }

    public static void setParamsLastSyncTimestamp(int ts) { putInt(KEY.PARAMS_LAST_SYNC_TIMESTAMP, ts); }

    public static String getParamsLastSyncVersion() { return getStr(KEY.PARAMS_LAST_SYNC_VERSION); }

    public static void setParamsLastSyncVersion(String ver) { putStr(KEY.PARAMS_LAST_SYNC_VERSION, ver); }

    public static void setAlreadyScored(boolean scored) { putBool(KEY.ALREADY_SCORED, scored); }

    public static int getLastQueryStatTime() { return getInt(KEY.LAST_QUERY_STAT_TIME, 0); }

    public static void setLastQueryStatTime(int time) { putInt(KEY.LAST_QUERY_STAT_TIME, time); }

    public static int getAccountCkinTimestamp() { return getInt(KEY.ACCOUNT_CKIN_TIMESTAMP, 0); }

    public static void setAccountCkinTimestamp(int ts) { putInt(KEY.ACCOUNT_CKIN_TIMESTAMP, ts); }

    public static int getStatCkinTimestamp() { return getInt(KEY.STAT_CKIN_TIMESTAMP, 0); }

    public static void setStatCkinTimestamp(int ts) { putInt(KEY.STAT_CKIN_TIMESTAMP, ts); }

    public static String getServerFlags() { return getStr(KEY.SERVER_FLAGS); }

    public static void setServerFlags(String flags) { putStr(KEY.SERVER_FLAGS, flags); }

    public static void setServerPrivacyTimestamp(int ts) { putInt(KEY.SERVER_PRIVACY_TIMESTAMP, ts); }

    public static void setOpenAdInterval(int sec) { putInt(KEY.OPEN_AD_INTERVAL, sec); }

    public static void setPopAdInterval(int sec) { putInt(KEY.POP_AD_INTERVAL, sec); }

    public static void setActAdInterval(int sec) { putInt(KEY.ACT_AD_INTERVAL, sec); }

    public static void setStoreVerNo(int no) { putInt(KEY.STORE_VER_NO, no); }

    public static void setStoreVerTime(int time) { putInt(KEY.STORE_VER_TIME, time); }

    public static void setOpenAdShowTimestamp(int ts) { putInt(KEY.OPEN_AD_SHOW_TIMESTAMP, ts); }

    public static void setPopAdShowTimestamp(int ts) { putInt(KEY.POP_AD_SHOW_TIMESTAMP, ts); }

    public static void setActAdShowTimestamp(int ts) { putInt(KEY.ACT_AD_SHOW_TIMESTAMP, ts); }

    public static int getMemDlgShowTimestamp() { return getInt(KEY.MEM_DLG_SHOW_TIMESTAMP, 0); }

    public static void setMemDlgShowTimestamp(int ts) { putInt(KEY.MEM_DLG_SHOW_TIMESTAMP, ts); }

    /**
     * Whole days since the first load(), counting the first day as 1.
     */
    public static int getUsedDays() {
        int first = getInt(KEY.FIRST_USE_TIME, 0);
        // A zero stamp happens only if the key was removed or load() never stamped it; returning 0
        // then keeps a bogus count from the current epoch time.
        if (first <= 0) return 0;
        // Integer division truncates: with first = 1000 and now = 1000 + 2 * 86400 + 5, this gives
        // 2 + 1 = 3; any time within the first 86400 seconds gives 1. If the clock moved back by
        // less than a day the result is still 1, since Java rounds toward zero.
        return (SDateTime.getEpochTime() - first) / 86400 + 1;
    }

    public static boolean isAdsPermissionsAsked() { return getBool(KEY.ADS_PERMISSIONS_ASKED, false); }

    public static void setAdsPermissionsAsked(boolean asked) { putBool(KEY.ADS_PERMISSIONS_ASKED, asked); }

    /**
     * Unlike the other flags this one defaults to true, so the feature counts as on until
     * something stores false under the key.
     */
    public static boolean isRecommendedAdsOn() { return getBool(KEY.RECOMMENDED_ADS_ON, true); }

    public static void setLastShowAdTime(int time) { putInt(KEY.LAST_SHOW_AD_TIME, time); }

    public static int getLastShowSplashTime() { return getInt(KEY.LAST_SHOW_SPLASH_TIME, 0); }

    public static void setLastShowSplashTime(int time) { putInt(KEY.LAST_SHOW_SPLASH_TIME, time); }

    public static boolean needPasswordProtection() { return getBool(KEY.PASSWORD_PROTECTION, false); }

    public static void setPasswordProtection(boolean on) { putBool(KEY.PASSWORD_PROTECTION, on); }

    public static String getPassword() { return getStr(KEY.PASSWORD); }

    public static void setPassword(String password) { putStr(KEY.PASSWORD, password); }

    public static int getPayingItemId() { return getInt(KEY.PAYING_ITEM_ID, 0); }

    public static void setPayingItemId(int id) { putInt(KEY.PAYING_ITEM_ID, id); }

    public static int getDeviceId() { return getInt(KEY.DEVICE_ID, 0); }

    public static void setDeviceId(int id) { putInt(KEY.DEVICE_ID, id); }

    public static int getGuideStepId() { return getInt(KEY.GUIDE_STEP_ID, 0); }

    public static void setGuideStepId(int id) { putInt(KEY.GUIDE_STEP_ID, id); }

    public static int getFaqCheckTimestamp() { return getInt(KEY.FAQ_CHECK_TIMESTAMP, 0); }

    public static void setFaqCheckTimestamp(int ts) { putInt(KEY.FAQ_CHECK_TIMESTAMP, ts); }

    public static int getAuthWorkCheckTimestamp() { return getInt(KEY.AUTH_WORK_CHECK_TIMESTAMP, 0); }

    public static void setAuthWorkCheckTimestamp(int ts) { putInt(KEY.AUTH_WORK_CHECK_TIMESTAMP, ts); }

    public static boolean isInTodayMode() { return getBool(KEY.IN_TODAY_MODE, false); }

    public static void setInTodayMode(boolean on) { putBool(KEY.IN_TODAY_MODE, on); }

    public static String getTodayMyBgUri() { return getStr(KEY.TODAY_MY_BG_URI); }

    public static String getTodayMyBgClip() { return getStr(KEY.TODAY_MY_BG_CLIP); }

    public static String getLastWidgetEnterRandom() { return getStr(KEY.LAST_WIDGET_ENTER_RANDOM); }

    public static void setLastWidgetEnterRandom(String rnd) { putStr(KEY.LAST_WIDGET_ENTER_RANDOM, rnd); }

    public static String getWidgetItemPairListJson() { return getStr(KEY.WIDGET_ITEM_PAIR_LIST_JSON); }

    public static void setWidgetItemPairListJson(String json) { putStr(KEY.WIDGET_ITEM_PAIR_LIST_JSON, json); }

    public static boolean isLocationPermissionAsked() { return getBool(KEY.LOCATION_PERMISSION_ASKED, false); }

    /**
     * One-way: only true is ever stored here, so once asked the question stays recorded as asked.
     */
    public static void setLocationPermissionAsked() { putBool(KEY.LOCATION_PERMISSION_ASKED, true); }

    public static boolean isStoragePermissionAsked() { return getBool(KEY.STORAGE_PERMISSION_ASKED, false); }

    /**
     * Like setLocationPermissionAsked, it can only record true.
     */
    public static void setStoragePermissionAsked() { putBool(KEY.STORAGE_PERMISSION_ASKED, true); }

    public static boolean needShowNotificationPermissionQuestion() {
        // Defaults to true, so the question is shown until
        // setShowNotificationPermissionQuestion(false) is called.
        return getBool(KEY.SHOW_NOTIFICATION_PERMISSION_QUESTION, true);
    }

    public static void setShowNotificationPermissionQuestion(boolean show) {
        putBool(KEY.SHOW_NOTIFICATION_PERMISSION_QUESTION, show);
    }
}
