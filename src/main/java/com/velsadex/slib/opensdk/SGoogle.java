/*
 * Forwards sign-in, logout and start-up calls to a single SignInCb held in a static field, so
 * every call does nothing until setSignInCb installs one. disableSignIn only changes what
 * isSignInEnabled reports; signIn, logout and onStart still reach an installed callback.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

public class SGoogle {
    private static final boolean DEBUG = false;
    private static final String TAG = "SGoogle";

    private static SignInCb sSignInCb = null;
    private static boolean sSignInForceDisabled = false;

    /**
     * Nothing resets this flag, so after one call isSignInEnabled returns false even if a callback
     * is installed later.
     */
    public static void disableSignIn() {
        sSignInForceDisabled = true;
    }

    public static boolean isSignInEnabled() {
        if (sSignInForceDisabled) {
            return false;
        }
        return sSignInCb != null;
    }

    public static void logout(SActivityBase activityBase) {
        if (sSignInCb != null) {
            sSignInCb.logout(activityBase);
        }
    }

    public static void onStart(Context context) {
        if (sSignInCb != null) {
            sSignInCb.onStart(context);
        }
    }

    /**
     * Passing null removes the callback and turns signIn, logout and onStart back into no-ops.
     */
    public static void setSignInCb(SignInCb signInCb) {
        sSignInCb = signInCb;
    }

    public static void signIn(SActivityBase activityBase, EventHandler eventHandler) {
        if (sSignInCb != null) {
            sSignInCb.signIn(activityBase, eventHandler);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public interface EventHandler {
        void onLoggedIn();
        void onError(String errId, String errText);
    }

    public interface SignInCb {
        void logout(SActivityBase activityBase);
        void onStart(Context context);
        void signIn(SActivityBase activityBase, EventHandler eventHandler);
    }
}
