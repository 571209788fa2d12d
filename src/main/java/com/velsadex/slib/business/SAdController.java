/*
 * Coordinates ad display across the activity lifecycle for one installed SAdSdkBase, as a
 * process-wide singleton whose boolean fields carry state between callbacks. Hosts call
 * beforeResume, onResume and onPause, and onResume picks one path in priority order: a routine
 * member dialog, a join-member prompt after an ad just shown, polling for an inter-open ad, or a
 * pop ad. Polling runs mChkInterOpenAdRunnable on an SHandler until the SDK reports an ad, then
 * shows it directly or through the host's SAdNotifyBar. setSdk must run first, since almost every
 * public entry returns early while mAdSdk is null.
 */
package com.velsadex.slib.business;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPrivacySetActivity;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SAdsPermissionDlg;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.dialog.SJoinMemberDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.strategy.SSplashStrategy;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SAdNotifyBar;

public class SAdController {
    private static final String TAG = "SAdController";
    static final boolean DEBUG = false;

    /**
     * Bit indices for SAdSdkBase.setDialogOpened. Ids at or above DIALOG_ID_MAX are ignored there,
     * and SAdSdkBase.ready only checks the low four bits.
     */
    public static final int DIALOG_JOIN_MEMBER = 0;
    public static final int DIALOG_BUY_MEMBER = 1;
    public static final int DIALOG_DONATE = 2;
    public static final int DIALOG_PAY_RESULT = 3;
    public static final int DIALOG_ID_MAX = 4;

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static SAdController sAc;

    private boolean mInitStarted, mInitFinished;
    /**
     * mAdShownAlready marks that an inter-open ad was handed to the SDK since polling last
     * stopped. mAdJustShown marks that an ad was displayed, until the next onResume consumes it.
     */
    private boolean mAdShownAlready, mAdJustShown;
    private boolean mAdsPermissionDlgShowing;
    /**
     * Set by setAdsAlreayDisplayed. The next onResume clears it and turns it into
     * setInterOpenAdFinished plus onAdJustShown.
     */
    private boolean mAdsAlreayDisplayed;
    private boolean mToShow;
    /**
     * Lets beforeResume skip one pass on the main activity after setJustShowCnLaunchDlg.
     */
    private boolean mJustShowCnLaunchDlg;
    private boolean mPaused;
    private boolean mInterOpenEnabled = true;
    /**
     * True when the join-member dialog was shown just before an inter-open ad, so the onResume
     * after that ad skips a second join prompt.
     */
    private boolean mMemDlgAfterAdSkipOnce;
    /**
     * Retries posted by the checker so far; reset whenever polling starts or stops.
     */
    private int mCheckCnt;
    private String mConfigString = null;

    /**
     * Seconds between routine member dialogs (86400, one day), compared against epoch-second
     * timestamps.
     */
    private static final int SHOW_MEM_DLG_INTERVAL = 24 * 3600;

    /**
     * The first check runs at once, then up to 10 retries 2000 ms apart, so an ad not ready within
     * about 20 seconds is no longer waited for.
     */
    private static final int CHK_INTER_OPEN_AD_INTERVAL = 2 * 1000;
    private static final int CHK_INTER_OPEN_AD_COUNT_MAX = 10;
    private SAdSdkBase mAdSdk;
    private SActivityBase mHost;
    private SHandler mHandler;
    /**
     * Each run either shows the ad, stops polling, or reposts itself. Empty server flags, a
     * forbidden SDK, or a missing host or notify bar return without reposting, so checking ends
     * there until startCheckInterOpenAds runs again.
     */
    private final Runnable mChkInterOpenAdRunnable = () -> {
        if (!mInterOpenEnabled) {
            stopCheckRunnable();
            return;
        }
        if (mAdShownAlready || mAdSdk == null) {
            stopCheckRunnable();
            return;
        }
        if (SConfigsBase.getServerFlags().isEmpty()) {
            return;
        }

        if (mAdSdk.forbidden()) {
            return;
        }

        // A paused host counts as not ready and falls into the retry branch.
        if (!mPaused && mAdSdk.isInterOpenAdAvailable()) {
            if (mHost == null) {
                log("luvalice mHost == null");
                return;
            }
            int anbResId = mHost.adNotifyBarResId();
            if (anbResId == 0) {
                log("luvalice adNotifyBarResId == 0");
                return;
            }
            SAdNotifyBar ab = mHost.findViewById(anbResId);
            if (ab != null) {
                // SDKs that don't want the notify bar get the ad at once. Otherwise the bar asks
                // first: joining opens the member dialog with followAd true, so the ad still
                // follows, and declining shows the ad directly.
                if (mAdSdk != null && !mAdSdk.needShowAnb()) {
                    showInterOpenAd(mHost);
                } else {
                    ab.show(joined -> {
                        if (joined) {
                            askJoinMember(mHost, true);
                        } else {
                            showInterOpenAd(mHost);
                        }
                    });
                }
            } else {
                log("luvalice anb == null");
            }
        } else {
            if (mCheckCnt < CHK_INTER_OPEN_AD_COUNT_MAX) {
                mCheckCnt++;
                log("luvalice check not yet ready");
                mHandler.postDelayed(this.mChkInterOpenAdRunnable, CHK_INTER_OPEN_AD_INTERVAL);
            }
        }
    };

    private SAdController() {
    }

    public static SAdController getInstance() {
        if (sAc == null) {
            sAc = new SAdController();
        }
        return sAc;
    }

    /**
     * Reads a unit id through SAppInfo.getMetaData. Values of length 0 or 1 are treated as absent
     * and give an empty string.
     */
    public static String getUnitId(Context context, String key) {
        String unitId = SAppInfo.getMetaData(context, key);
        if (unitId.length() > 1) {
            log("unitId: ***");
            return unitId;
        }
        return "";
    }

    /**
     * Replaces any earlier handler so only one checking chain exists, records the host the
     * runnable reads, and posts the first check without delay.
     */
    private void startCheckInterOpenAds(SActivityBase host) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mChkInterOpenAdRunnable);
            mHandler = null;
        }
        if (!mInterOpenEnabled) {
            return;
        }
        log("luvalice startCheckInterOpenAds");
        mHost = host;
        mCheckCnt = 0;
        mHandler = new SHandler();
        mHandler.post(mChkInterOpenAdRunnable);
    }

    /**
     * Also clears mAdShownAlready and the retry count so the next polling run starts fresh.
     * showInterOpenAd calls this before it sets mAdShownAlready.
     */
    private void stopCheckRunnable() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mChkInterOpenAdRunnable);
            mHandler = null;
        }
        mAdShownAlready = false;
        mCheckCnt = 0;
    }

    /**
     * Shows the routine member dialog when the stored timestamp is over a day old or lies in the
     * future. Example: stored 1000 and now 90000 gives 1000 + 86400 = 87400 < 90000, so it shows.
     * A stored 0 never shows. The timestamp write and the dialog happen 50 ms later, but true is
     * returned at once so onResume stops there.
     */
    private boolean toShowMemDlg(SActivityBase host) {
        if (SAppInfo.paymentDisallowed(host)) {
            return false;
        }
        if (mAdSdk.forbidden()) {
            return false;
        }
        int dlgInterval = SConfigsBase.getMemDlgShowTimestamp();
        int now = SDateTime.getEpochTime();
        if (dlgInterval == 0) {
            return false;
        }
        if (dlgInterval > now || dlgInterval + SHOW_MEM_DLG_INTERVAL < now) {
            SHandler handler = new SHandler();
            handler.postDelayed(() -> {
                SConfigsBase.setMemDlgShowTimestamp(now);
                SJoinMemberDlg.showDialog(host, () -> {
                    mAdSdk.askMemberOnFinished();
                });
            }, 50);
            return true;
        }
        return false;
    }

    /**
     * Also true when no SDK is installed.
     */
    public boolean adCtrlForbidden() {
        return mAdSdk == null || mAdSdk.adCtrlForbidden();
    }

    /**
     * With followAd true, the dialog's close callback sets mMemDlgAfterAdSkipOnce and shows the
     * inter-open ad, so onResume gives no second join prompt after that ad.
     */
    public void askJoinMember(SActivityBase host, boolean followAd) {
        if (mAdSdk == null) {
            return;
        }
        if (SAppInfo.paymentDisallowed(host)) {
            return;
        }
        log("askJoinMember");
        mMemDlgAfterAdSkipOnce = false;
        SJoinMemberDlg.showDialog(host, () -> {
            mAdSdk.askMemberOnFinished();
            if (followAd) {
                mMemDlgAfterAdSkipOnce = true;
                showInterOpenAd(host);
            }
        });
    }

    /**
     * Needs server flags to exist and the ads-permission question not yet recorded.
     * mAdsPermissionDlgShowing blocks a second dialog while one is open, and the dialog's callback
     * records the answer before asking the SDK for permission.
     */
    public void askPermission(SActivityBase host) {
        if (mAdSdk == null) {
            return;
        }
        if (!mAdSdk.needAskPermission()) {
            return;
        }
        if (SConfigsBase.getServerFlags().isEmpty()) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        if (mAdsPermissionDlgShowing) {
            return;
        }
        if (!SConfigsBase.isAdsPermissionsAsked()) {
            mAdsPermissionDlgShowing = true;
            SAdsPermissionDlg.showDialog(host, () -> {
                SConfigsBase.setAdsPermissionsAsked(true);
                mAdSdk.requestPermissionIfNecessary(host);
                mAdsPermissionDlgShowing = false;
            });
        }
    }

    /**
     * Fetches only after init reports success and only for hosts with a notify bar. The permission
     * prompt is attempted on every call, whatever the init state.
     */
    public void beforeResume(SActivityBase host) {
        if (mAdSdk == null || host == null) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        if (host.isMainActivity()) {
            // One-shot skip on the main activity after setJustShowCnLaunchDlg.
            if (mJustShowCnLaunchDlg) {
                mJustShowCnLaunchDlg = false;
                return;
            }
        }
        init(host, result -> {
            if (result) {
                if (host.adNotifyBarResId() == 0) {
                    return;
                }
                mAdSdk.fetch(host);
            }
        });
        askPermission(host);
    }

    /**
     * Fetches only when the SDK enables splash open ads for this host.
     */
    public void fetchOpenAd(SActivityBase host) {
        if (mAdSdk == null) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        if (!mAdSdk.splashOpenAdEnabled(host)) {
            return;
        }
        mAdSdk.fetchOpenAd(host);
    }

    public boolean forceRecommendedAdsOptionOff() {
        if (mAdSdk == null) {
            return false;
        }
        return mAdSdk.forceRecommendedAdsOptionOff();
    }

    public String getConfigString() {
        return mConfigString;
    }

    public SAdSdkBase getSdk() {
        return mAdSdk;
    }

    public int getTypeNameRes() {
        return mAdSdk != null ? mAdSdk.getTypeNameRes() : R.string.slib_ad_dlg_ad;
    }

    /**
     * SDK init runs once per installed SDK. Later calls get the stored result at once, which is
     * false while the first init is still pending. setSdk resets this so a new SDK initialises
     * again.
     */
    public void init(SActivityBase host, AdInitCallback callback) {
        if (mAdSdk == null) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }

        if (mInitStarted) {
            if (callback != null) {
                callback.onDone(mInitFinished);
            }
            return;
        }

        mInitFinished = false;
        mInitStarted = true;
        mAdsPermissionDlgShowing = false;
        mAdSdk.init(host, success -> {
            mInitFinished = success;
            if (callback != null) {
                callback.onDone(mInitFinished);
            }
        });
    }

    public boolean initSuccess() {
        return mInitFinished;
    }

    /**
     * Without an SDK the option reads as on. An SDK forcing it off overrides the stored user
     * setting.
     */
    public boolean isRecommendedAdsOn() {
        if (mAdSdk == null) {
            return true;
        }
        if (mAdSdk.forceRecommendedAdsOptionOff()) {
            log("forced OFF");
            return false;
        }
        return SConfigsBase.isRecommendedAdsOn();
    }

    /**
     * Ignored while an earlier display is still unconsumed by onResume. If the ad came from
     * polling, the checker is stopped.
     */
    public void onAdJustShown() {
        if (mAdJustShown) {
            return;
        }
        mAdJustShown = true;
        mAdsAlreayDisplayed = false;
        if (mAdShownAlready) {
            stopCheckRunnable();
        }
    }

    /**
     * Returns true only when it consumed the back press by dismissing a visible notify bar.
     */
    public boolean onBackPressed(SActivityBase host) {
        if (host == null) {
            return false;
        }
        int anbResId = host.adNotifyBarResId();
        if (anbResId == 0) {
            return false;
        }
        SAdNotifyBar ab = host.findViewById(anbResId);
        if (ab != null && ab.isShowing()) {
            ab.dismiss();
            return true;
        }
        return false;
    }

    public void onDestroy(SActivityBase host) {
        if (mAdSdk == null) {
            return;
        }
        mAdSdk.release(host);
    }

    /**
     * Marks paused and stops polling before touching the host, so a null host still stops the
     * checker.
     */
    public void onPause(SActivityBase host) {
        mPaused = true;
        stopCheckRunnable();
        if (host == null) {
            return;
        }
        int anbResId = host.adNotifyBarResId();
        if (anbResId == 0) {
            return;
        }
        SAdNotifyBar ab = host.findViewById(anbResId);
        if (ab != null) {
            ab.release();
        }
    }

    /**
     * Turns an externally reported display into onAdJustShown before clearing the paused flag. The
     * checks then run in fixed order: no-ads host, finished resume, forbidden SDK, routine member
     * dialog, join prompt after an ad, inter-open polling, pop ads. The first that applies
     * returns.
     */
    public void onResume(SActivityBase host) {
        if (mAdsAlreayDisplayed) {
            mAdsAlreayDisplayed = false;
            if (mAdSdk != null) {
                mAdSdk.setInterOpenAdFinished();
            }
            onAdJustShown();
        }
        mPaused = false;
        if (mAdSdk == null) {
            return;
        }
        log("luvalice onResume: " + mAdJustShown);
        if ((host instanceof SNoAds) && ((SNoAds) host).eligible()) {
            return;
        }

        if (host.resumeFinished()) {
            return;
        }

        if (mAdSdk.forbidden()) {
            return;
        }

        log("luvalice onResume: 2");

        // A routine member dialog also consumes any pending ad-shown flag, so no join prompt
        // follows it.
        if (mAdSdk != null && mAdSdk.allowRoutineMemDlg() && toShowMemDlg(host)) {
            mAdJustShown = false;
            return;
        }

        log("luvalice mAdJustShown: " + mAdJustShown);

        // After an ad, prompts to join unless the prompt came right before that ad; either way the
        // skip flag is spent.
        if (mAdJustShown) {
            mAdJustShown = false;
            if (!mMemDlgAfterAdSkipOnce) {
                askJoinMember(host, false);
            }
            mMemDlgAfterAdSkipOnce = false;
            return;
        }

        log("luvalice onResume: 3 mInterOpenEnabled: " + mInterOpenEnabled);

        if (mAdSdk.openAdsAllowed()) {
            startCheckInterOpenAds(host);
            return;
        }

        log("luvalice onResume: 4");

        if (mAdSdk.popAdsEnabled()) {
            show(host);
            return;
        }

        log("luvalice onResume: 5");
    }

    public boolean openAdAvailable() {
        return mAdSdk != null && mAdSdk.openAdAvailable();
    }

    public void openAdOnRelease(FrameLayout frameLayout) {
        if (mAdSdk == null) {
            return;
        }
        mAdSdk.openAdOnRelease(frameLayout);
    }

    /**
     * Writes the same epoch time to the open, pop and act ad show timestamps.
     */
    public void passOnce(int now) {
        SConfigsBase.setOpenAdShowTimestamp(now);
        SConfigsBase.setPopAdShowTimestamp(now);
        SConfigsBase.setActAdShowTimestamp(now);
    }

    /**
     * The rewarded result is reported to SCoreApi whatever its value. eventHandler receives it
     * only inside that report's callback, and the report's own result is not used.
     */
    public void playRewardedAd(SActivityBase host, SAdSdkBase.RewardedAdEventHandler eventHandler) {
        if (mAdSdk == null) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        mAdSdk.playRewardedAd(host, rewarded -> {
            SCoreApi.getInstance().reportWatchedRewardedAd(host, (result, data) -> {
                if (eventHandler != null) {
                    eventHandler.onDone(rewarded);
                }
            });

        });
    }

    /**
     * Accepts an SActivityBase, or an SDialogBase whose views are looked up in its Dialog. Other
     * hosts and zero ids do nothing. Both views must be found; they are then shown together with a
     * click opening SPrivacySetActivity, or hidden together.
     */
    public void privacySettingsUpdate(Object dialogHost, int showViewResId, int hideViewResId) {
        if (mAdSdk == null) {
            return;
        }
        if (showViewResId == 0 || hideViewResId == 0) {
            return;
        }

        View attachedView = null, followedView = null;
        SActivityBase host = null;
        if (dialogHost instanceof SActivityBase) {
            host = (SActivityBase) dialogHost;
            attachedView = host.findViewById(showViewResId);
            followedView = host.findViewById(hideViewResId);
        } else if (dialogHost instanceof SDialogBase) {
            SDialogBase sdb = (SDialogBase) dialogHost;
            host = (SActivityBase) sdb.getHost();
            Dialog dlg = sdb.getDialog();
            if (dlg != null) {
                attachedView = dlg.findViewById(showViewResId);
                followedView = dlg.findViewById(hideViewResId);
            }
        } else {
            return;
        }
        if (attachedView != null && followedView != null) {
            if (mAdSdk.showPrivacySettingsMenu()) {
                attachedView.setVisibility(View.VISIBLE);
                followedView.setVisibility(View.VISIBLE);
                // Effectively final copy for the lambda, since host is assigned more than once
                // above.
                SActivityBase host2 = host;
                attachedView.setOnClickListener(v -> SPrivacySetActivity.startActivityForResult(host2));
            } else {
                attachedView.setVisibility(View.GONE);
                followedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without an SDK; otherwise the SDK decides, by default from its open-dialog mask.
     */
    public boolean ready(SActivityBase host) {
        return mAdSdk != null && mAdSdk.ready(host);
    }

    public void requestPermissionIfNecessary(SActivityBase host) {
        if (mAdSdk == null) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        mAdSdk.requestPermissionIfNecessary(host);
    }

    public void setAdsAlreayDisplayed() {
        mAdsAlreayDisplayed = true;
    }

    public void setConfigString(String config) {
        mConfigString = config;
    }

    public void setDialogOpened(int id, boolean open) {
        if (mAdSdk == null) {
            return;
        }
        mAdSdk.setDialogOpened(id, open);
    }

    /**
     * Disabling stops any running checker at once. Enabling starts nothing; polling begins again
     * from onResume.
     */
    public void setInterOpenEnabled(boolean enabled) {
        mInterOpenEnabled = enabled;
        if (!enabled) {
            stopCheckRunnable();
        }
    }

    public void setJustShowCnLaunchDlg() {
        mJustShowCnLaunchDlg = true;
    }

    public void setRecommendedAdsOn(boolean on) {
        if (mAdSdk == null) {
            return;
        }
        mAdSdk.setRecommendedAdsOn(on);
    }

    /**
     * Replacing the SDK resets init and permission-dialog state so the new SDK runs its own init.
     */
    public void setSdk(SAdSdkBase sdk) {
        mAdSdk = sdk;
        mInitFinished = mInitStarted = false;
        mAdsPermissionDlgShowing = false;
    }

    public void show(SActivityBase host) {
        if (mAdSdk == null) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        mAdSdk.show(host);
    }

    /**
     * Stops polling first so no further check fires, then sets mAdShownAlready, which the checker
     * and onAdJustShown read.
     */
    public void showInterOpenAd(SActivityBase host) {
        if (mAdSdk == null) {
            return;
        }
        stopCheckRunnable();
        if (!mInterOpenEnabled) {
            return;
        }
        if (mAdSdk.forbidden()) {
            return;
        }
        mAdShownAlready = true;
        mAdSdk.showInterOpenAd(host);
    }

    /**
     * When the ad can't be shown, the callback still fires at once, so callers can always continue
     * from it.
     */
    public void showOpenAd(SActivityBase host, FrameLayout frameLayout, ShowOpenAdCallback finishedCallback) {
        if (host == null || mAdSdk == null || mAdSdk.forbidden()) {
            if (finishedCallback != null) {
                finishedCallback.finished();
            }
            return;
        }
        mAdSdk.showOpenAd(host, frameLayout, finishedCallback);
    }

    public void toShow() {
        mToShow = true;
    }

    /**
     * Without a usable splash open ad, the decision falls to SSplashStrategy.pass().
     */
    public boolean toShowSplash(SActivityBase host) {
        if (mAdSdk == null
                || mAdSdk.forbidden()
                || !mAdSdk.splashOpenAdEnabled(host)) {
            return SSplashStrategy.pass();
        }
        return mAdSdk.openAdsAllowed();
    }

    public interface AdInitCallback {
        void onDone(boolean success);
    }

    public interface ShowOpenAdCallback {
        void finished();
    }

    /**
     * Hosts implementing this and returning true from eligible skip the ad decisions in onResume.
     */
    public interface SNoAds {
        boolean eligible();
    }

    private static void log(String msg) {
    }
}
