/*
 * Shows the preference screen loaded from the preferences XML and checks changes to five keys
 * through one change listener. Picking a system language sets the application locale and rewrites
 * the two job-language flags to match. It then restarts the activity so the new locale takes
 * effect. The job-language switches are checked so that at least one stays on, and the two
 * notification switches are accepted as they are. The constants name entries in the default
 * SharedPreferences that the preference screen stores its values in.
 */
package com.elteren.hkgovjob;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener 
{	
	/**
	 * These keys must match the keys in the preferences XML; the two "_LAST" keys are declared
	 * here but get no listener in this class.
	 */
	static final String PREF_SYSTEM_LANGUAGE = "pref_system_language";
	static final String PREF_JOB_LANG_EN = "pref_job_detail_language_en";
	static final String PREF_JOB_LANG_TW = "pref_job_detail_language_tw";
	static final String PREF_NOTIFY_NEW_JOB = "pref_new_job_notification";
	static final String PREF_NOTIFY_NEW_JOB_LAST = "pref_new_job_notification_last";
	static final String PREF_NOTIFY_CLOSING = "pref_closing_notification";
	static final String PREF_NOTIFY_CLOSING_LAST = "pref_closing_notification_last";
	
	@Override  
    public void onCreate(Bundle savedInstanceState)  
    {  
		super.onCreate(savedInstanceState);  
		
		// the existing preference file will be read.
        addPreferencesFromResource(R.xml.preferences); 
        
        // create listener for preference change
        findPreference(PREF_SYSTEM_LANGUAGE).setOnPreferenceChangeListener(this);
        // findPreference returns the preference built from the resource just loaded, so a key
        // missing from the XML would make this chained call throw.
        findPreference(PREF_JOB_LANG_EN).setOnPreferenceChangeListener(this);
        findPreference(PREF_JOB_LANG_TW).setOnPreferenceChangeListener(this);
        findPreference(PREF_NOTIFY_NEW_JOB).setOnPreferenceChangeListener(this);
        findPreference(PREF_NOTIFY_CLOSING).setOnPreferenceChangeListener(this);
    }  
	
	@Override
	@SuppressLint("CommitPrefEdits")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	
		// Returning true lets the framework store newValue, while returning false throws the
		// change away and leaves the old value in place.
		if (preference.getKey().equals(PREF_SYSTEM_LANGUAGE)) 
		{
			String newStringValue = newValue.toString();
			
			// An empty value skips the locale change and the restart, but still reaches the final
			// return true and is stored.
			if (newStringValue.length() > 0) 
			{
				Resources res = this.getApplicationContext().getResources();
				DisplayMetrics	dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				
				// The value is compared with each language's string resource; a value matching
				// neither leaves conf.locale unchanged, yet the configuration is still reapplied
				// and the activity restarted.
				if(newStringValue.equals(this.getApplicationContext().getString(R.string.pref_job_detail_language_en)))
				{
					//change application language
					conf.locale = Locale.ENGLISH;
					
					//change job language
		            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
					// The job flags are written directly with commit so they are on disk before
					// the restart, for example English stores EN true and TW false.
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean(PREF_JOB_LANG_EN, true);
					editor.putBoolean(PREF_JOB_LANG_TW, false);
					editor.commit();				
				}
				else if(newStringValue.equals(this.getApplicationContext().getString(R.string.pref_job_detail_language_tw)))
				{
					//change application language
					conf.locale = Locale.TRADITIONAL_CHINESE;
					
					//change job language
		            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean(PREF_JOB_LANG_EN, false);
					editor.putBoolean(PREF_JOB_LANG_TW, true);
					editor.commit();
				}
				
				// Both the application resources and the default Locale are updated, so later
				// resource lookups and locale-dependent formatting use the new language.
				res.updateConfiguration(conf, dm);
				
				Locale.setDefault(conf.locale);
				
				// restart the activity to apply the new language setting
				Intent restart = getIntent();
				// Finishing and starting the same intent rebuilds the screen with the updated
				// resources.
				finish();
				startActivity(restart);
			}
		}
		
		//For job language
		else if(preference.getKey().equals(PREF_JOB_LANG_EN) || preference.getKey().equals(PREF_JOB_LANG_TW))
		{			
			// Turning a language on is always allowed; only turning one off needs the check below.
			if(((Boolean)newValue))
				return true;
			
			// at least one job language must stay enabled
			boolean enableEN = preference.getSharedPreferences().getBoolean(PREF_JOB_LANG_EN, true);
			// These are the stored values before this change, and an unset key counts as enabled.
			// For example, unchecking EN while TW is stored false shows the toast and returns
			// false, so EN stays on.
			boolean enableTW = preference.getSharedPreferences().getBoolean(PREF_JOB_LANG_TW, true);
			
			if(preference.getKey().equals(PREF_JOB_LANG_EN))
			{
				if(enableTW == false)
				{
		    		Toast.makeText(this, R.string.pref_job_detail_language_update_failed, Toast.LENGTH_LONG).show();
					return false;
				}
			}
			else
			{
				if(enableEN == false)
				{
		    		Toast.makeText(this, R.string.pref_job_detail_language_update_failed, Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		
		//For new job notification
		else if(preference.getKey().equals(PREF_NOTIFY_NEW_JOB))
		{
			// nothing extra to do, the change is accepted
		}
		
		//For closing date notification
		else if(preference.getKey().equals(PREF_NOTIFY_CLOSING))
		{
			// nothing extra to do, the change is accepted
		}
		return true;
	}
}
