/*
 * Tests that the alarm service schedules a single repeating tick to this app however often start
 * is called, and that stop removes it.
 */
package com.velsadex.slib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SAlarmServiceTest {
    @Test
    public void startArmsOneMinuteTickToThisAppAndStopCancelsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        SAlarmService service = new SAlarmService();

        service.start(app);
        // The second start must not add a second alarm, so the count below stays 1.
        service.start(app);
        assertEquals(1, am.getScheduledAlarms().size());
        // The saved intent is read from the alarm's PendingIntent through its shadow.
        Intent tick = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.velsadex.slib.ACTION_MINUTE_TICK", tick.getAction());
        // The package is set on the tick intent, so the broadcast stays inside this app.
        assertEquals(app.getPackageName(), tick.getPackage());

        service.stop();
        // stop takes no context, so it must cancel through state kept from start.
        assertNull(am.getNextScheduledAlarm());
    }
}
