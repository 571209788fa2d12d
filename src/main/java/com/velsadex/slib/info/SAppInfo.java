/*
 * Static helpers that read this app's manifest meta-data, package info, the device locale and the
 * device brand, and turn them into server URL prefixes, a contact address, a language code and a
 * one-letter platform code. Most getters go through getMetaData or getMetaNumber, which read the
 * application's meta-data bundle and fall back to an empty string or 0 on any failure, so callers
 * never see exceptions. The "CHANNEL" value picks the subdomain and the platform, and the
 * "slightfun.GROUP_ID" number picks one of three domain families. The only shared state is a
 * cached storage-permission flag, which updateStoragePermission must refresh before
 * hasStoragePermission can report it.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;

import java.util.Locale;

public class SAppInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAppInfo";

    /**
     * Cached result of the last updateStoragePermission call; it stays false until that method
     * runs with a non-null activity.
     */
    private static boolean sHasStoragePermission;

    /**
     * JVM system property: set to a URL ending in "/", e.g. http://127.0.0.1:8080/api/, it is the
     * API base instead (a local server).
     */
    public static final String SERVER_PROPERTY = "slib.server";

    /**
     * Builds the API base from the channel-chosen subdomain and the group id. Groups 2 and 3
     * switch domain families, and any other value keeps the first family, including the 0 returned
     * when the key is missing. The result always ends with "api/". A set SERVER_PROPERTY is
     * returned instead.
     */
    public static String getApiUrlPrefix(Context context) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) return server;
        String subdomain = getSubdomain(context);
        String res = "https://" + subdomain + ".primary-apps.example/api/";
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        switch (groupId) {
            case 2:
                res = "https://" + subdomain + ".second-apps.example/api/";
                break;
            case 3:
                res = "https://" + subdomain + ".third-apps.example/api/";
                break;
        }
        return res;
    }

    public static String getAppIcp(Context context) {
        return getMetaData(context, "slightfun.APPICP");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "slightfun.APP_SECRET");
    }

    /**
     * Maps Build.BRAND, ignoring case, to a short id for five listed brands; a null, empty or
     * unlisted brand yields "unknown". getPlatform relies on the "xm" and "vv" ids.
     */
    public static String getBrandId() {
        String brand = Build.BRAND;
        if (brand != null && !brand.isEmpty()) {
            if (brand.equalsIgnoreCase("HUAWEI")) {
                return "hw";
            }
            if (brand.equalsIgnoreCase("XIAOMI")) {
                return "xm";
            }
            if (brand.equalsIgnoreCase("VIVO")) {
                return "vv";
            }
            if (brand.equalsIgnoreCase("OPPO")) {
                return "op";
            }
            if (brand.equalsIgnoreCase("ONEPLUS")) {
                return "1+";
            }
        }
        return "unknown";
    }

    /**
     * Returns 0 when package info can't be read. From Pie on it reads the long version code and
     * narrows it to int; older releases read the int field.
     */
    public static int getBuildNumber(Activity activity) {
        PackageInfo pkgInfo = getPkgInfo(activity);
        if (pkgInfo == null) {
            return 0;
        }

        if (SBuild.isPie()) {
            return (int) pkgInfo.getLongVersionCode();
        } else {
            return pkgInfo.versionCode;
        }
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    public static String getEmail(Context context) {
        String email = "contact@primary-apps.example";
        int group = getMetaNumber(context, "slightfun.GROUP_ID");
        switch (group) {
            case 2:
                email = "contact@second-apps.example";
                break;
            case 3:
                email = "contact@third-apps.example";
                break;
        }
        return email;
    }

    /**
     * A missing or non-positive group id is treated as group 1 before formatting, so the formatter
     * is never given 0.
     */
    public static String getGroupId(Context context) {
        int group = getMetaNumber(context, "slightfun.GROUP_ID");
        if (group <= 0) {
            group = 1;
        }
        return LabelFormatter.format("", group);
    }

    /**
     * Maps the default locale to a lowercase language-region code and defaults to "en-us". The
     * first two characters choose the common cases; the remaining cases match the locale string
     * cut to five characters.
     */
    public static String getLang() {
        String lang = Locale.getDefault().toString();
        // Truncation lets long tags match short cases: "fil_PH" becomes "fil_P" and "zh_CN_#Hans"
        // becomes "zh_CN".
        if (lang.length() > 5) {
            lang = lang.substring(0, 5);
        }
        // A locale string this short can't hold a language code, for example an empty root locale.
        if (lang.length() < 2) {
            return "en-us";
        }

        String key = lang.substring(0, 2);
        log("lang " + lang);

        switch (key) {
            case "de":
                return "de-de";
            case "fr":
                return "fr-fr";
            case "es":
                return "es-es";
            case "ja":
                return "ja-jp";
            case "tl":
                return "tl-ph";
            case "pt":
                return "pt-pt";
            case "ru":
                return "ru-ru";
            case "ko":
                return "ko-kr";
            case "it":
                return "it-it";
            case "ms":
                return "ms-my";
            case "ar":
                return "ar";
            case "nl":
                return "nl-nl";
            case "th":
                return "th-th";
            case "in":
                return "in-id";
            // Example: "fil_PH" has key "fi", misses the outer switch, and matches "fil_P" here,
            // so it returns "tl-ph".
            default:
                switch(lang) {
                    case "fil_P":
                        return "tl-ph";
                    case "zh_CN":
                        return "zh-cn";
                    case "zh_TW": case "zh_HK":
                        return "zh-tw";
                }

                // This switch matches the untruncated locale string, so it covers the
                // script-tagged Chinese forms.
                switch(Locale.getDefault().toString()) {
                    case "zh_CN_#Hans":
                        return "zh-cn";
                    case "zh_TW_#Hant":
                    case "zh_HK_#Hant":
                        return "zh-tw";
                }
                break;
        }
        return "en-us";
    }

    /**
     * Reads a string from the application's manifest meta-data, using the flags-object overload on
     * Tiramisu and newer. A null context, a null or empty name, a missing key, a non-string value
     * or any exception all give an empty string, so callers can call equals without null checks.
     */
    public static String getMetaData(Context context, String name) {
        String data = "";
        if (context == null || name == null || name.isEmpty()) {
            return data;
        }
        try {
            ApplicationInfo info = null;
            if (SBuild.isTiramisu()) {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }

            // If the app declares no meta-data, the bundle is null; the exception this throws is
            // caught below and the empty default is returned.
            String metaData = info.metaData.getString(name);
            if (metaData != null) {
                data = metaData;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        return data;
    }

    /**
     * Integer counterpart of getMetaData with the same lookup; every failure returns 0, which the
     * group-based callers treat as the default group.
     */
    public static int getMetaNumber(Context context, String name) {
        int metaNumber = 0;
        if (context == null || name == null || name.isEmpty()) {
            return metaNumber;
        }
        try {
            ApplicationInfo info = null;
            if (SBuild.isTiramisu()) {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }

            // Bundle.getInt yields 0 when the key is absent or holds a non-integer value.
            metaNumber = info.metaData.getInt(name);
        } catch (Exception e) {
            log(e.getMessage());
        }
        return metaNumber;
    }

    /**
     * Returns the user-visible application label, or an empty string if the lookup fails.
     */
    public static String getName(Activity activity) {
        String name = "";
        try {
            final PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo;
            if (SBuild.isTiramisu()) {
                applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(0));
            } else {
                applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            }
            name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            log(e.getMessage());
        }
        return name;
    }

    public static String getPackageName(Activity activity) {
        PackageInfo pkgInfo = getPkgInfo(activity);
        if (pkgInfo != null) {
            return pkgInfo.packageName;
        }
        return "";
    }

    /**
     * Derives a one-letter code from the channel. "Huawei" gives H, "Play" gives P, "Global"
     * chooses by brand (M, V, or O for any other brand), and any other value, including an empty
     * channel, gives "*". Example: channel "Global" on a device with brand id "vv" returns "V".
     */
    public static String getPlatform(Context context) {
        String platform = "";
        String channel = getMetaData(context, "CHANNEL");
        switch (channel) {
            case "Huawei":
                platform = "H";
                break;
            case "Play":
                platform = "P";
                break;
            case "Global":
                String brandId = SAppInfo.getBrandId();
                if (brandId.equals("xm")) {
                    platform = "M";
                } else if (brandId.equals("vv")) {
                    platform = "V";
                } else {
                    platform = "O";
                }
                break;
            default:
                platform = "*";
                break;
        }
        return platform;
    }

    public static String getQcode(Context context) {
        return getMetaData(context, "qanalyse.QCODE");
    }

    /**
     * A code starting with "http" is already absolute and gets an empty prefix. Any other code,
     * including null, gets a prefix chosen the same way as in getApiUrlPrefix but without the api
     * path.
     */
    public static String getResUrl(Context context, String code) {
        if (code != null && code.indexOf("http") == 0) {
            return "";
        }
        String subdomain = getSubdomain(context);
        String res = "https://" + subdomain + ".primary-apps.example/";
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        switch (groupId) {
            case 2:
                res = "https://" + subdomain + ".second-apps.example/";
                break;
            case 3:
                res = "https://" + subdomain + ".third-apps.example/";
                break;
        }
        return res;
    }

    public static String getSpecialReq(Context context) {
        return getMetaData(context, "slightfun.SPECIAL_REQ");
    }

    public static String getVer(Activity activity) {
        PackageInfo pkgInfo = getPkgInfo(activity);
        if (pkgInfo != null) {
            return pkgInfo.versionName;
        }
        return "";
    }

    public static boolean hasStoragePermission() {
        return sHasStoragePermission;
    }

    /**
     * True unless the meta-data value is exactly "alias", so a missing key counts as the major
     * name.
     */
    public static boolean isMajorName(Context context) {
        return !getMetaData(context, "slightfun.NAME_MAJOR_OR_ALIAS").equals("alias");
    }

    /**
     * The "Play" channel is never disallowed; any other channel is disallowed only when the WXPAY
     * meta-data equals "no".
     */
    public static boolean paymentDisallowed(Context context) {
        if (getChannel(context).equals("Play")) {
            return false;
        } else {
            return (getMetaData(context, "slightfun.WXPAY").equals("no"));
        }
    }

    /**
     * Shared by both URL builders: "usc" for the Play channel and "www" for every other channel,
     * including an empty one.
     */
    private static String getSubdomain(Context context) {
        return getChannel(context).equals("Play") ? "usc" : "www";
    }

    /**
     * Returns null when the package name isn't found; callers turn that into 0 or an empty string.
     */
    private static PackageInfo getPkgInfo(Activity activity) {
        PackageInfo packageInfo = null;
        try {
            if (SBuild.isTiramisu()) {
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(),
                        PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return packageInfo;
    }

    /**
     * Must run, for example after a permission result, before hasStoragePermission can reflect the
     * current grant; a null activity leaves the cached value unchanged.
     */
    public static void updateStoragePermission(SActivityBase activity) {
        if (activity == null) {
            return;
        }

        sHasStoragePermission = SPermissions.hasStoragePermission(activity);
    }

    /**
     * Nothing is logged while DEBUG is false, so swallowed exceptions leave no trace.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
