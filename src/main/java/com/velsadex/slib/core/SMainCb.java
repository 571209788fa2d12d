/*
 * Base callback for main-activity hooks: every method is an empty default, consent reports not
 * obtained, and no Google sign-in callback is supplied, so subclasses override only what they
 * need.
 */
package com.velsadex.slib.core;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.opensdk.SGoogle;

public abstract class SMainCb {
    private static final String TAG = "SMainCb";
    static final boolean DEBUG = false;

    private static void log(String message) {}

    public void onCreate(SActivityBase a){};
    public void onDestroy(SActivityBase a){};
    public boolean isConsentFormObtained(SActivityBase a) {
        return false;
    }
    public void showConsentForm(SActivityBase a) {};
    public SGoogle.SignInCb getGoogleSignInCb() {
        return null;
    }
}
