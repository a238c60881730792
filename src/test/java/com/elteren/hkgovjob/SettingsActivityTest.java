/*
 * Works the settings screen by clicking its five preferences by position. Positions 3 and 4 are
 * the notification switches, 0 is the app language list, and 1 and 2 are the English and
 * Traditional Chinese job-detail languages, at least one of which must stay on.
 */
package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    @Test
    public void settingsStoreSwitchesChangeLanguageAndKeepOneJobLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        assertEquals(5, screen.getPreferenceCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // onItemClick, given a null parent and view, toggles a preference by its position alone;
        // both switches end off.
        screen.onItemClick(null, null, 3, 0);
        screen.onItemClick(null, null, 4, 0);
        assertFalse(prefs.getBoolean("pref_new_job_notification", true));
        assertFalse(prefs.getBoolean("pref_closing_notification", true));

        screen.onItemClick(null, null, 0, 0);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 sets the language to "tw" and the app locale to Traditional Chinese. It also
        // moves the job-detail language from English to Traditional Chinese and finishes the
        // activity.
        shadowOf(languages).clickOnItem(1);
        languages.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tw", prefs.getString("pref_system_language", ""));
        assertEquals(Locale.TRADITIONAL_CHINESE, settings.getApplicationContext().getResources().getConfiguration().locale);
        assertFalse(prefs.getBoolean("pref_job_detail_language_en", true));
        assertTrue(prefs.getBoolean("pref_job_detail_language_tw", false));
        assertTrue(settings.isFinishing());

        // The new screen is built from the restart intent that the finishing activity started, so
        // its toast text below is in Traditional Chinese.
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Turning off the only job language is refused with a toast, and tw stays on. Once English
        // is switched on, the same click turns tw off.
        restarted.getPreferenceScreen().onItemClick(null, null, 2, 0);
        assertTrue(prefs.getBoolean("pref_job_detail_language_tw", false));
        assertEquals("最少要保留一種職位語言", ShadowToast.getTextOfLatestToast());
        restarted.getPreferenceScreen().onItemClick(null, null, 1, 0);
        restarted.getPreferenceScreen().onItemClick(null, null, 2, 0);
        assertTrue(prefs.getBoolean("pref_job_detail_language_en", false));
        assertFalse(prefs.getBoolean("pref_job_detail_language_tw", true));
    }
}
