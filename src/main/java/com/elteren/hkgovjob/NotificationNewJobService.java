/*
 * Checks at most once per day of year for vacancies posted since the last check and posts one
 * notification summarising them. Each start request spawns a LoadDataThread, which calls the
 * synchronized showNotification, so repeated starts run one after another. showNotification reads
 * the stored last-check time and loads job summaries through a new DataManager in the preferred
 * language. It then collects titles from both job lists whose posting date is past a threshold,
 * posts the notification, saves the current time and stops the service for that start id.
 * setLocale switches the application resources so the later string lookups come out in the chosen
 * language.
 */
package com.elteren.hkgovjob;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.elteren.common.CommonInfo;
import com.elteren.common.Lang;
import com.elteren.csb.career.DataManager;
import com.elteren.csb.career.JobInfo;
import com.elteren.csb.career.JobInfoSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotificationNewJobService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Overriding onStartCommand below without calling the superclass means the platform's default
	 * forwarding to onStart is skipped, so each start request is handled by only one of these two
	 * methods.
	 */
	@Override	
	public void onStart(Intent intent, int startId) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Default true: the check runs until the user turns new-job notifications off.
		boolean enableNotification = sharedPref.getBoolean("pref_new_job_notification", true);
		if (enableNotification)
			new LoadDataThread(this, startId).start();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean enableNotification = sharedPref.getBoolean("pref_new_job_notification", true);
		if (enableNotification)
			new LoadDataThread(this, startId).start();
		
		// If the process is killed mid-check, the service is not recreated on its own; the check
		// reruns at the next explicit start because the last-check time has not been saved yet.
		return START_NOT_STICKY;
	}
	
	/**
	 * Runs the check off the main thread, since data loading and bitmap decoding happen inside it;
	 * it carries the start id so stopSelf matches this request.
	 */
	class LoadDataThread extends Thread {
		NotificationNewJobService njs = null;
		int startId;
		public LoadDataThread(NotificationNewJobService njs, int startId) {
			this.njs = njs;
			this.startId = startId;
		}
		
		public void run() {
			njs.showNotification(startId);
		}
	}


	/**
	 * Holding the service lock makes a second thread wait; it then reads the time saved by the
	 * first and skips if that time falls on the same day of year.
	 */
	private synchronized void showNotification(int startId) {
		String contentText = "";

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long newJobNotificationLastTime = sharedPref.getLong("pref_new_job_notification_last", 0);
		try {
			// get last prompt notification date
			Calendar promptDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			Calendar currentDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			// A stored value of 0 means no check has run yet.
			if (newJobNotificationLastTime > 0)
				promptDate.setTimeInMillis(newJobNotificationLastTime);
			else 
				//if first time let prompt date start from 1 day ago
				promptDate.add(Calendar.DATE, -1);

			// Example: a last check at 09:00 on day 40 and a current time of 18:00 on day 40 give
			// equal values, so nothing is loaded; at 08:00 on day 41 they differ and the check
			// runs.
			if (promptDate.get(Calendar.DAY_OF_YEAR) != currentDate.get(Calendar.DAY_OF_YEAR)) {
				// load new job info
				String pref_job_language =  sharedPref.getString("pref_system_language", "");
				Lang lang = Lang.TChinese; //default 
				// The case-insensitive match against the English label selects English data; any
				// other value, including the empty default, keeps Traditional Chinese.
				if (pref_job_language.equalsIgnoreCase(getString(R.string.pref_job_detail_language_en)))
					lang = Lang.English;

				// Must run before the getString calls below, because they read the resources this
				// reconfigures.
				setLocale(pref_job_language);

				DataManager dma = new DataManager();
				dma.retrieveJobSummary(lang);

				// The threshold is the last check day at hour 23, with the stored minutes and
				// seconds kept, and a job counts only if posted strictly after it. Example: a
				// check at 10:15 on day 40 gives 23:15 on day 40, so a job posted at 00:00 on day
				// 41 is new and one posted on day 40 is not.
				promptDate.set(Calendar.HOUR_OF_DAY, 23);
				Calendar postDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
				JobInfo[] jobInfoList = null;

				JobInfoSummary ci;
				//check CS jobs 
				jobInfoList = dma.getJobInfoList(true);
				//check new job
				ArrayList<String> jobNameCSArray = new ArrayList<String>();
				// Jobs with no entry for the chosen language, or with no posting date, are
				// skipped.
				for (JobInfo ji : jobInfoList) {
					if (ji.mLanguage2JobInfo.containsKey(lang)) {
						ci = ji.mLanguage2JobInfo.get(lang);
						if (ci.mOPostingDate != null) {
							postDate.setTime(ci.mOPostingDate);
							if (promptDate.before(postDate))
								jobNameCSArray.add(ci.mJobTitle);
						}
					}
				}

				//check NCS jobs
				jobInfoList = dma.getJobInfoList(false);
				//check new job
				ArrayList<String> jobNameNCSArray = new ArrayList<String>();
				for (JobInfo ji : jobInfoList) {
					if (ji.mLanguage2JobInfo.containsKey(lang)) {
						ci = ji.mLanguage2JobInfo.get(lang);
						if (ci.mOPostingDate != null) {
							postDate.setTime(ci.mOPostingDate);
							if (promptDate.before(postDate))
								jobNameNCSArray.add(ci.mJobTitle);
						}
					}
				}

				// When neither list has a match, nothing is posted, but the time below is still
				// saved, so the day is not checked again.
				if (jobNameNCSArray.size() > 0 || jobNameCSArray.size() > 0) {
					//show notification
					if (jobNameCSArray.size() > 0) 
						contentText += jobNameCSArray.size() + " " + getString(R.string.notification_civil_service) + " ";

					if (jobNameNCSArray.size() > 0) {
						if (jobNameCSArray.size() > 0) 
							contentText += getString(R.string.notification_new_job_title_conj) + " ";

						// Labels follow the string resources. For example, 2 civil and 3 non-civil
						// jobs give "2 <civil> <conj> 3 <non-civil> <vacancies>".
						contentText += jobNameNCSArray.size() + " " + getString(R.string.notification_non_civil_service) + " ";
					}

					contentText += getString(R.string.notification_new_job_title_vacn); 

					Bitmap notiIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
					NotificationCompat.Builder mBuilder =	new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification_icon)
					.setLargeIcon(notiIcon)
					.setContentTitle(getText(R.string.notification_new_job))
					.setContentText(contentText)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true);

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(getText(R.string.notification_new_job));
					int jobListCount = 0;
					for (String jobTitle : jobNameCSArray) {
						// The test is '>' and not '>=', so up to notification_job_list_count + 1
						// titles are added across both loops.
						if (jobListCount > JobCommonInfo.notification_job_list_count)
							break;

						jobListCount += 1;
						inboxStyle.addLine(getText(R.string.notification_civil_short) + jobTitle);
					}

					for (String jobTitle : jobNameNCSArray) {
						// The ellipsis is added only here; if the first list alone reaches the
						// limit and the second list is empty, no ellipsis appears.
						if (jobListCount > JobCommonInfo.notification_job_list_count) {
							inboxStyle.addLine("...");
							break;
						}

						jobListCount += 1;
						inboxStyle.addLine(getText(R.string.notification_non_civil_short) + jobTitle);
					}

					mBuilder.setStyle(inboxStyle);

					Intent resultIntent = new Intent (this, MainActivity.class);
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					// Adds the activity's declared parents so Back from the opened screen goes
					// through them.
					stackBuilder.addParentStack(MainActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					// The fixed id makes a new notification replace any earlier one still showing.
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// mId allows you to update the notification later on.
					mNotificationManager.notify(R.string.notification_new_job, mBuilder.build());
				}

				//save last notification prompted date
				SharedPreferences.Editor editor = sharedPref.edit();
				// This is reached only if nothing above threw; after an exception the time stays
				// unsaved and the next start retries.
				editor.putLong("pref_new_job_notification_last", currentDate.getTimeInMillis());
				editor.commit();
			}
		} catch (Exception ex) {
			Log.e("NotificationNewJobReceiver", "Check new job failed", ex);
		}
		
		// Stops the service only if this is the most recent start id, so a later queued check is
		// not cut short.
		stopSelf(startId);
	}
	
	/**
	 * Changes the shared application Resources configuration and the JVM default locale. A value
	 * matching neither label keeps the current locale but still reapplies it.
	 */
	public void setLocale(String value) {
		Resources resources; 
		Configuration configuration; 
		DisplayMetrics displayMetrics; 
		resources = getApplicationContext().getResources(); 
		displayMetrics = resources.getDisplayMetrics(); 
		configuration = resources.getConfiguration(); 

		if (value.equals(getApplicationContext().getString(R.string.pref_job_detail_language_en))) {
			configuration.locale = Locale.ENGLISH; 
		} 
		else if (value.equals(getApplicationContext().getString(R.string.pref_job_detail_language_tw))) { 
			configuration.locale = Locale.TRADITIONAL_CHINESE; 
		}

		resources.updateConfiguration(configuration, displayMetrics);
		Locale.setDefault(configuration.locale);
	}
}
