package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteren.common.CommonInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void launchOpensTheCivilServiceListCountsAndSchedulesAlarms() throws Exception {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertEquals("HK Gov Jobs", activity.getActionBar().getTitle());
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.intro_text), ((TextView) shadowOf(intro).getView()).getText().toString());

        JobListingFragment list = list(activity);
        assertTrue(list.mIsCivilService);
        ViewGroup rows = (ViewGroup) list.rootView.findViewById(R.id.job_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            StringBuilder shown = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView && row.getChildAt(j).isShown())
                    shown.append(((TextView) row.getChildAt(j)).getText()).append(" | ");
            System.out.println(shown);
        }
        assertEquals(Arrays.asList("1001", "1003", "1002"), rows(list.rootView));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(CommonInfo.MARK_USE_COUNT, 0));

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(4, alarms.size());
        int daily = 0;
        for (ScheduledAlarm alarm : alarms) {
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY)
                daily++;
            else
                assertEquals(System.currentTimeMillis() + 60 * 1000, alarm.getTriggerAtMs(), 5000);
            assertEquals(NotificationService.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(3, daily);

        // A second launch keeps the daily alarms and only moves the one-minute alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<ScheduledAlarm> again = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(4, again.size());
        for (ScheduledAlarm alarm : alarms)
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY)
                assertTrue(again.contains(alarm));
    }
}
