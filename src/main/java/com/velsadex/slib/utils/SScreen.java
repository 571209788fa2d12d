/*
 * Screen helpers: dp conversions from cached display metrics (load() takes them from a context,
 * otherwise the system's are used), layout direction, the status bar's light theme and keeping a
 * view above the soft keyboard.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Locale;

public class SScreen {
    private static final String TAG = "SScreen";

    private static DisplayMetrics sMetrics;

    public interface KeyboardListener {
        void onChanged(boolean shown);
    }

    public static void load(Context context) {
        sMetrics = context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics metrics() {
        return sMetrics != null ? sMetrics : Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    public static int dp2Px(float dp) {
        return Math.round(dpToPx(dp));
    }

    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Lifts view by the keyboard's height while the keyboard shows, and reports each change
     * between shown and hidden.
     */
    public static void putAboveKeyboard(Activity activity, View view, KeyboardListener listener) {
        if (view == null) return;
        View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean mShown = false;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getRootView().getHeight();
                int keyboard = height - visible.bottom;
                // Bars alone never cover this much of the screen.
                boolean shown = keyboard > height * 0.15;
                view.setTranslationY(shown ? -keyboard : 0);
                if (shown != mShown) {
                    mShown = shown;
                    if (listener != null) listener.onChanged(shown);
                }
            }
        });
    }
}
