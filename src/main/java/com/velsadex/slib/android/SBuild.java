/*
 * Android version checks: each isX() tells whether the device runs API level X or later.
 */
package com.velsadex.slib.android;

import android.os.Build;

public class SBuild {
    public static int num() { return Build.VERSION.SDK_INT; }

    public static boolean isLollipop() { return num() >= 21; }

    public static boolean isMarshmallow() { return num() >= 23; }

    public static boolean isNougat() { return num() >= 24; }

    public static boolean isOreo() { return num() >= 26; }

    public static boolean isPie() { return num() >= 28; }

    public static boolean isQ() { return num() >= 29; }

    public static boolean isS() { return num() >= 31; }

    public static boolean isTiramisu() { return num() >= 33; }

    public static boolean isUpsideDownCake() { return num() >= 34; }
}
