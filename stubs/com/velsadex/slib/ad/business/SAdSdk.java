/*
 * Stand-in for the ad network's SDK (the app's ad SDK, named by the Application's adSdkClass).
 * The ad network is not served here: init reports success, and every ad request finds no fill, so
 * SAdController's paths run and no ad is ever shown.
 */
package com.velsadex.slib.ad.business;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;

public class SAdSdk extends SAdSdkBase {

    public SAdSdk() {
    }

    @Override
    public void init(SActivityBase host, SAdController.AdInitCallback callback) {
        if (callback != null) callback.onDone(true);
    }

    @Override
    public void askMemberOnFinished() {
    }

    @Override
    public boolean askMemberOrWatchVideo() {
        return false;
    }

    // No fill: nothing is loaded, so isInterOpenAdAvailable and openAdAvailable stay false.
    @Override
    public void fetch(SActivityBase host) {
    }

    @Override
    public void playRewardedAd(SActivityBase host, RewardedAdEventHandler eventHandler) {
        if (eventHandler != null) eventHandler.onDone(false);
    }

    @Override
    public void show(SActivityBase host) {
    }
}
