/*
 * Privacy settings for ads: the personalised-ads switch (off and locked when the ad SDK forces it
 * off) and, when the main callback has a consent form, an entry that shows it.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SMainCb;

public class SPrivacySetActivity extends SActivityBase {

    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SPrivacySetActivity.class), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_privacy_set);
        findViewById(R.id.slib_psa_tv_back).setOnClickListener(v -> finish());

        SAdController ac = SAdController.getInstance();
        Switch sw = findViewById(R.id.slib_psa_sw_recommended_ads);
        sw.setChecked(ac.isRecommendedAdsOn());
        sw.setEnabled(!ac.forceRecommendedAdsOptionOff());
        sw.setOnCheckedChangeListener((b, on) -> ac.setRecommendedAdsOn(on));

        View consent = findViewById(R.id.slib_psa_tv_consent_form);
        SMainCb mainCb = sMainCb;
        if (mainCb != null && mainCb.isConsentFormObtained(this)) {
            consent.setOnClickListener(v -> mainCb.showConsentForm(this));
        } else {
            consent.setVisibility(View.GONE);
        }
    }
}
