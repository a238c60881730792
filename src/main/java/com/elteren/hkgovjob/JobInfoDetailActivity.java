/*
 * Shows the details of one government job. The activity reads a job id and a from-favourites flag
 * from its intent and passes them to an embedded fragment. It also handles the action bar:
 * favouriting, copying, sharing, adding a calendar reminder, and switching which of two languages
 * is shown. The fragment builds its language list from the same shared preferences and fills each
 * language's views from a cached JobInfo or from a background DownloadJobInfoTask. It counts the
 * languages that have not yet reported, so the swipe-refresh indicator stops only when every
 * language is done. Language toggles write preferences and restart the activity with its own
 * intent, so a new fragment reads the changed settings.
 */
package com.elteren.hkgovjob;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elteren.common.CommonInfo;
import com.elteren.common.CommonUtils;
import com.elteren.common.Lang;
import com.elteren.common.OnTaskCompleted;
import com.elteren.csb.career.JobInfo;
import com.elteren.csb.career.JobInfoDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * An activity representing a single job detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link JobInfoDetailFragment}.
 */
public class JobInfoDetailActivity extends Activity {

	/**
	 * Key for the job id, used both as an intent extra and as a fragment argument; onCreate
	 * finishes at once if the extra is absent.
	 */
	public static final String JOB_ID_TAG = "JOB_ID_TAG";
	/**
	 * Key for the flag saying the job was opened from the favourites list; it decides whether
	 * lookups go to FavouriteStorage or to DataManagerAdaptor.
	 */
	public static final String JOB_IS_FROM_FAVOURITE = "JOB_IS_FROM_FAVOURITE";
	/**
	 * Created only when the ad throttle in onCreate passes, so it stays null otherwise;
	 * displayInterstitial is reached only from this ad's own listener.
	 */
	private InterstitialAd interstitial;

	// input job id
	String mJobId = null;
	// default language
	Lang lang = Lang.English;
	// store current menu
	Menu menu = null;
	// store current locale
	Locale locale = null;
	// indicate the the job detail is from favourite list
	boolean isFromFavourite = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Captured first so that onResume can compare it and restart the screen if the
		// configuration locale changed while the activity was away.
		locale = getResources().getConfiguration().locale;

		setContentView(R.layout.activity_job_info_detail);

		// settings
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The empty default never matches the Traditional Chinese value, so a missing preference
		// keeps lang as English; lang only picks which detail is shared or put in the calendar,
		// not which views are shown.
		String value = sharedPref.getString("pref_system_language", "");
		if (value.equals(getString(R.string.pref_job_detail_language_tw))) {
			// traditional chinese
			lang = Lang.TChinese;
		}

		// Restarts reuse this same intent, so the id and the flag survive language toggles and
		// locale changes.
		mJobId = getIntent().getStringExtra(JOB_ID_TAG);
		isFromFavourite = getIntent().getBooleanExtra(JOB_IS_FROM_FAVOURITE, false);

		// validate the id first
		if (mJobId == null) {
			Toast toast = Toast.makeText(this, R.string.job_id_notavailable,
					Toast.LENGTH_SHORT);
			toast.show();
			// finish does not stop the method; it is the else branch below that keeps the rest of
			// setup from running with a null id.
			finish();
		} else {
			// The title shows the raw id; Up is handled by the home case in onOptionsItemSelected,
			// which only finishes.
			getActionBar().setTitle(mJobId);
			getActionBar().setDisplayHomeAsUpEnabled(true);

			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			JobInfoDetailFragment fragment = new JobInfoDetailFragment();
			Bundle args = new Bundle();
			// The fragment reads these arguments in onCreateView, not from the activity's intent.
			args.putString(JOB_ID_TAG, mJobId);
			args.putBoolean(JOB_IS_FROM_FAVOURITE, isFromFavourite);
			fragment.setArguments(args);

			// On recreation the FragmentManager restores the previous fragment itself, so adding
			// one here would stack a duplicate; the fragment built above is then simply discarded.
			if (savedInstanceState == null) {
				getFragmentManager().beginTransaction()
						.add(R.id.container, fragment).commit();
			}

			// The use count defaults to 1 and the last show time to 0, so with no stored time the
			// elapsed span equals the whole current epoch time and only the use count limits the
			// first showing.
			int useCount = sharedPref.getInt(CommonInfo.MARK_USE_COUNT, 1);
			// show interstitial ad banner
			long lastShowTime = sharedPref.getLong(CommonInfo.MARK_LAST_ADS, 0);
			// Both limits must pass: more uses than the support-dialog threshold plus two, and
			// more milliseconds since the last interstitial than the interval.
			if (useCount > CommonInfo.ShowSupportDialogCount + 2 
					&& (System.currentTimeMillis() - lastShowTime) > CommonInfo.ShowFullAdsInterval) {
				// Create the interstitial.
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getString(R.string.ad_unit_id_interstitial));

				// Create ad request.
				Log.i("Main", "RequestAds");
				AdRequest adRequest = new AdRequest.Builder().build();
				
				// The ad is shown as soon as loading finishes instead of at a later point in the
				// flow.
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						displayInterstitial();
					}
				});

				// Begin loading your interstitial.
				interstitial.loadAd(adRequest);
			}
		}

	}

	/**
	 * When the locale differs from the one saved in onCreate, the activity finishes and restarts
	 * with the same intent so strings and layouts reload; super.onResume still runs afterwards, as
	 * the framework requires.
	 */
	@Override
	public void onResume() {

		// Getting current app locale
		if (!locale.equals(getResources().getConfiguration().locale)) {
			// locale has been changed -> restart activity
			Intent restart = getIntent();
			finish(); // finish previous activity
			startActivity(restart);
		}

		super.onResume();
	}

	/**
	 * The isLoaded check keeps an ad that is not ready from being shown.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			// store current show time
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPref.edit();
			// The show time is committed synchronously before showing, so the next onCreate
			// measures its interval from this moment.
			editor.putLong(CommonInfo.MARK_LAST_ADS, System.currentTimeMillis());
			editor.commit();
			
			interstitial.show();
		}
	}
	
	/**
	 * The menu is kept so onOptionsItemSelected can swap the favourite icon later; an enabled
	 * language gets its "disable" title, while a disabled one keeps the title from the menu
	 * resource.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.job_info_detail, menu);

		// store the currently disabled language
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Both preferences default to true, the same as in the fragment, so a fresh install shows
		// both languages.
		boolean enableEN = sharedPref.getBoolean(
				"pref_job_detail_language_en", true);
		boolean enableTW = sharedPref.getBoolean(
				"pref_job_detail_language_tw", true);

		if (enableEN) {
			menu.findItem(R.id.action_show_en).setTitle(
					getString(R.string.jid_action_disable_en));
		}
		if (enableTW) {
			menu.findItem(R.id.action_show_tw).setTitle(
					getString(R.string.jid_action_disable_tw));
		}

		// init the favourite icon
		FavouriteStorage fs = FavouriteStorage.getInstance();
		// Only favourites get the filled icon; any other job keeps the icon declared in the menu
		// resource.
		if (fs.isFavourite(mJobId)) {
			menu.findItem(R.id.action_add_favourite).setIcon(
					R.drawable.ic_action_important);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		JobInfo jobInfo = null;
		// Cases that return true consume the event; the refused language toggles and the calendar
		// action break instead and reach the superclass handler at the end.
		switch (item.getItemId()) {
		case R.id.action_add_favourite:
			// if it is already a favourite, remove it
			// else add to the favourite list
			FavouriteStorage fs = FavouriteStorage.getInstance();

			// The same button toggles the state: a stored favourite is removed, otherwise the
			// JobInfo is looked up and added, and the icon follows the new state.
			if (fs.isFavourite(mJobId)) {
				// second click to remove the item from favourite
				fs.remove(mJobId);

				MenuItem mi = menu.findItem(R.id.action_add_favourite);
				mi.setIcon(R.drawable.ic_action_not_important);
			} else {
				// first click to add the job to favourite
				if (isFromFavourite) {
					// A job opened from favourites is read back from FavouriteStorage, otherwise
					// from DataManagerAdaptor; a null result leaves the favourite state and the
					// icon unchanged.
					jobInfo = fs.getJobInfo(mJobId);
				} else {
					jobInfo = DataManagerAdaptor.getInstance().getJobInfo(mJobId);
				}

				if (jobInfo == null) {
					CharSequence text = getString(R.string.jid_toast_add_favourite_failed);
					Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					fs.add(mJobId, jobInfo);

					MenuItem mi = menu.findItem(R.id.action_add_favourite);
					mi.setIcon(R.drawable.ic_action_important);
				}
			}
			return true;
		case R.id.action_copy_all:
			// copy the displayed job detail to the clipboard

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// These are the same preferences the fragment used, so the copied languages match the
			// views that are visible.
			boolean enableEN = sharedPref.getBoolean(
					"pref_job_detail_language_en", true);
			boolean enableTW = sharedPref.getBoolean(
					"pref_job_detail_language_tw", true);

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// getJobDetailText reads the fragment's TextViews, so the copy is exactly what is
			// displayed now, including placeholder text for fields still loading.
			ClipData clip = ClipData.newPlainText("job",
					getJobDetailText(enableEN, enableTW));
			clipboard.setPrimaryClip(clip);

			Toast.makeText(this, R.string.jid_toast_copy_all, Toast.LENGTH_SHORT)
					.show();

			return true;
		case R.id.action_show_tw:
			sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPref.edit();

			// Refusing when English is already off keeps at least one language on. With EN=true
			// and TW=true, a click writes TW=false and restarts; with EN=false, only the toast
			// appears and nothing is written.
			enableEN = sharedPref.getBoolean("pref_job_detail_language_en",
					true);
			enableTW = sharedPref.getBoolean("pref_job_detail_language_tw",
					true);

			// disable the display if the other language has been already
			// disabled
			if (!enableEN)
			{
				Toast.makeText(this, R.string.jid_toast_not_apply_lang_change,
						Toast.LENGTH_SHORT).show();
				break;
			}

			// The value is inverted rather than set, so the same item both hides and shows the
			// language.
			editor.putBoolean("pref_job_detail_language_tw", !enableTW);
			editor.commit();

			// restart activity to reflect the update
			Intent restart = getIntent();
			// The restarted activity creates a new fragment, whose onCreateView reads the updated
			// preference and builds a new language list.
			finish(); // finish previous activity
			startActivity(restart);
			return true;

		case R.id.action_show_en:
			sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			editor = sharedPref.edit();

			// Mirrors the Traditional Chinese toggle: with TW already off, switching English off
			// is refused, so the screen never has zero languages.
			enableEN = sharedPref.getBoolean("pref_job_detail_language_en",
					true);
			enableTW = sharedPref.getBoolean("pref_job_detail_language_tw",
					true);

			// disable the display if the other language has been already
			// disabled
			if (!enableTW)
			{
				Toast.makeText(this, R.string.jid_toast_not_apply_lang_change,
						Toast.LENGTH_SHORT).show();
				break;
			}

			editor.putBoolean("pref_job_detail_language_en", !enableEN);
			editor.commit();

			// restart activity to reflect the update
			restart = getIntent();
			finish(); // finish previous activity
			startActivity(restart);

			return true;
		case R.id.action_share: {
			// Same source choice as the favourite action; an unknown id, or a JobInfo with no
			// details, ends in the not-available toast.
			if (isFromFavourite) {
				jobInfo = FavouriteStorage.getInstance().getJobInfo(mJobId);
			} else {
				jobInfo = DataManagerAdaptor.getInstance().getJobInfo(mJobId);
			}

			if (jobInfo != null && jobInfo.mLanguage2JobInfoDetail.size() > 0) {
				JobInfoDetail jobInfoDetail = jobInfo.mLanguage2JobInfoDetail
						.get(lang);
				// If there is no detail for lang, any available language's detail is used; the
				// size() > 0 check above guarantees that next() has an element.
				if (jobInfoDetail == null) {
					jobInfoDetail = jobInfo.mLanguage2JobInfoDetail.values()
							.iterator().next();
				}
				Intent sendIntent = new Intent();
				String subject = getString(R.string.jid_action_share_subject);
				String text = getString(R.string.jid_action_share_text);

				// Each placeholder in the resource strings is replaced in turn; [N_CS] becomes one
				// of two strings depending on isCivilService.
				subject = subject.replace("[POSITION]", jobInfoDetail.mJobTitle);
				text = text.replace("[POSITION]", jobInfoDetail.mJobTitle);
				text = text.replace(
						"[N_CS]",
						jobInfo.isCivilService ? getString(R.string.jid_action_share_text_cs)
								: getString(R.string.jid_action_share_text_ncs));
				text = text.replace("[DEPARTMENT]", jobInfoDetail.mDepartment);
				text = text.replace("[URL]", jobInfoDetail.mURL);
				text = text.replace("[APP_NAME]", getString(R.string.app_name));
				text = text.replace("[APP_LINK]", getString(R.string.store_url2));
				// The package name is appended after the whole text, so it follows whatever the
				// share template ends with.
				text += getApplicationContext().getPackageName();

				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				// ACTION_SEND with type text/plain lets the system offer every app that accepts
				// plain text.
				startActivity(sendIntent);
			} else {
				Toast toast = Toast.makeText(this, R.string.job_id_notavailable,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}

			return true;
		case R.id.action_add_to_calendar:
			if (isFromFavourite) {
				jobInfo = FavouriteStorage.getInstance().getJobInfo(mJobId);
			} else {
				jobInfo = DataManagerAdaptor.getInstance().getJobInfo(mJobId);
			}

			if (jobInfo != null && jobInfo.mLanguage2JobInfoDetail.size() > 0) {
				JobInfoDetail jobInfoDetail = jobInfo.mLanguage2JobInfoDetail
						.get(lang);
				if (jobInfoDetail == null) {
					jobInfoDetail = jobInfo.mLanguage2JobInfoDetail.values()
							.iterator().next();
				}

				// without a closing date the current time is used
				Calendar cal = new GregorianCalendar();
				// Example: a closing time of 17:00 moves the start to 16:00, and the end time
				// below adds 60*60*1000 ms, giving an event from 16:00 to 17:00.
				if (jobInfoDetail.mOClosingDate != null) {
					cal.setTime(jobInfoDetail.mOClosingDate);
					cal.add(Calendar.HOUR, -1); // reduce the time to have one
												// hour reminding before the
												// closing time
				}

				try {
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setData(CalendarContract.Events.CONTENT_URI);

					intent.putExtra(
							CalendarContract.Events.TITLE,
							jobInfoDetail.mJobTitle
									+ " "
									+ getString(R.string.jid_action_add_to_calendar_deadline));
					// A null department becomes an empty location rather than a null extra.
					intent.putExtra(
							CalendarContract.Events.EVENT_LOCATION,
							(jobInfoDetail.mDepartment == null) ? "" : jobInfoDetail.mDepartment);

					// Setting dates
					intent.putExtra(CalendarContract.Events.ALL_DAY, false);
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
							cal.getTime().getTime());
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
							cal.getTime().getTime() + 60 * 60 * 1000);

					// If no app handles the insert intent, ActivityNotFoundException is caught and
					// a toast is shown instead; Error is caught the same way.
					startActivity(intent);
				} catch (Error | ActivityNotFoundException e) {
					Toast.makeText(this,
							R.string.job_id_add_calendar_not_supported,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.job_id_notavailable, Toast.LENGTH_SHORT)
						.show();
			}
			// Uses break rather than return true, so this action also reaches
			// super.onOptionsItemSelected.
			break;
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the clipboard text as blocks: a heading label wrapped in five dashes, then the
	 * English and/or Traditional Chinese value lines as enabled, with every line ending in CRLF.
	 * The added date, closing date and enquiry telephone blocks each have one shared value view,
	 * so they are copied whatever the flags. The views are found through the activity because the
	 * fragment's layout sits inside the activity's view hierarchy.
	 */
	private String getJobDetailText(boolean enableEN, boolean enableTW) {
		StringBuilder jobDetail = new StringBuilder();
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_job_title_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_job_title_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_job_title_tw)).getText().toString()).append("\r\n");
		}
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_job_department_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_job_department_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_job_department_tw)).getText().toString()).append("\r\n");
		}
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_job_division_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_job_division_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_job_division_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_add_date_text)).getText().toString()).append("-----").append("\r\n");
		jobDetail.append((((TextView)findViewById(R.id.jid_add_date_value)).getText().toString())).append("\r\n");
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_job_close_date_text)).getText().toString()).append("-----").append("\r\n");
		jobDetail.append((((TextView)findViewById(R.id.jid_job_close_date_value)).getText().toString())).append("\r\n");
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_salary_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_salary_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_salary_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_entry_req_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_entry_req_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_entry_req_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_note_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_note_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_note_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_duties_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_duties_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_duties_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_toa_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_toa_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_toa_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_gen_notes_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_gen_notes_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_gen_notes_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_how_to_apply_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_how_to_apply_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_how_to_apply_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_enquiry_addr_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_enquiry_addr_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_enquiry_addr_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_enquiry_tel_text)).getText().toString()).append("-----").append("\r\n");
		jobDetail.append((((TextView)findViewById(R.id.jid_enquiry_tel_value)).getText().toString())).append("\r\n");
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_news_advertise_date_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_news_advertise_date_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_news_advertise_date_tw)).getText().toString()).append("\r\n");
		}
		
		jobDetail.append("-----").append(((TextView)findViewById(R.id.jid_app_via_internet_text)).getText().toString()).append("-----").append("\r\n");
		if (enableEN) {
			jobDetail.append(((TextView)findViewById(R.id.jid_app_via_internet_en)).getText().toString()).append("\r\n");
		}
		if (enableTW) {
			jobDetail.append(((TextView)findViewById(R.id.jid_app_via_internet_tw)).getText().toString()).append("\r\n");
		}
		
		
		
		// With both flags false, only the headings and the three single-value blocks would remain;
		// the menu toggles refuse to reach that state.
		return jobDetail.toString();
	}

	/**
	 * A fragment displaying the job details in the enabled languages.
	 */
	public static class JobInfoDetailFragment extends Fragment implements
			OnTaskCompleted, SwipeRefreshLayout.OnRefreshListener {

		/**
		 * Filled from the fragment arguments in onCreateView.
		 */
		String mJobId = null;
		// languages to be displayed
		Lang[] langList = null;
		/**
		 * Root of the inflated layout; every lookup in updateViewVisibility and updateData goes
		 * through it, so they must run after onCreateView assigns it.
		 */
		View rootView = null;
		/**
		 * One object shared by all languages; updateData shows a language only if this object's
		 * mLanguage2JobInfoDetail map holds an entry for it.
		 */
		JobInfo jobInfo = null;
		// indicate the the job detail is from favourite list
		boolean isFromFavourite = false;

		/**
		 * At most one running task per language, keyed by Lang. Entries are removed on completion
		 * and cleared on destroy, so the map's size is the number of downloads still pending.
		 */
		HashMap<Lang, DownloadJobInfoTask> downloadList = new HashMap<Lang, DownloadJobInfoTask>();
		SwipeRefreshLayout swipeLayout = null;
		/**
		 * Counts languages whose updateData has not run yet; updateData decrements it and turns
		 * the indicator off when it reaches zero.
		 */
		int refreshCount = 0; // keep track the number of refresh tasks which are
								// not completed.

		public JobInfoDetailFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_job_info_detail,
					container, false);

			mJobId = getArguments().getString(JOB_ID_TAG);
			isFromFavourite = getArguments().getBoolean(JOB_IS_FROM_FAVOURITE,
					false);

			// Uses the same keys and the same true defaults as the activity's menu code.
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			// check enable

			boolean enableEng = sharedPref.getBoolean(
					"pref_job_detail_language_en", true);

			boolean enableTChi = sharedPref.getBoolean(
					"pref_job_detail_language_tw", true);

			// Capacity two because at most English and Traditional Chinese are added, in that
			// order, which is also the order in which they are loaded below.
			ArrayList<Lang> langListTmp = new ArrayList<Lang>(2);
			if (enableEng) {
				langListTmp.add(Lang.English);
			}

			if (enableTChi) {
				langListTmp.add(Lang.TChinese);
			}

			// If both preferences were false, the array would be empty, no language views would be
			// shown and refreshCount would start at zero.
			langList = langListTmp.toArray(new Lang[langListTmp.size()]);

			swipeLayout = (SwipeRefreshLayout) rootView
					.findViewById(R.id.jid_swipe_container);
			swipeLayout.setOnRefreshListener(this);
			swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);

			// wait 1 second before setting the swipe refresh indicator
			new Handler().postDelayed(new Runnable() {
				// Data that is already cached is shown synchronously below, so the one-second
				// delay keeps it from flashing the indicator; the indicator appears only if some
				// download is still in downloadList when this runs.
				@Override
				public void run() {
					System.out.println("refresh:" + downloadList.size());
					// only show refresh if there are still ongoing refresh
					// tasks
					if (downloadList.size() > 0) {
						swipeLayout.setRefreshing(true);
					}
				}
			}, 1000);

			// For a favourite, the stored copy is preferred and the search data is the fallback;
			// otherwise only the search data is consulted.
			if (isFromFavourite) {
				jobInfo = FavouriteStorage.getInstance().getJobInfo(mJobId);

				if (jobInfo == null) {
					// try to get it from search
					jobInfo = DataManagerAdaptor.getInstance().getJobInfo(mJobId);
				}
			} else {
				jobInfo = DataManagerAdaptor.getInstance().getJobInfo(mJobId);
			}

			// Set before the loop because cached languages decrement it at once. Example: English
			// is cached and Traditional Chinese is not, so the count starts at 2, English's update
			// makes it 1, and Traditional Chinese's completion later brings it to 0 and stops the
			// indicator.
			refreshCount = langList.length;
			for (Lang lang : langList) {
				// show the views of each enabled language
				updateViewVisibility(lang, View.VISIBLE);
				// A job id known to neither source has nothing to download, so updateData reports
				// the failure at once.
				if (jobInfo == null || jobInfo
						.mLanguage2JobInfoDetail.containsKey(lang)) {
					// if the data has been downloaded already,
					// no need to download again.
					updateData(lang);
				} else {
					// download the data in background
					DownloadJobInfoTask downloadTask = new DownloadJobInfoTask(
							this);
					downloadList.put(lang, downloadTask);
					// The task receives the id and the language name as strings, and reports back
					// through onTaskCompleted on this fragment.
					downloadTask.execute(mJobId, lang.toString());
				}
			}
			
			// A banner ad is requested on every view creation, independent of the activity's
			// interstitial throttle.
			AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);

			return rootView;
		}

		/**
		 * Shows or hides one language's views. The telephone and closing date value views are
		 * shared, so both branches set them and they keep the visibility of the last call.
		 */
		public void updateViewVisibility(Lang lang, int visibility) {
			if (lang == Lang.English) {
				rootView.findViewById(R.id.jid_job_title_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_job_department_en)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_job_division_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_salary_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_entry_req_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_note_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_duties_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_toa_en).setVisibility(visibility);
				rootView.findViewById(R.id.jid_gen_notes_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_how_to_apply_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_enquiry_addr_en).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_enquiry_tel_value)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_closing_date_value)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_news_advertise_date_en)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_app_via_internet_en)
						.setVisibility(visibility);
			} else {
				rootView.findViewById(R.id.jid_job_title_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_job_department_tw)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_job_division_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_salary_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_entry_req_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_note_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_duties_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_toa_tw).setVisibility(visibility);
				rootView.findViewById(R.id.jid_gen_notes_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_how_to_apply_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_enquiry_addr_tw).setVisibility(
						visibility);
				rootView.findViewById(R.id.jid_enquiry_tel_value)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_closing_date_value)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_news_advertise_date_tw)
						.setVisibility(visibility);
				rootView.findViewById(R.id.jid_app_via_internet_tw)
						.setVisibility(visibility);
			}
		}

		// FROM OnTaskCompleted
		@Override
		public void onTaskCompleted(Object... objects) {
			// The second callback argument is cast to the Lang the task was started for; the first
			// argument is not used here.
			Lang lang = (Lang) objects[1];

			// Removed before the update, so the delayed indicator check and onRefresh treat this
			// language as no longer downloading.
			downloadList.remove(lang);

			updateData(lang);
		}

		// do the data update
		public void updateData(Lang lang) {
			// A missing JobInfo, or a language with no detail entry, goes to the failure toast; in
			// either case refreshCount is still decremented, so the indicator cannot stay on.
			if (jobInfo != null
					&& jobInfo.mLanguage2JobInfoDetail.containsKey(lang)) {

				JobInfoDetail jobInfoDetail = jobInfo.mLanguage2JobInfoDetail
						.get(lang);

				TextView jobTitleTextView = null;
				TextView departmentTextView = null;
				TextView divisionTextView = null;
				TextView salaryTextView = null;
				TextView entry_reqTextView = null;
				TextView noteTextView = null;
				TextView dutiesTextView = null;
				TextView toaTextView = null;
				TextView gen_notesTextView = null;
				TextView how_to_applyTextView = null;
				TextView enquiry_addrTextView = null;
				TextView enquiry_telTextView = null;
				TextView close_dateTextView = null;
				TextView news_advertise_dateTextView = null;
				TextView app_via_internetTextView = null;
				TextView add_dateTextView = null;

				TextView job_close_dateTextView = null;

				// Only two languages exist, so anything other than English uses the _tw views. The
				// telephone, closing date, add date and job close date views are the same in both
				// branches and show the last language updated.
				if (lang == Lang.English) {
					jobTitleTextView = (TextView) rootView
							.findViewById(R.id.jid_job_title_en);
					departmentTextView = (TextView) rootView
							.findViewById(R.id.jid_job_department_en);
					divisionTextView = (TextView) rootView
							.findViewById(R.id.jid_job_division_en);
					salaryTextView = (TextView) rootView
							.findViewById(R.id.jid_salary_en);
					entry_reqTextView = (TextView) rootView
							.findViewById(R.id.jid_entry_req_en);
					noteTextView = (TextView) rootView
							.findViewById(R.id.jid_note_en);
					dutiesTextView = (TextView) rootView
							.findViewById(R.id.jid_duties_en);
					toaTextView = (TextView) rootView
							.findViewById(R.id.jid_toa_en);
					gen_notesTextView = (TextView) rootView
							.findViewById(R.id.jid_gen_notes_en);
					how_to_applyTextView = (TextView) rootView
							.findViewById(R.id.jid_how_to_apply_en);
					enquiry_addrTextView = (TextView) rootView
							.findViewById(R.id.jid_enquiry_addr_en);
					enquiry_telTextView = (TextView) rootView
							.findViewById(R.id.jid_enquiry_tel_value);
					close_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_closing_date_value);
					news_advertise_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_news_advertise_date_en);
					app_via_internetTextView = (TextView) rootView
							.findViewById(R.id.jid_app_via_internet_en);
					add_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_add_date_value);
					job_close_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_job_close_date_value);
				} else // TChinese
				{
					jobTitleTextView = (TextView) rootView
							.findViewById(R.id.jid_job_title_tw);
					departmentTextView = (TextView) rootView
							.findViewById(R.id.jid_job_department_tw);
					divisionTextView = (TextView) rootView
							.findViewById(R.id.jid_job_division_tw);
					salaryTextView = (TextView) rootView
							.findViewById(R.id.jid_salary_tw);
					entry_reqTextView = (TextView) rootView
							.findViewById(R.id.jid_entry_req_tw);
					noteTextView = (TextView) rootView
							.findViewById(R.id.jid_note_tw);
					dutiesTextView = (TextView) rootView
							.findViewById(R.id.jid_duties_tw);
					toaTextView = (TextView) rootView
							.findViewById(R.id.jid_toa_tw);
					gen_notesTextView = (TextView) rootView
							.findViewById(R.id.jid_gen_notes_tw);
					how_to_applyTextView = (TextView) rootView
							.findViewById(R.id.jid_how_to_apply_tw);
					enquiry_addrTextView = (TextView) rootView
							.findViewById(R.id.jid_enquiry_addr_tw);
					enquiry_telTextView = (TextView) rootView
							.findViewById(R.id.jid_enquiry_tel_value);
					close_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_closing_date_value);
					news_advertise_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_news_advertise_date_tw);
					app_via_internetTextView = (TextView) rootView
							.findViewById(R.id.jid_app_via_internet_tw);
					add_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_add_date_value);
					job_close_dateTextView = (TextView) rootView
							.findViewById(R.id.jid_job_close_date_value);
				}

				// Title and department are passed as they are, while every other field falls back
				// to the not-available string when null.
				CommonUtils.fromHtml(jobTitleTextView, jobInfoDetail.mJobTitle);
				CommonUtils.fromHtml(departmentTextView,
						jobInfoDetail.mDepartment);
				CommonUtils
						.fromHtml(
								divisionTextView,
								(jobInfoDetail.mDivision == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mDivision);
				CommonUtils
						.fromHtml(
								salaryTextView,
								(jobInfoDetail.mSalary == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mSalary);
				CommonUtils
						.fromHtml(
								entry_reqTextView,
								(jobInfoDetail.mEntryRequirements == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mEntryRequirements);
				CommonUtils
						.fromHtml(
								noteTextView,
								(jobInfoDetail.mNote == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mNote);
				CommonUtils
						.fromHtml(
								dutiesTextView,
								(jobInfoDetail.mDuties == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mDuties);
				CommonUtils
						.fromHtml(
								toaTextView,
								(jobInfoDetail.mTermsofAppointment == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mTermsofAppointment);
				CommonUtils
						.fromHtml(
								gen_notesTextView,
								(jobInfoDetail.mGeneralNotes == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mGeneralNotes);
				CommonUtils
						.fromHtml(
								how_to_applyTextView,
								(jobInfoDetail.mHowtoapply == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mHowtoapply);
				CommonUtils
						.fromHtml(
								enquiry_addrTextView,
								(jobInfoDetail.mEnquiryAddress == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mEnquiryAddress);
				CommonUtils
						.fromHtml(
								enquiry_telTextView,
								(jobInfoDetail.mEnquiryTelephone == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mEnquiryTelephone);
				CommonUtils
						.fromHtml(
								close_dateTextView,
								(jobInfoDetail.mClosingDate == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mClosingDate);
				CommonUtils
						.fromHtml(
								news_advertise_dateTextView,
								(jobInfoDetail.mNewspaperAdvertisedandDate == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mNewspaperAdvertisedandDate);
				CommonUtils
						.fromHtml(
								app_via_internetTextView,
								(jobInfoDetail.mApplicationViaInternet == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mApplicationViaInternet);
				CommonUtils
						.fromHtml(
								add_dateTextView,
								(jobInfoDetail.mAdvertisingDate == null) ? getString(R.string.jid_notavailable)
										: jobInfoDetail.mAdvertisingDate);
				// The closing-date line is the text date plus a countdown computed from the parsed
				// date; a null parsed date leaves the text unchanged.
				String closingDate = jobInfoDetail.mClosingDate;
				Date closeDate = jobInfoDetail.mOClosingDate;
				Date currentDate = new Date();
				int days_to_hurry = 3;
				if (closeDate != null) {
					long dateDiffTime = closeDate.getTime()
							- currentDate.getTime();
					if (dateDiffTime > 0) {
						// Whole days come from integer division and hours from the remainder.
						// Example: 2 days 5 hours left gives d=2, shown in days; 20 hours left
						// gives d=0, shown as 20 hours. Both are within days_to_hurry, so the
						// hurry tag shows whenever d is at most 3, that is, under four full days.
						long d = dateDiffTime / DateUtils.DAY_IN_MILLIS;
						long h = (dateDiffTime % DateUtils.DAY_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS;
						closingDate += " "
								+ getString(R.string.jid_to_closing_date_text)
								+ ((d > 0) ? (d + getString(R.string.jid_to_closing_date_day)) : (h + getString(R.string.jid_to_closing_date_hour)))
								+ getString(R.string.jid_to_closing_date_text_end);
						if (d <= days_to_hurry) {
							rootView.findViewById(R.id.jid_tag_hurry)
									.setVisibility(View.VISIBLE);
						}
					} else { // expired
						// A difference of zero or less counts as expired and appends the expiry
						// text without a countdown.
						closingDate += " "
								+ getString(R.string.jid_to_closing_date_expiry);
					}
				}

				// Set with plain setText, unlike the other fields, which go through
				// CommonUtils.fromHtml.
				job_close_dateTextView.setText(closingDate);

				// new item tag
				Date postDate = jobInfoDetail.mOAdvertisingDate;
				if (postDate != null) {
					long dateDiffTime = currentDate.getTime()
							- postDate.getTime();
					if (dateDiffTime > 0) {
						// Days since posting are truncated, so 1.9 days gives d=1; the tag shows
						// when this is at most JobCommonInfo.days_to_new, and a posting date in
						// the future never shows it.
						long d = dateDiffTime / DateUtils.DAY_IN_MILLIS;
						if (d <= JobCommonInfo.days_to_new) {
							rootView.findViewById(R.id.jid_tag_new)
									.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			else {
				Toast.makeText(getActivity(),
						getString(R.string.jid_toast_error_failed_to_load),
						Toast.LENGTH_SHORT).show();
			}

			refreshCount--;
			// Only the last outstanding language turns the indicator off; refreshes started later
			// raise the count again in onRefresh.
			if (refreshCount == 0) {
				swipeLayout.setRefreshing(false);
			}
		}

		/**
		 * Skipping languages already in downloadList means a swipe during a running download
		 * neither starts a second task nor counts that language twice. Example: with both
		 * languages idle, one swipe adds 2 to refreshCount and starts two tasks.
		 */
		@Override
		public void onRefresh() {
			// only start a refresh for languages without a running download
			for (Lang lang : langList) {
				if (!downloadList.containsKey(lang)) {
					refreshCount++;

					// start refresh data
					DownloadJobInfoTask downloadTask = new DownloadJobInfoTask(
							this);
					downloadList.put(lang, downloadTask);
					downloadTask.execute(mJobId, lang.toString());
				}
			}
		}

		/**
		 * Asks each pending task to stop, with interruption; clearing the map also means a delayed
		 * indicator check that is still pending sees no downloads.
		 */
		@Override
		public void onDestroy() {
			// cancel any download tasks which are running
			for (DownloadJobInfoTask task : downloadList.values()) {
				if (task != null) {
					task.cancel(true);
				}
			}
			downloadList.clear();

			super.onDestroy();
		}
	}

}
