/*
 * Exercises JobInfoDetailActivity, opened from MainActivity's list rows or from hand-built
 * intents. The tests cover the bilingual detail with its countdown and tags, a refresh that
 * re-downloads edited rows, the toast and finish for a missing or unloadable job, every
 * options-menu action, the Traditional Chinese interface, and the interstitial counters kept in
 * default shared preferences. Each test knows the detail downloads are done when the fragment's
 * downloadList is empty.
 */
package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;

import com.elteren.common.CommonInfo;
import com.elteren.common.Lang;
import com.elteren.csb.career.CsbStandIn;
import com.elteren.csb.career.JobDetailTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class JobInfoDetailActivityTest extends AppTest {

    static JobInfoDetailActivity.JobInfoDetailFragment fragment(JobInfoDetailActivity detail) {
        return (JobInfoDetailActivity.JobInfoDetailFragment) detail.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Launches the app and opens a job's detail from its row, once its downloads are done. */
    static JobInfoDetailActivity open(String number) throws Exception {
        // launch() comes first so the job list is downloaded and a row exists to click.
        MainActivity activity = launch();
        row(list(activity).getView(), number).performClick();
        JobInfoDetailActivity detail = Robolectric.buildActivity(JobInfoDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> fragment(detail).downloadList.isEmpty());
        return detail;
    }

    static int icon(JobInfoDetailActivity detail) {
        // Reads the resource id the favourite menu icon was created from.
        return shadowOf(detail.menu.findItem(R.id.action_add_favourite).getIcon()).getCreatedFromResId();
    }

    @Test
    public void detailShowsBothLanguagesCountdownAndTagsAndRefreshes() throws Exception {
        JobInfoDetailActivity detail = open("1001");
        View view = fragment(detail).rootView;
        // The action bar title is the job number.
        assertEquals("1001", detail.getActionBar().getTitle());
        assertEquals("JobTitle 1001 2", text(view, R.id.jid_job_title_en));
        assertEquals("JobTitle 1001 1", text(view, R.id.jid_job_title_tw));
        assertEquals(View.VISIBLE, view.findViewById(R.id.jid_job_title_tw).getVisibility());
        // Job 1001 closes 10 days and 1 hour from now, so the countdown reads 10 whole days.
        assertTrue(text(view, R.id.jid_job_close_date_value).endsWith(" (10 days left)"));
        // In AppTest's data, 1001 was posted 1 day ago and closes in 10 days; with those values
        // "new" shows and "hurry" does not.
        assertEquals(View.VISIBLE, view.findViewById(R.id.jid_tag_new).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.jid_tag_hurry).getVisibility());

        // Leaves only 1001 on the site, with new titles in both languages, so a refresh must
        // re-download to show them.
        standIn.write(CsbStandIn.job(2, "cs", "1001", JobDetailTag.JobTitle, "Senior Clerk"),
                CsbStandIn.job(1, "cs", "1001", JobDetailTag.JobTitle, "高級書記"));
        fragment(detail).onRefresh();
        waitFor(() -> fragment(detail).downloadList.isEmpty());
        assertEquals("Senior Clerk", text(view, R.id.jid_job_title_en));
        assertEquals("高級書記", text(view, R.id.jid_job_title_tw));
    }

    @Test
    public void aMissingJobIdFinishesAndAFailedLoadSaysSo() throws Exception {
        launch();
        Context context = RuntimeEnvironment.getApplication();
        // The intent has no JOB_ID_TAG, so the activity toasts and finishes.
        JobInfoDetailActivity none = Robolectric.buildActivity(JobInfoDetailActivity.class,
                new Intent(context, JobInfoDetailActivity.class)).setup().get();
        assertEquals("The job is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        // 1002 is in the downloaded list but has no details yet, and with the site stopped the
        // background fetch fails, so the toast is awaited.
        stopSite();
        Robolectric.buildActivity(JobInfoDetailActivity.class,
                new Intent(context, JobInfoDetailActivity.class).putExtra(JobInfoDetailActivity.JOB_ID_TAG, "1002")).setup();
        waitFor(() -> "Failed to load the job details".equals(ShadowToast.getTextOfLatestToast()));

        // 9999 is in no list, and the toast is there right after setup with no waiting.
        ShadowToast.reset();
        Robolectric.buildActivity(JobInfoDetailActivity.class,
                new Intent(context, JobInfoDetailActivity.class).putExtra(JobInfoDetailActivity.JOB_ID_TAG, "9999")).setup();
        assertEquals("Failed to load the job details", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuFavouritesSharesAddsToCalendarCopiesAndSwitchesLanguages() throws Exception {
        JobInfoDetailActivity detail = open("1001");
        ShadowActivity shadow = shadowOf(detail);
        shadow.clickMenuItem(R.id.action_add_favourite);
        assertTrue(FavouriteStorage.getInstance().isFavourite("1001"));
        // The detail menu uses the light icons, unlike the dark stars of the list rows.
        assertEquals(R.drawable.ic_action_important, icon(detail));
        shadow.clickMenuItem(R.id.action_add_favourite);
        assertFalse(FavouriteStorage.getInstance().isFavourite("1001"));
        assertEquals(R.drawable.ic_action_not_important, icon(detail));

        shadow.clickMenuItem(R.id.action_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Built from the English title and department ("Water 2"), the language-2 detail URL, and
        // a line naming the app's store page.
        assertEquals("JobTitle 1001 2, a civil service vacancy in Water 2. Details: "
                + "https://csboa.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=2&jobid=1001\n"
                + "Shared with HK Gov Jobs: https://play.google.com/store/apps/details?id=com.elteren.hkgovjob",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.action_add_to_calendar);
        Intent calendar = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("JobTitle 1001 2 application deadline", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Water 2", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        long closing = DataManagerAdaptor.getInstance().getJobInfo("1001").mLanguage2JobInfoDetail.get(Lang.English)
                .mOClosingDate.getTime();
        // The calendar event begins one hour (3,600,000 ms) before the job's closing time.
        assertEquals(closing - 60 * 60 * 1000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // With checkActivities on, Robolectric finds no activity for the insert intent, so the app
        // toasts instead; it is switched off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.clickMenuItem(R.id.action_add_to_calendar);
        assertEquals("Adding to the calendar is not supported", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        shadow.clickMenuItem(R.id.action_copy_all);
        String copied = ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // Each section is a dashed label followed by the English value and then the Chinese value,
        // with CRLF line ends.
        assertTrue(copied, copied.startsWith("-----Job Title-----\r\nJobTitle 1001 2\r\nJobTitle 1001 1\r\n"
                + "-----Department-----\r\nWater 2\r\nWater 1\r\n"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(detail);
        // Hiding Chinese saves the preference and finishes the activity, and the next started
        // intent reopens it in English only.
        shadow.clickMenuItem(R.id.action_show_tw);
        assertFalse(prefs.getBoolean("pref_job_detail_language_tw", true));
        assertTrue(detail.isFinishing());
        JobInfoDetailActivity english = Robolectric.buildActivity(JobInfoDetailActivity.class,
                shadow.getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, fragment(english).rootView.findViewById(R.id.jid_job_title_tw).getVisibility());
        // English is the only language left shown, so hiding it is refused with a toast and its
        // preference stays true.
        shadowOf(english).clickMenuItem(R.id.action_show_en);
        assertEquals("At least one language must be shown", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("pref_job_detail_language_en", false));
        shadowOf(english).clickMenuItem(android.R.id.home);
        assertTrue(english.isFinishing());
    }

    @Test
    public void traditionalChineseSystemLanguageUsesChinesePagesAndLabels() throws Exception {
        // pref_system_language "tw" switches the list title, the detail labels and the job texts
        // to the language-1 versions.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_system_language", "tw").commit();
        MainActivity activity = launch();
        JobListingFragment list = list(activity);
        assertEquals("公務員職位空缺", text(list.rootView, R.id.job_list_title));
        assertEquals("JobTitle 1001 1", text(row(list.rootView, "1001"), R.id.jli_job_title));

        JobInfoDetailActivity detail = open("1001");
        assertEquals("職位名稱", text(fragment(detail).rootView, R.id.jid_job_title_text));
        shadowOf(detail).clickMenuItem(R.id.action_share);
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Water 1的公務員職位空缺：JobTitle 1001 1。"));
    }

    @Test
    public void interstitialShowsAfterSevenLaunchesAtMostHourly() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With the use count at 7, open() launches MainActivity and then the detail, and
        // MARK_LAST_ADS becomes now, within 5 seconds.
        prefs.edit().putInt(CommonInfo.MARK_USE_COUNT, 7).commit();
        Intent intent = open("1001").getIntent();
        assertEquals(System.currentTimeMillis(), prefs.getLong(CommonInfo.MARK_LAST_ADS, 0), 5000);

        long halfAnHourAgo = System.currentTimeMillis() - 30 * 60 * 1000;
        // A last ad half an hour ago holds the value unchanged.
        prefs.edit().putLong(CommonInfo.MARK_LAST_ADS, halfAnHourAgo).commit();
        Robolectric.buildActivity(JobInfoDetailActivity.class, intent).setup();
        assertEquals(halfAnHourAgo, prefs.getLong(CommonInfo.MARK_LAST_ADS, 0));

        // Count 7 and no last ad, but this time no MainActivity is launched before the detail, and
        // MARK_LAST_ADS stays 0.
        prefs.edit().putInt(CommonInfo.MARK_USE_COUNT, 7).putLong(CommonInfo.MARK_LAST_ADS, 0).commit();
        Robolectric.buildActivity(JobInfoDetailActivity.class, intent).setup();
        assertEquals(0, prefs.getLong(CommonInfo.MARK_LAST_ADS, 0));
    }
}
