/*
 * Launch screen base: shows the splash screen first when the ad controller decides so, then opens
 * the activity named by mainActivityClass() and finishes. It skips the resume check itself; the
 * main activity runs it.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.velsadex.slib.business.SAdController;

public abstract class SLaunchActivityBase extends SActivityBase implements SIgnoreResumeCheck {

    public abstract Class<?> mainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SAdController.getInstance().toShowSplash(this)) {
            SSplashActivity.start(this, (res, data) -> openMain());
        } else {
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, mainActivityClass()));
        finish();
    }
}
