/*
 * Checks that NotificationService posts the closing-soon and new-job notices for the served jobs,
 * at most once a day, each gated by its own preference. It also checks that a boot broadcast
 * schedules the daily alarms. Every test runs after addJobs writes one job to each table. start
 * blocks until the service stops itself. Notifications are looked up by ids that are string
 * resource ids.
 */
package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends AppTest {

    /**
     * These expected texts count the jobs served by default together with the two that addJobs
     * writes.
     */
    static final String CLOSING = "1 civil service and 1 non-civil service vacancies closing within 3 days";
    static final String NEW_JOBS = "1 civil service and 1 non-civil service new vacancies";

    /** Adds job 1004 (civil service, posted tomorrow) and 2002 (non-civil service, posted tomorrow, closing in a day). */
    @Before
    public void addJobs() throws Exception {
        standIn.write(jobs(job(1, "cs", "1004", "Lands", "$10,000", 30, -1), job(1, "ncs", "2002", "Lands", "$10,000", 1, -1)));
    }

    /** Starts a service with an intent, as an alarm does, and waits until it stops itself. */
    static void start(Class<? extends Service> serviceClass, Intent intent) throws InterruptedException {
        // startCommand passes flags 0 and start id 1. waitFor then polls until the service stops
        // itself, which marks the end of its work.
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    static void start(Class<? extends Service> serviceClass) throws InterruptedException {
        // The default intent names the service class both as its component and as its action.
        start(serviceClass, new Intent(RuntimeEnvironment.getApplication(), serviceClass).setAction(serviceClass.getName()));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of a posted notification, or null. */
    static String posted(int id) {
        Notification notification = shadowOf(notifications()).getNotification(id);
        // Reads EXTRA_TEXT, and gives null when nothing is posted under that id.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationServicePostsClosingAndNewJobsOnceADay() throws Exception {
        MainActivity activity = launch();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Replays the first scheduled alarm's saved intent, so the service gets what that alarm
        // would deliver.
        ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        start(NotificationService.class, intent);
        assertEquals(CLOSING, posted(R.string.notification_closing));
        assertEquals(NEW_JOBS, posted(R.string.notification_new_job));

        // cancelAll clears the first run's notices. If the same-day second run posted anything,
        // the count would no longer be 0.
        notifications().cancelAll();
        start(NotificationService.class, intent);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void eachCheckRunsOnlyWhileItsPreferenceIsOn() throws Exception {
        // With closing notices turned off, the combined service posts only the new-job notice.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_closing_notification", false).commit();
        start(NotificationService.class);
        assertNull(posted(R.string.notification_closing));
        assertEquals(NEW_JOBS, posted(R.string.notification_new_job));

        // Removing the new-job last-run key lets NotificationNewJobService post the notice again
        // after the earlier run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("pref_new_job_notification_last").commit();
        notifications().cancelAll();
        start(NotificationNewJobService.class);
        assertEquals(NEW_JOBS, posted(R.string.notification_new_job));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_closing_notification", true).commit();
        // With the preference back on, the closing service on its own posts the closing notice.
        start(NotificationJobClosingService.class);
        assertEquals(CLOSING, posted(R.string.notification_closing));
    }

    @Test
    public void bootSchedulesThreeDailyAlarms() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        int hours = 0;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // Each alarm adds the bit for its Hong Kong hour. Alarms at 19, 20 and 21 give 2^19 +
            // 2^20 + 2^21 = 7 << 19, so the check accepts three consecutive hours that start at
            // 19, 20 or 21.
            hours += 1 << MainActivityTest.hongKongHour(alarm);
        }
        assertEquals(true, hours == 7 << 19 || hours == 7 << 20 || hours == 7 << 21);
    }
}
