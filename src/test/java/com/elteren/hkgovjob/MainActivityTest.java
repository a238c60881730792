/*
 * Checks what a MainActivity launch does: the title, intro dialog, civil-service list and use
 * count it shows or stores, and the alarms it schedules for NotificationService. It also checks
 * where each navigation drawer entry leads and on which launches the support dialog appears.
 * Drawer entries are clicked by position, so each test is tied to the drawer's order. hongKongHour
 * is shared with NotificationTest. supportDialog uses an index into Robolectric's list of shown
 * dialogs to tell one launch's dialogs from an earlier one's.
 */
package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elteren.common.CommonInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;

public class MainActivityTest extends AppTest {

    @Test
    public void launchOpensTheCivilServiceListCountsAndSchedulesAlarms() throws Exception {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertEquals("HK Gov Jobs", activity.getActionBar().getTitle());
        // The intro is the latest alert dialog after launch, and its view is a TextView that holds
        // intro_text.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.intro_text), ((TextView) shadowOf(intro).getView()).getText().toString());

        JobListingFragment list = list(activity);
        assertTrue(list.mIsCivilService);
        ViewGroup rows = (ViewGroup) list.rootView.findViewById(R.id.job_list);
        // Prints the visible TextView texts of each row, joined with " | ", for reading only; no
        // assertion uses the output.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            StringBuilder shown = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView && row.getChildAt(j).isShown())
                    shown.append(((TextView) row.getChildAt(j)).getText()).append(" | ");
            System.out.println(shown);
        }
        // The launch order of the three civil-service jobs is 1001, 1003, 1002, not job-number
        // order.
        assertEquals(Arrays.asList("1001", "1003", "1002"), rows(list.rootView));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(CommonInfo.MARK_USE_COUNT, 0));

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Four alarms are expected: three that repeat daily and one that fires once, about a
        // minute after launch.
        assertEquals(4, alarms.size());
        int daily = 0;
        for (ScheduledAlarm alarm : alarms) {
            // The interval tells the two kinds apart. A daily alarm counts only if its Hong Kong
            // trigger hour is 19 to 23. Any other alarm must trigger within 5000 ms of now plus
            // 60000 ms.
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY)
                daily += hongKongHour(alarm) >= 19 && hongKongHour(alarm) <= 23 ? 1 : 0;
            else
                assertEquals(System.currentTimeMillis() + 60 * 1000, alarm.getTriggerAtMs(), 5000);
            assertEquals(NotificationService.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // All three daily alarms must fall in the evening window.
        assertEquals(3, daily);

        // A second launch keeps the daily alarms and only moves the one-minute alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<ScheduledAlarm> again = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(4, again.size());
        // Each daily alarm from the first launch must still be in the new list. With the size
        // still 4, the one-minute alarm was replaced, not added a second time.
        for (ScheduledAlarm alarm : alarms)
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY)
                assertTrue(again.contains(alarm));
    }

    /**
     * Reads the trigger time as a Hong Kong wall-clock hour from 0 to 23, so the result does not
     * depend on the JVM's default zone; for example, a trigger at 11:30 UTC gives 19.
     */
    static int hongKongHour(ScheduledAlarm alarm) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
        calendar.setTimeInMillis(alarm.getTriggerAtMs());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndActions() throws Exception {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        ShadowListView drawer = shadowOf((ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView());
        // Each performItemClick replaces the content screen, and list then returns whichever
        // fragment fills it now.
        drawer.performItemClick(2);
        assertTrue(list(activity) instanceof FavouriteJobListingFragment);
        drawer.performItemClick(3);
        // getNextStartedActivity removes the intent from Robolectric's queue, so the menu click's
        // intent below is checked on its own and not mixed up with the drawer's.
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        drawer.performItemClick(4);
        assertEquals("Support Us", activity.getActionBar().getTitle());
        // The Support Us button both sets MARK_SUPPORTED and opens the app's store page.
        list(activity).getView().findViewById(R.id.support_us).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(CommonInfo.MARK_SUPPORTED, false));
        assertEquals(Uri.parse("market://details?id=com.elteren.hkgovjob"), shadow.getNextStartedActivity().getData());

        drawer.performItemClick(5);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("HK Gov Jobs", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_app_email_text) + "com.elteren.hkgovjob", share.getStringExtra(Intent.EXTRA_TEXT));

        drawer.performItemClick(6);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback goes through a chooser. The chooser's EXTRA_INTENT is an email intent typed
        // message/rfc822, with address and subject filled in.
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", feedback.getType());
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback on HK Gov Jobs", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        drawer.performItemClick(7);
        assertEquals("Other Apps", activity.getActionBar().getTitle());
        // The Other Apps screen's view is a single TextView holding other_app_text.
        assertEquals(activity.getString(R.string.other_app_text), ((TextView) list(activity).getView()).getText().toString());
        drawer.performItemClick(8);
        assertEquals("About Us", activity.getActionBar().getTitle());
        assertTrue(list(activity) instanceof AboutUsFragment);
    }

    /** The support dialog that the last launch showed, if any. */
    static AlertDialog supportDialog(int shownBefore) {
        // Searches only dialogs shown from index shownBefore onward, so dialogs left by earlier
        // launches in the same test are skipped. A match must be an AlertDialog whose message
        // equals support_us_popup_text; if none of the new dialogs matches, the result is null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(shownBefore, shown.size()))
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().toString()
                    .equals(dialog.getContext().getString(R.string.support_us_popup_text)))
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    public void supportDialogShowsOnLaunchFiveTenAndFifteenUntilSupported() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The dialog is expected when the stored count is a multiple of 5 below 20: 4 no, 5 yes,
        // 10 yes, 20 no, 15 yes. Count 20 runs before 15, so its missing dialog comes from the
        // count and not from the supported flag that 15 sets.
        for (int count : new int[] { 4, 5, 10, 20, 15 }) {
            prefs.edit().putInt(CommonInfo.MARK_USE_COUNT, count).commit();
            int shownBefore = ShadowDialog.getShownDialogs().size();
            MainActivity activity = launch();
            AlertDialog dialog = supportDialog(shownBefore);
            assertEquals(count % 5 == 0 && count < 20, dialog != null);
            if (count == 10 || count == 15) {
                // At 10 the negative button is pressed, and at 15 the positive one. Only the
                // positive button marks the app supported and starts the store intent.
                dialog.getButton(count == 10 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling the main looper lets work posted by the button click run before the
                // checks.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(count == 15, prefs.getBoolean(CommonInfo.MARK_SUPPORTED, false));
                Intent store = shadowOf(activity).getNextStartedActivity();
                assertEquals(count == 15 ? Uri.parse("market://details?id=com.elteren.hkgovjob") : null,
                        store == null ? null : store.getData());
            }
        }

        // Count 5 showed the dialog earlier, but now, with the flag that 15 set, it must show
        // none.
        prefs.edit().putInt(CommonInfo.MARK_USE_COUNT, 5).commit();
        int shownBefore = ShadowDialog.getShownDialogs().size();
        launch();
        assertNull(supportDialog(shownBefore));
    }
}
