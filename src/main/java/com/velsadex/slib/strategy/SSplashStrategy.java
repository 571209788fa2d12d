/*
 * Decides whether the launch shows the splash screen when no ad SDK offers a splash open ad. The
 * splash shows on the first launch and then again once SPLASH_INTERVAL seconds have passed since
 * SSplashActivity last recorded its showing (SConfigsBase.setLastShowSplashTime).
 */
package com.velsadex.slib.strategy;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SSplashStrategy {
    private static final int SPLASH_INTERVAL = 3600;

    public static boolean pass() {
        int last = SConfigsBase.getLastShowSplashTime();
        int now = SDateTime.getEpochTime();
        // A time in the future (clock set back) also lets it show.
        return last <= 0 || last > now || now >= last + SPLASH_INTERVAL;
    }
}
