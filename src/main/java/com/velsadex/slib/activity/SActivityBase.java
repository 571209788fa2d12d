/*
 * Base of every screen. It dispatches startActivityForResult results to an SResultCallback, covers
 * the screen and runs the password check when the app starts or comes back from the background
 * (skipped for SIgnoreResumeCheck screens and for pop-outs flagged by treatNextPopOutAsInternal),
 * drives the ad controller (when sAdControllerClass is set) and the pay controller through the
 * lifecycle, applies the stored font size to registered views, refreshes the storage permission
 * when needCheckStoragePermission is set, and swallows the back key while disableBackKey is set.
 * The flags subclasses set (passwordProtectLayResId, fullscreen, ...) are read after their onCreate
 * body has run.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SHttpApi;

public class SActivityBase extends AppCompatActivity {
    private static final String TAG = "SActivityBase";

    public static boolean sInDarkMode = false;
    public static SMainCb sMainCb = null;
    public static boolean sLightTheme = false;
    /**
     * Non-null turns on the ad controller's lifecycle hooks.
     */
    public static Class<?> sAdControllerClass = null;
    /**
     * Shared: a screen sets it while shown and clears it when destroyed.
     */
    public static boolean disableBackKey = false;

    /**
     * Started (visible) screens of the app; reaching 0 on a stop that was not an internal pop-out
     * means the app went to the background. True at first so the first screen checks too.
     */
    private static int sStartedCount = 0;
    static boolean sCameFromBackground = true;
    private static boolean sPopOutInternal = false;

    private static final int REQUEST_CODE_BASE = 100;
    private int mNextRequestCode = REQUEST_CODE_BASE;
    private final SparseArray<SResultCallback> mResultCallbacks = new SparseArray<>();

    public int passwordProtectLayResId = 0;
    public boolean needCheckStoragePermission = false;
    public boolean fullscreen = false;
    public int adNotifyBarResId = 0;
    public boolean isMainActivity = false;
    public SHttpApi httpApi;
    public SRedDotManager rdm;

    private boolean mResumeFinished = false;
    private boolean mCheckingPassword = false;

    public static void startActivityForResult(SActivityBase caller, Intent intent) {
        if (caller == null || intent == null) {
            return;
        }
        caller.startActivityForResult(intent, null);
    }

    /**
     * Starts the activity with a request code of its own; cb (may be null) gets (resultCode, data)
     * once. The launch counts as internal, so its return does not trigger the background check.
     */
    public void startActivityForResult(Intent intent, SResultCallback cb) {
        int requestCode = mNextRequestCode++;
        if (cb != null) {
            mResultCallbacks.put(requestCode, cb);
        }
        treatNextPopOutAsInternal();
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SResultCallback cb = mResultCallbacks.get(requestCode);
        if (cb != null) {
            mResultCallbacks.remove(requestCode);
            cb.onResult(resultCode, data);
        }
    }

    /**
     * The next time the app's screens all stop (a permission dialog, another app) is not taken as
     * leaving the app.
     */
    public void treatNextPopOutAsInternal() {
        sPopOutInternal = true;
    }

    public void onAccParamsUpd(String params) {
        onAccParamsUpdated(params);
    }

    protected void onAccParamsUpdated(String accParams) {
    }

    public int adNotifyBarResId() {
        return adNotifyBarResId;
    }

    public boolean isMainActivity() {
        return isMainActivity;
    }

    /**
     * True when this resume was diverted (password check or finishing), so no ad goes on top.
     */
    public boolean resumeFinished() {
        return mResumeFinished;
    }

    public boolean hasStoragePermission() {
        return SAppInfo.hasStoragePermission();
    }

    protected void addResizableFontItem(int viewId, int small, int normal, int large) {
        SResizableFontManager.getInstance().addItem(viewId, small, (small + normal) / 2, normal,
                (normal + large) / 2, large);
        SResizableFontManager.getInstance().update(this, SFont.getLevel());
    }

    /**
     * Draws behind transparent system bars and sizes the two placeholder views (0 = none) to the
     * status and navigation bar insets.
     */
    protected void setupSystemBars(Activity a, int statusBarViewId, int navBarViewId) {
        Window window = a.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(sLightTheme && !sInDarkMode);
        View root = a.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            setHeight(a.findViewById(statusBarViewId), insets.getInsets(WindowInsetsCompat.Type.statusBars()).top);
            setHeight(a.findViewById(navBarViewId), insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private static void setHeight(View v, int height) {
        if (v == null) {
            return;
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            v.setLayoutParams(lp);
        }
    }

    protected void overrideOpenTransition(int enterAnim, int exitAnim) {
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim);
        } else {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    protected void overrideCloseTransition(int enterAnim, int exitAnim) {
        if (!isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim);
        } else {
            overridePendingTransition(enterAnim, exitAnim);
        }
    }

    private boolean adsOn() {
        return sAdControllerClass != null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInDarkMode = !sLightTheme && (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        httpApi = new SHttpApi(SAppInfo.getApiUrlPrefix(this));
        rdm = new SRedDotManager(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            c.hide(WindowInsetsCompat.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStartedCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from any pop-out (a dialog only pauses; a stop was handled in onStop).
        sPopOutInternal = false;
        mResumeFinished = isFinishing() || checkPassword();
        if (needCheckStoragePermission && !mResumeFinished) {
            SAppInfo.updateStoragePermission(this);
        }
        SResizableFontManager.getInstance().update(this, SFont.getLevel());
        rdm.onResume();
        if (adsOn()) {
            SAdController.getInstance().beforeResume(this);
            SAdController.getInstance().onResume(this);
        }
        SPayController.getInstance().onResume(this);
    }

    /**
     * Covers the screen and starts the password check when the app has just started or returned
     * from the background with protection on; returns true when it did.
     */
    private boolean checkPassword() {
        if (this instanceof SIgnoreResumeCheck || mCheckingPassword) {
            return mCheckingPassword;
        }
        if (!sCameFromBackground) {
            return false;
        }
        sCameFromBackground = false;
        if (!SConfigsBase.needPasswordProtection() || SConfigsBase.getPassword().isEmpty()) {
            return false;
        }
        mCheckingPassword = true;
        final View cover = (passwordProtectLayResId == 0) ? null : findViewById(passwordProtectLayResId);
        if (cover != null) {
            cover.setVisibility(View.VISIBLE);
        }
        SPasswordActivity.startCheckPassword(this, (res, data) -> {
            mCheckingPassword = false;
            if (res == RESULT_OK) {
                if (cover != null) {
                    cover.setVisibility(View.GONE);
                }
            } else {
                // Leaving the password screen without the password leaves the app.
                sCameFromBackground = true;
                finishAffinity();
            }
        });
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adsOn()) {
            SAdController.getInstance().onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStartedCount--;
        if (sStartedCount <= 0) {
            sStartedCount = 0;
            if (sPopOutInternal) {
                sPopOutInternal = false;
            } else {
                sCameFromBackground = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (adsOn()) {
            SAdController.getInstance().onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && disableBackKey) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (disableBackKey) {
            return;
        }
        if (adsOn() && SAdController.getInstance().onBackPressed(this)) {
            return;
        }
        super.onBackPressed();
    }
}
