/*
 * Keeps at most one full-screen video ad loaded and shows it on demand. fetchAd starts a load only
 * when the SDK is ready, no load is pending and no ad is held; the SDK then calls back into this
 * object, storing the ad on load or cache and clearing it on error. showAd makes this object the
 * interaction listener, and closing the ad releases it so the next fetchAd can load a new one. All
 * state lives in the single instance from getInstance.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SInterstitialAd implements TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    private static final String TAG = "SInterstitialAd";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SInterstitialAd sInstance = null;

    private static final String AD_UNIT_ID = "com.velsadex.ad.csj.interstitial";

    public interface EventHandler {
        void onShowAdComplete();
        void onLoadFail();
        void onNotReadyToShow();
    }

    /**
     * Window, in the units of SDateTime.getEpochTime, after which a pending load counts as stale.
     */
    private static final int MAX_FETCHING_TIME = 30;

    private EventHandler mEventHandler;
    private TTFullScreenVideoAd mInterstitialAd = null;
    /**
     * Start time of the pending load; 0 means no load is pending.
     */
    private int mFetchEpoch = 0;

    public static SInterstitialAd getInstance() {
        if (sInstance == null) {
            sInstance = new SInterstitialAd();
        }
        return sInstance;
    }

    public static String unitId(Context context) {
        return SAdSdk.getUnitId(context, AD_UNIT_ID);
    }

    private SInterstitialAd() { }

    public void fetchAd(AppCompatActivity context) {
        if (!TTAdSdk.isSdkReady()) {
            return;
        }

        if (isFetching()) {
            log("Fetching...");
            return;
        }
        if (isAdAvailable()) return;

        log("to fetch ad");
        // Set before the load starts, so repeated fetchAd calls are rejected by isFetching.
        mFetchEpoch = SDateTime.getEpochTime();
        String unitId = unitId(context);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(unitId)
                .setOrientation(TTAdConstant.VERTICAL)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true)
                        .setVolume(0.7f)
                        .setBidNotify(true)
                        .build())
                .build();

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        adNative.loadFullScreenVideoAd(adSlot, this);
    }

    /**
     * For example, a fetch started at 1000 counts as pending at 1020 but not at 1030, so a load
     * that never answers is retried; a clock now earlier than the start also counts as not
     * pending.
     */
    public boolean isFetching() {
        int curTime = SDateTime.getEpochTime();
        if (mFetchEpoch > 0 && curTime >= mFetchEpoch) {
            if (curTime < mFetchEpoch + MAX_FETCHING_TIME) {
                return true;
            }
        }
        return false;
    }

    public boolean isAdAvailable() {
        return mInterstitialAd != null;
    }

    public void release() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd.getMediationManager() != null)
                mInterstitialAd.getMediationManager().destroy();
        }
        mInterstitialAd = null;
        mFetchEpoch = 0;
    }

    public void setEventHandler(EventHandler lis) {
        mEventHandler = lis;
    }

    /**
     * Records the show time and flags the activity before the ad covers it; with no ad loaded the
     * handler hears onNotReadyToShow.
     */
    public void showAd(SActivityBase context) {
        if (!TTAdSdk.isSdkReady()) {
            return;
        }

        if (mInterstitialAd != null) {
            log("Will show ad.");
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            context.treatNextPopOutAsInternal();
            mInterstitialAd.setFullScreenVideoAdInteractionListener(this);
            mInterstitialAd.showFullScreenVideoAd(context);
        } else {
            log("Can not show ad.");
            if (mEventHandler != null) mEventHandler.onNotReadyToShow();
        }
    }

    @Override
    public void onError(int code, String message) {
        log("loadAd failed with error: " + code + " " + message);
        if (mEventHandler != null) mEventHandler.onLoadFail();
        // Clearing the epoch lets the next fetchAd retry at once instead of waiting out the
        // window.
        mInterstitialAd = null;
        mFetchEpoch = 0;
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        log("onFullScreenVideoAdLoad");
        mInterstitialAd = ad;
        mFetchEpoch = 0;
    }

    @Override
    @Deprecated
    public void onFullScreenVideoCached() {
    }

    /**
     * Either load callback stores the ad and ends the pending state.
     */
    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
        log("OK. InterstitialAd loaded.");
        mInterstitialAd = ad;
        mFetchEpoch = 0;
    }


    @Override
    public void onAdShow() {
        log("onAdShow");
    }

    @Override
    public void onAdVideoBarClick() {
        log("onAdVideoBarClick");
    }

    @Override
    public void onAdClose() {
        log("onAdClose");
        // Released before the handler runs, so a fetchAd called from onShowAdComplete sees no ad
        // and starts a new load.
        release();
        if (mEventHandler != null) mEventHandler.onShowAdComplete();
    }

    @Override
    public void onVideoComplete() {
        log("onVideoComplete");
    }

    @Override
    public void onSkippedVideo() {
        log("onSkippedVideo");
    }
}
