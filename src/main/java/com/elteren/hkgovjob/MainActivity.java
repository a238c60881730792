/*
 * Hosts the app's single main screen: before its views are built it applies the language chosen in
 * preferences, seeds a few preference defaults, wires the navigation drawer and starts the shared
 * storage helpers. It schedules the background NotificationService through AlarmManager and may
 * show a one-off request to rate the app, handled by this class's own onClick. Drawer selections
 * either swap a fragment into the container and retitle the action bar via onSectionAttached and
 * restoreActionBar, or launch another activity. The locale captured in onCreate is compared in
 * onResume to restart the screen after a language change.
 */
package com.elteren.hkgovjob;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elteren.common.CommonInfo;

import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity 
	implements NavigationDrawerFragment.NavigationDrawerCallbacks, DialogInterface.OnClickListener{

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Set in onCreate before setRepeatingAlarm runs; setRepeatingAlarm depends on it being
	 * non-null.
	 */
	AlarmManager am;
	/**
	 * Resource locale recorded once the content view is set, so onResume can detect a later
	 * language switch.
	 */
	Locale locale = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView so the layout and its strings are
		// resolved in the preferred language.
		checkLocale();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		locale = this.getResources().getConfiguration().locale;
		
		Resources res = getApplicationContext().getResources();
		// Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty or unrecognised value leaves conf.locale as it is, so the update below just
        // re-applies the current locale.
        String value = sharedPref.getString("pref_system_language", "");
        if (value.equals(getApplicationContext().getString(R.string.pref_job_detail_language_en))){ 
        	conf.locale = Locale.ENGLISH;
        }else if (value.equals(getApplicationContext().getString(R.string.pref_job_detail_language_tw))){ 
        	conf.locale = Locale.TRADITIONAL_CHINESE;
        }
        res.updateConfiguration(conf, dm);
        Locale.setDefault(conf.locale);
        
        // Language flags are written only when absent, so a user's earlier choice is never
        // overwritten by the resource defaults.
        SharedPreferences.Editor editor = sharedPref.edit();
		// handle language setting
		if (! sharedPref.contains("pref_job_detail_language_en")){
			editor.putBoolean("pref_job_detail_language_en", Boolean.parseBoolean(getString(R.string.pref_job_detail_language_en_default)));
		}
		if (! sharedPref.contains("pref_job_detail_language_tw")){
			editor.putBoolean("pref_job_detail_language_tw", Boolean.parseBoolean(getString(R.string.pref_job_detail_language_tw_default)));
		}
		editor.commit();
		
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
	    FavouriteStorage.init(getApplicationContext());
	    DataManagerAdaptor.init(getApplicationContext());
	    
	    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	    
	    // Setup alarm
	    am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    setRepeatingAlarm();
	     
	    // Counter defaults to 1 on first launch, and each launch stores the value plus one.
	    boolean supported = sharedPref.getBoolean(CommonInfo.MARK_SUPPORTED, false);
	    int useCount = sharedPref.getInt(CommonInfo.MARK_USE_COUNT, 1);
	    // Show the support pop up depend on the use count.
	    if(!supported && useCount%CommonInfo.ShowSupportDialogCount == 0 && useCount < CommonInfo.ShowSupportDialogCount*4){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.support_us_popup_text).setTitle(R.string.support_us_popup_title);
            // The positive button routes to this activity's onClick, which opens the store page.
            builder.setPositiveButton(R.string.support_with_rating, this);
            builder.setNegativeButton(R.string.support_with_not_rating, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// do nothing
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
	    }
	    // Keeps the stored counter from growing without bound; after a reset the next launch reads
	    // 101.
	    if (useCount>100000){
	    	useCount = 100;
	    }
	    editor.putInt(CommonInfo.MARK_USE_COUNT, useCount + 1);
		editor.commit();
	}
	
	/**
	 * Creates three daily repeating wake-up alarms if none exist, then always adds a one-off run
	 * of the service one minute from now.
	 */
	@SuppressLint("NewApi") public void setRepeatingAlarm(){
		// only schedule an alarm if it doesn't already exist.
		boolean alarmUp = (PendingIntent.getService(this, 21,
		          new Intent(this, NotificationService.class).setAction(NotificationService.class.getName()), 
		          PendingIntent.FLAG_NO_CREATE) != null);
		if (! alarmUp){
			Intent intent = new Intent (this, NotificationService.class);
		    intent.setAction(NotificationService.class.getName());
		    // Random minute, and three consecutive hours starting between 19:00 and 21:00.
		    int minutes = (int) (50*Math.random())+02;
		    int hour = (int) (2.9999*Math.random())+19;
		    for(int i=0; i< 3; i++, hour++){
			    // Each hour is its own request code, so the three alarms get separate
			    // PendingIntents instead of replacing one another.
			    PendingIntent pendingIntent = PendingIntent.getService(this, hour, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			    Calendar cal = Calendar.getInstance(CommonInfo.CommonTimeZone);
			    // If that hour has already started today, the first trigger moves to tomorrow;
			    // e.g. at 20:30 with hour 20, the alarm first fires tomorrow at 20:mm. Seconds and
			    // milliseconds keep their current values.
			    if (cal.get(Calendar.HOUR_OF_DAY)>=hour){
			    	cal.add(Calendar.DAY_OF_MONTH, 1);
			    }
			    cal.set(Calendar.MINUTE, minutes);
			    cal.set(Calendar.HOUR_OF_DAY, hour);
			    am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		    }
		}
		
	    Intent serviceIntent = new Intent (this, NotificationService.class);
	    serviceIntent.setAction(NotificationService.class.getName());
	    // Request code 99 keeps this one-off alarm apart from the repeating ones, and
	    // CANCEL_CURRENT replaces any earlier pending run.
	    PendingIntent alarmPendingIntent = PendingIntent.getService(this, 99, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    // From API 19 plain set() may be delayed by the system, so setExact is used to get the
	    // one-minute run on time.
	    if (Build.VERSION.SDK_INT >= 19){ 
	    	am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 60 * 1000), alarmPendingIntent);
	    }else{
	    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 60 * 1000), alarmPendingIntent);
	    }
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Context context = getApplicationContext();
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Saved before any launch attempt, so the prompt stops appearing even if no store app can
		// be opened.
		editor.putBoolean(CommonInfo.MARK_SUPPORTED, true);
		editor.commit();
		
    	String store_url = getString(R.string.store_url);
    	if(store_url != null && store_url.length() > 0){
	    	// The store address is a prefix completed with this app's package name.
	    	Uri uri = Uri.parse(store_url + context.getPackageName());
		    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    try{ 
		        startActivity(goToMarket);
		    }catch (ActivityNotFoundException e) { 
		    	// Fallback address for when no app handles the first store URL.
		    	store_url = getString(R.string.store_url2);
		    	try{
		    		startActivity(new Intent(Intent.ACTION_VIEW,
		    				Uri.parse(store_url + context.getPackageName())));
		    	}catch (ActivityNotFoundException e2) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.support_us_rating_not_supported), Toast.LENGTH_SHORT).show();
		    	}
		    }
    	}else{
    		Toast.makeText(getApplicationContext(), getString(R.string.support_us_rating_not_supported), Toast.LENGTH_SHORT).show();
    	}
	}

	
	@Override
	public void onResume(){
		// A locale change made while away, such as from SettingsActivity, recreates this screen
		// with the same intent so every string reloads.
		if(!locale.equals(getResources().getConfiguration().locale)){
            Intent restart = getIntent();
            finish();
            startActivity(restart);
		}
        super.onResume();
	}
	
	/**
	 * Applies the saved language to the app resources and the JVM default locale; an empty
	 * preference changes nothing.
	 */
	public void checkLocale(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String value = sharedPref.getString("pref_system_language", "");
        if(value.length() > 0){
			Resources res = getApplicationContext().getResources();
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Configuration conf = res.getConfiguration();
	        if (value.equals(getApplicationContext().getString(R.string.pref_job_detail_language_en))){ 
	        	conf.locale = Locale.ENGLISH;
	        }else if (value.equals(getApplicationContext().getString(R.string.pref_job_detail_language_tw))){ 
	        	conf.locale = Locale.TRADITIONAL_CHINESE;
	        }
	        res.updateConfiguration(conf, dm);
	        Locale.setDefault(conf.locale);
        }
	}
	
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		Log.d("JobListing", "onNavigationDrawerItemSelected " + position);
		// Positions 0 and 1 show the job listing with true and false; 2 shows favourites; 3, 5 and
		// 6 leave this screen for settings, a share sheet or an email chooser without changing the
		// title.
		if(position == 0){
			// Section numbers passed to onSectionAttached are the drawer position plus one.
			onSectionAttached(position + 1);
			restoreActionBar();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, JobListingFragment.newInstance(true))
				.commit();
		} else if(position == 1){
			onSectionAttached(position + 1);
			restoreActionBar();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, JobListingFragment.newInstance(false))
				.commit();
		} else if(position == 2){
			onSectionAttached(position + 1);
			restoreActionBar();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, FavouriteJobListingFragment.newInstance())
				.commit();
		} else if(position == 3){
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if(position == 4){
			onSectionAttached(position + 1);
			restoreActionBar();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, SupportUsFragment.getInstance())
				.commit();
		}else if(position == 5){
			Intent sendIntent = new Intent();
			String subject = getString(R.string.share_app_email_subject);
			// The share text ends with the package name.
			String text = getString(R.string.share_app_email_text)+ getApplicationContext().getPackageName();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    sendIntent.setType("text/plain");
		    startActivity(sendIntent);
		}else if(position == 6){
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        emailIntent.setType("message/rfc822");
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
	        // A chooser is used because the rfc822 type may match several mail apps.
	        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_send_feedback)));
		} else if(position == 7){
			onSectionAttached(position + 1);
			restoreActionBar();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, OtherAppFragment.getInstance())
				.commit();
		} else if(position == 8){
			onSectionAttached(position + 1);
			restoreActionBar();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, AboutUsFragment.getInstance())
				.commit();
		} else{
			// Any unknown position gets an empty placeholder and keeps the current title.
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
				.commit();
		}
	}

	/**
	 * Sets mTitle from a one-based section number; numbers outside 1 to 9 leave the previous
	 * title.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case 1:
		case 2:
		case 3:
			mTitle = getString(R.string.app_name);
			break;
		case 4:
			mTitle = getString(R.string.title_setting);
			break;
		case 5:
			mTitle = getString(R.string.title_section5);
			break;
		case 6:
			mTitle = getString(R.string.title_section6);
			break;
		case 7:
			mTitle = getString(R.string.title_section7);
			break;
		case 8:
			mTitle = getString(R.string.title_section8);
			break;
		case 9:
			mTitle = getString(R.string.title_section9);
			break;
		}
	}

	/**
	 * Pushes mTitle to the action bar; call after onSectionAttached so the new title is shown.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open, the menu is left for the drawer to supply.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_favourite:
			// Shows the favourites section exactly as the drawer's third entry would.
			onNavigationDrawerItemSelected(2);
		}
		return super.onOptionsItemSelected(item);
	}

	public static class PlaceholderFragment extends Fragment {
		/**
		 * The section number is ignored; the fragment defines no view.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			return new PlaceholderFragment();
		}
	}
}
