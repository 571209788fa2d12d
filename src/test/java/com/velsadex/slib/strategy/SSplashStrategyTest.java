package com.velsadex.slib.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velsadex.qdiary.LaunchActivity;
import com.velsadex.qdiary.MainActivity;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SSplashStrategyTest {

    @Before
    public void setUp() throws Exception {
        // The settings outlive a test; an earlier launch must not count as this one's last splash.
        Field f = SConfigsBase.class.getDeclaredField("sSp");
        f.setAccessible(true);
        f.set(null, null);
        SConfigsBase.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashShowsAgainOnlyAfterTheInterval() {
        int now = SDateTime.getEpochTime();
        assertTrue(SSplashStrategy.pass());
        SConfigsBase.setLastShowSplashTime(now - 60);
        assertFalse(SSplashStrategy.pass());
        SConfigsBase.setLastShowSplashTime(now - 3600);
        assertTrue(SSplashStrategy.pass());
        // A last time in the future (clock set back) does not block it.
        SConfigsBase.setLastShowSplashTime(now + 600);
        assertTrue(SSplashStrategy.pass());
    }

    @Test
    public void firstLaunchGoesThroughSplashToMain() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The no-fill ad SDK offers no splash ad, so the strategy decides: first launch shows it.
        assertTrue(SAdController.getInstance().toShowSplash(launch.get()));
        ShadowActivity sl = shadowOf(launch.get());
        ShadowActivity.IntentForResult next = sl.getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(SSplashActivity.class.getName(), next.intent.getComponent().getClassName());

        // The splash finds no ad and closes by itself within its countdown.
        ActivityController<SSplashActivity> splash = Robolectric.buildActivity(SSplashActivity.class, next.intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.get().isFinishing());
        assertFalse(SSplashStrategy.pass());

        sl.receiveResult(next.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), sl.getNextStartedActivity().getComponent().getClassName());
    }
}
