/*
 * Shows a splash screen while an opening ad is fetched and shown, then closes itself. A runnable
 * ticks every TIME_TICK ms from onResume. It starts an ad fetch once the ad controller has
 * initialised, and shows the ad as soon as one is available. If none arrives before the countdown
 * runs out, it closes. Closing may first run a password check, and a flag makes it happen only
 * once. Pausing stops the ticks and resets the countdown, so a later resume starts the full wait
 * again.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SSplashActivity extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SSplashActivity";
    private static final boolean DEBUG = false;
    private static final int TIME_TICK = 50; //ms
    /**
     * Read when an instance is created; the default of 40 ticks at 50 ms allows about 2 seconds
     * before giving up on an ad.
     */
    private static int maxCountDownTime = 40; //x * TIME_TICK = max show time

    public static void start(SActivityBase activity, SResultCallback cb) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SSplashActivity.class), cb);
        }
    }

    /**
     * Remaining ticks to wait for an ad; one is taken off per tick.
     */
    private int mCountdownTime = maxCountDownTime;
    private int mDisableTime = MAX_DISABLE_TIME;
    /**
     * Ticks left once the countdown has ended; it stays 0 unless an ad was available, so with no
     * ad the screen closes on the first tick after the countdown.
     */
    private int mCloseTime;

    private FrameLayout mAdContainer;

    private SHandler mHandler;
    /**
     * Set by the init callback or by a tick, so the open-ad fetch is started at most once per pass
     * through onCreate.
     */
    private boolean mFetchStarted = false;
    private boolean mClosed = false;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCountdownTime > 0) {
                --mCountdownTime;
                if (mDisableTime > 0) {
                    --mDisableTime;
                }
                if (!mFetchStarted && SAdController.getInstance().initSuccess()) {
                    mFetchStarted = true;
                    SAdController.getInstance().fetchOpenAd(SSplashActivity.this);
                }
                // An available ad ends the ticking: it is shown, and close runs when it finishes,
                // if ads permissions were asked before; otherwise the screen closes right away.
                if (SAdController.getInstance().openAdAvailable()) {
                    mCloseTime = CLOSE_COUNTDOWN_TIME;
                    if (SConfigsBase.isAdsPermissionsAsked()) {
                        SAdController.getInstance().showOpenAd(SSplashActivity.this, mAdContainer, () -> close());
                    } else {
                        close();
                    }
                    return;
                }
            } else {
                --mCloseTime;
                if (mCloseTime <= 0) {
                    close();
                    return;
                }
            }
            // Reposts itself only while waiting; every branch that closes returns first.
            mHandler.postDelayed(mRunnable, TIME_TICK);
        }
    };

    // the argument is in seconds, converted to ticks
    public static void setMaxCountDownTime(int seconds) {
        // Example: 3 seconds gives 3 * 1000 / 50 = 60 ticks. This affects instances created
        // afterwards and the reset in onPause.
        maxCountDownTime = seconds * 1000 / TIME_TICK;
    }

    private static final int MAX_COUNTDOWN_TIME = 40;
    private static final int CLOSE_COUNTDOWN_TIME = 6;
    private static final int MAX_DISABLE_TIME = 10;

    private void begin() {
        SConfigsBase.setLastShowSplashTime(SDateTime.getEpochTime());
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        // The first tick runs after 10 ms; later ticks run every TIME_TICK.
        mHandler.postDelayed(mRunnable, 10);
    }

    /**
     * Both the ad-finished callback and the timer can call this, so the flag stops a second finish
     * or password prompt.
     */
    public void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;

        // The password check appears only when protection is on and a password is set, and the
        // screen finishes after it returns.
        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this, (res, data) -> finish());
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullscreen = true;
        disableBackKey = true;
        mFetchStarted = false;

        // If init succeeds here, the fetch starts at once and the tick loop does not start
        // another.
        SAdController.getInstance().init(this, success -> {
            if (success) {
                mFetchStarted = true;
                SAdController.getInstance().fetchOpenAd(SSplashActivity.this);
            }
        });

        setContentView(R.layout.slib_activity_splash);
        mAdContainer = findViewById(R.id.slib_spa_lay_ad_container);

        View body = findViewById(R.id.slib_spa_lay_body);
        // Catches taps on the body so that they have no effect while the splash is shown.
        body.setOnClickListener(l -> { //do nothing
        });

        ImageView slogan = findViewById(R.id.slib_spa_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // Picks a slogan image by language code, and falls back to the default image for any other
        // code.
        switch (lang) {
            case "zh-cn":
                slogan.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                slogan.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            case "es-es":
                slogan.setImageResource(R.drawable.img_ad_slogan_es);
                break;
            case "de-de":
                slogan.setImageResource(R.drawable.img_ad_slogan_de);
                break;
            case "fr-fr":
                slogan.setImageResource(R.drawable.img_ad_slogan_fr);
                break;
            case "it-it":
                slogan.setImageResource(R.drawable.img_ad_slogan_it);
                break;
            case "ko-kr":
                slogan.setImageResource(R.drawable.img_ad_slogan_ko);
                break;
            case "ru-ru":
                slogan.setImageResource(R.drawable.img_ad_slogan_ru);
                break;
            case "pt-br":
            case "pt-pt":
                slogan.setImageResource(R.drawable.img_ad_slogan_pt);
                break;
            case "nl-nl":
                slogan.setImageResource(R.drawable.img_ad_slogan_nl);
                break;
            case "ms-my":
                slogan.setImageResource(R.drawable.img_ad_slogan_ms);
                break;
            case "ja-jp":
                slogan.setImageResource(R.drawable.img_ad_slogan_ja);
                break;
            case "in-id":
                slogan.setImageResource(R.drawable.img_ad_slogan_id);
                break;
            case "ar":
                slogan.setImageResource(R.drawable.img_ad_slogan_ar);
                break;
            case "tl-ph":
                slogan.setImageResource(R.drawable.img_ad_slogan_tl);
                break;
            case "th-th":
                slogan.setImageResource(R.drawable.img_ad_slogan_th);
                break;
            default:
                slogan.setImageResource(R.drawable.img_ad_slogan);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad in the container before the activity is torn down.
        SAdController.getInstance().openAdOnRelease(mAdContainer);

        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        disableBackKey = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        // The handler is dropped and the counters reset, so begin on resume makes a new handler
        // and waits the full time again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = maxCountDownTime;
            mDisableTime = MAX_DISABLE_TIME;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        begin();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private static void log(String text) {
    }
}
