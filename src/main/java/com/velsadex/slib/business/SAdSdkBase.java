/*
 * Default ad SDK behaviour that SAdController drives: most hooks do nothing or report no ad, and
 * subclasses override what their network supports. It gates ads on the account's VIP status and on
 * server flag letters matched against the app channel, tracks open dialogs in a bitmask, and
 * scales ad frequency by days of use. adCtrlForbidden switches on sChannel, which onAppCreate
 * supplies, so that call must come first.
 */
package com.velsadex.slib.business;

import android.app.Application;
import android.widget.FrameLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.LabelFormatter;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

public abstract class SAdSdkBase {
    private static final String TAG = "SAdSdkBase";
    static final boolean DEBUG = false;

    /**
     * Seconds after a member dialog during which notAtAdPostponePeriod reports false.
     */
    private static final int ADS_DELAY_AFTER_MEM_DLG = 20;
    private static String sChannel;

    /**
     * One bit per SAdController dialog id currently open.
     */
    private int mDialogMask = 0;

    public SAdSdkBase() {
    }

    /**
     * Empty flags never forbid. Letter T allows ads on every channel; otherwise each listed
     * channel accepts its own letter, and G covers any unlisted channel. Having no matching letter
     * forbids ads.
     */
    public boolean adCtrlForbidden() {
        String flags = SConfigsBase.getServerFlags();
        if (flags.isEmpty()) {
            return false;
        }

        log("flags: " + flags);
        if (flags.contains("T")) {
            return false;
        }
        switch (sChannel) {
            case "Play":
                if (flags.contains("Y")) {
                    return false;
                }
                break;
            case "Huawei":
                if (flags.contains("H")) {
                    return false;
                }
                break;
            default:
                if (flags.contains("G")) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Scales by days of use: days 0 to 2 give 100, 3 to 4 give 50, and later days give 20.
     */
    public int adIntervalPercent() {
        int days = SConfigsBase.getUsedDays();
        log(LabelFormatter.format("luvalice USED DAYS: ", days));
        if (days <= 2) {
            return 100;
        } else if (days <= 4) {
            return 50;
        } else {
            return 20;
        }
    }

    public boolean allowRoutineMemDlg() {
        return false;
    }

    public abstract void askMemberOnFinished();

    public abstract boolean askMemberOrWatchVideo();

    public void fetchOpenAd(SActivityBase host) {
        //do nothing
    }

    /**
     * Loads the account on every call. VIP or temporary VIP always forbids, before the server
     * flags are checked.
     */
    public boolean forbidden() {
        SUserAcc account = new SUserAcc();
        account.load();
        if (account.isVip() || account.isTempVip()) {
            log("Skip ads for VIP -------------");
            return true;
        }
        return adCtrlForbidden();
    }

    public boolean forceRecommendedAdsOptionOff() {
        return false;
    }

    public abstract void fetch(SActivityBase host);

    public int getTypeNameRes() {
        return R.string.slib_ad_dlg_ad;
    }

    public void init(SActivityBase host, SAdController.AdInitCallback callback) {
    }

    public boolean isInterOpenAdAvailable() {
        return false;
    }

    public boolean needAskPermission() {
        return false;
    }

    public boolean needShowAnb() {
        return true;
    }

    /**
     * Returns false only for now within [t, t + 20], where t is the stored member-dialog
     * timestamp. Example with t = 1000: now 1010 is inside and gives false; 1021 gives true. With
     * t = 0, any positive now gives true.
     */
    public boolean notAtAdPostponePeriod(int now) {
        int timestamp = SConfigsBase.getMemDlgShowTimestamp();
        if (timestamp > 0) {
            timestamp += ADS_DELAY_AFTER_MEM_DLG;
        }
        if (now > timestamp || now < timestamp - ADS_DELAY_AFTER_MEM_DLG) {
            return true;
        }
        return false;
    }

    public boolean openAdAvailable() {
        return false;
    }

    public void openAdOnRelease(FrameLayout frameLayout) {
        //do nothing
    }

    public boolean openAdsAllowed() {
        return false;
    }

    public void onAppCreate(Application app) {
        sChannel = SAppInfo.getChannel(app);
    }

    /**
     * Clears all open-dialog bits at app start.
     */
    public void onAppStart() {
        mDialogMask = 0;
    }

    public abstract void playRewardedAd(SActivityBase host, RewardedAdEventHandler eventHandler);

    public boolean popAdsEnabled() {
        return false;
    }

    /**
     * Keeps only the bits for ids 0 to 3 and reports ready when none is set. Example: dialog 1
     * open leaves mask 2, so not ready.
     */
    public boolean ready(SActivityBase host) {
        return ((mDialogMask &= 0xf) == 0);
    }

    public void release(SActivityBase host) {
    }

    public void requestPermissionIfNecessary(SActivityBase host) {
    }

    /**
     * Ids outside 0 to DIALOG_ID_MAX - 1 are ignored. Opening id 2 sets the bit with value 4 and
     * closing clears it; repeating a call for the same id changes nothing.
     */
    public final void setDialogOpened(int id, boolean opened) {
        log("misalice setDialogOpened " + id + " -> " + opened);
        if (id >= 0 && id < SAdController.DIALOG_ID_MAX) {
            int mask = (1 << id);
            if (opened) {
                mDialogMask |= mask;
            } else {
                mDialogMask &= ~mask;
            }
        }
        log("misalice mask " + mDialogMask);
    }

    public void setInterOpenAdFinished() {
    }

    public void setRecommendedAdsOn(boolean on) {
    }

    public abstract void show(SActivityBase host);

    public void showInterOpenAd(SActivityBase host) {
        //do nothing
    }

    /**
     * The default reports finished at once, so callers never wait on an SDK without open ads.
     */
    public void showOpenAd(SActivityBase host, FrameLayout frameLayout, SAdController.ShowOpenAdCallback finishedCallback) {
        if (finishedCallback != null) {
            finishedCallback.finished();
        }
    }

    public boolean showPrivacySettingsMenu() {
        return false;
    }

    public boolean splashOpenAdEnabled(SActivityBase host) {
        return false;
    }

    private static void log(String msg) {
    }

    public interface RewardedAdEventHandler {
        void onDone(boolean rewarded);
    }
}
