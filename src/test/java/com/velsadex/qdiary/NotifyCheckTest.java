/*
 * Runs NotifyJobService with the handler that calls DataController.checkForNotification and checks
 * what reaches the shadow NotificationManager. At 19:00 with no record today exactly one reminder
 * is posted, and it opens EditActivity. Nothing more is posted by a second run that day, when a
 * record exists, when reminders are off, or at 17:00. setUp clears the records, resets the last
 * notify date and turns reminders on; each test fixes the local time by choosing the default time
 * zone, which tearDown puts back.
 */
package com.velsadex.qdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.velsadex.slib.android.SJobServiceBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The daily reminder: DataController.checkForNotification, reached through NotifyJobService. */
@RunWith(RobolectricTestRunner.class)
public class NotifyCheckTest {
    private Application mApp;
    private TimeZone mZone;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mZone = TimeZone.getDefault();
        AppState.reset();
        DataController.getInstance(mApp).clearAll(DataController.TBL_RECORDS);
        Configs.setLastNotifyDate(0);
        Configs.setNotificationOn(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Picks a time zone in which the local time now is hour:minute. */
    private static void setLocalTime(int hour, int minute) {
        // The current minute of the day in UTC, 0 to 1439.
        long utcMinute = (System.currentTimeMillis() / 60000) % 1440;
        // The offset in minutes, kept in 0..1439; for 19:00 (1140) at 10:30 UTC (630) it is 510,
        // giving GMT+08:30.
        long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
        // Offsets above 12 hours turn negative; for 17:00 (1020) at 23:00 UTC (1380), -360 becomes
        // 1080 and then -360, giving GMT-06:00.
        if (offset > 720) offset -= 1440;
        long a = Math.abs(offset);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", a / 60, a % 60)));
    }

    private List<Notification> posted() {
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void runJob() {
        // The handler MainActivity.initServices gives the job.
        assertTrue(NotifyJobService.schedule(mApp, new SJobServiceBase.EventHandler() {
            @Override
            public void onStart(Context context) {
                DataController.checkForNotification(context);
            }

            @Override
            public void onStop() {
            }
        }));
        // The job must be pending under id 10008.
        assertEquals(10008, mApp.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        // Calls onStartJob directly, with null parameters, instead of waiting for the scheduler.
        Robolectric.buildService(NotifyJobService.class).create().get().onStartJob(null);
    }

    @Test
    public void jobAtEveningWithoutRecordPostsOneReminderThatOpensEditor() {
        setLocalTime(19, 0);
        runJob();
        assertEquals(1, posted().size());
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(EditActivity.class.getName(), tap.getComponent().getClassName());

        // Once a day only.
        runJob();
        assertEquals(1, posted().size());
    }

    @Test
    public void recordTodayPostsNone() {
        setLocalTime(19, 0);
        // Adding any record before the job runs is enough to stop the reminder.
        DataController.getInstance(mApp).addRecord(0, new Record());
        runJob();
        assertEquals(0, posted().size());
    }

    @Test
    public void reminderOffPostsNone() {
        setLocalTime(19, 0);
        Configs.setNotificationOn(false);
        runJob();
        assertEquals(0, posted().size());
    }

    @Test
    public void beforeHalfPastSixPostsNone() {
        setLocalTime(17, 0);
        runJob();
        // 17:00 is earlier than the half past six the test name gives as the start.
        assertEquals(0, posted().size());
    }
}
