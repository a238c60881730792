/*
 * Runs two daily checks in one background pass: jobs closing within about three days, and jobs
 * posted since the last check, each with its own notification. Start requests spawn a
 * LoadDataThread when either preference is on. The synchronized showNotification then initialises
 * DataManagerAdaptor, runs the closing check and then the new-job check, each under its own
 * preference, and stops the service for that start id. Each check stores its own last-run time and
 * runs at most once per day of year. Both checks call setLocale before reading strings, so the
 * notification text follows the chosen language.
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
import com.elteren.csb.career.JobInfo;
import com.elteren.csb.career.JobInfoSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Because onStartCommand is overridden without calling the superclass, the default forwarding
	 * into this method is skipped, so each request goes through only one of the two.
	 */
	@Override	
	public void onStart(Intent intent, int startId) {
		Log.d("NotificationService", "something is happend...");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean enableNotification = sharedPref.getBoolean("pref_closing_notification", true);
		boolean enableNewJobNotification = sharedPref.getBoolean("pref_new_job_notification", true);
		// The thread starts if either check is on; showNotification gates each check again on its
		// own preference.
		if (enableNotification || enableNewJobNotification)
			new LoadDataThread(this, startId).start();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("NotificationService", "something is happend...");
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean enableNotification = sharedPref.getBoolean("pref_closing_notification", true);
		boolean enableNewJobNotification = sharedPref.getBoolean("pref_new_job_notification", true);
		if (enableNotification || enableNewJobNotification)
			new LoadDataThread(this, startId).start();
		
		// If the process is killed, the service is not recreated until the next explicit start;
		// unsaved check times make that start repeat the work.
		return START_NOT_STICKY;
	}

	/**
	 * Moves data loading and notification building off the main thread and carries the start id
	 * for stopSelf.
	 */
	class LoadDataThread extends Thread {
		NotificationService njs = null;
		int startId;
		public LoadDataThread(NotificationService njs, int startId) {
			this.njs = njs;
			this.startId = startId;
		}

		public void run() {
			njs.showNotification(startId);
		}
	}

	/**
	 * DataManagerAdaptor.init must run before either check calls getInstance. stopSelf runs only
	 * after both checks finish.
	 */
	private synchronized void showNotification(int startId) {
			// Preferences are read again here, so a setting changed after the thread started still
			// takes effect.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			//---- set job prompt ----
			DataManagerAdaptor.init(getApplicationContext());
			// The closing check runs first; each check calls setLocale and retrieveJobSummary
			// itself on the adaptor from getInstance.
			boolean enableNotification = sharedPref.getBoolean("pref_closing_notification", true);
			if (enableNotification)
				showJobClosingNotification();

			enableNotification = sharedPref.getBoolean("pref_new_job_notification", true);
			if (enableNotification)
				showNewJobNotification();

		// Each check catches its own exceptions, so a failure inside the closing check does not
		// stop the new-job check or this call.
		stopSelf(startId);
	}


	/**
	 * Lists jobs posted after the last check day and posts them under the new-job notification id.
	 * It stores its time under pref_new_job_notification_last, apart from the closing check's key.
	 */
	private void showNewJobNotification() {
		String contentText = "";

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long newJobNotificationLastTime = sharedPref.getLong("pref_new_job_notification_last", 0);
		try {
			// get last prompt notification date
			Calendar promptDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			Calendar currentDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			if (newJobNotificationLastTime > 0)
				promptDate.setTimeInMillis(newJobNotificationLastTime);
			else 
				//if first time let prompt date start from 1 day ago
				promptDate.add(Calendar.DATE, -1);

			// Example: a stored time on day 100 and a current day of 100 skip the check; a current
			// day of 101 runs it.
			if (promptDate.get(Calendar.DAY_OF_YEAR) != currentDate.get(Calendar.DAY_OF_YEAR)) {
				// load new job info
				String pref_job_language =  sharedPref.getString("pref_system_language", "");
				Lang lang = Lang.TChinese; //default 
				// Only a case-insensitive match with the English label selects English; an empty
				// or other value keeps Traditional Chinese.
				if (pref_job_language.equalsIgnoreCase(getString(R.string.pref_job_detail_language_en)))
					lang = Lang.English;

				setLocale(pref_job_language);

				// Reads from the adaptor initialised in showNotification instead of creating a new
				// DataManager.
				DataManagerAdaptor dma = DataManagerAdaptor.getInstance();
				dma.retrieveJobSummary(lang);

				// Jobs posted strictly after 23:mm:ss on the last check day count as new. For
				// example, a check at 07:30 on day 100 gives 23:30 on day 100, so a job posted at
				// 01:00 on day 101 is listed and one posted at noon on day 100 is not.
				promptDate.set(Calendar.HOUR_OF_DAY, 23);
				// The zone here does not change the result: setTime sets an instant, and before
				// compares instants.
				Calendar postDate = Calendar.getInstance(TimeZone.getTimeZone("Hongkong"));
				JobInfo[] jobInfoList = null;

				JobInfoSummary ci;
				//check CS jobs 
				jobInfoList = dma.getJobInfoList(true);
				//check new job
				ArrayList<String> jobNameCSArray = new ArrayList<String>();
				// Entries missing the chosen language or a posting date are skipped.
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

				// With no matches, no notification is posted, yet the time is still saved below,
				// so the day counts as checked.
				if (jobNameNCSArray.size() > 0 || jobNameCSArray.size() > 0) {
					//show notification
					if (jobNameCSArray.size() > 0) 
						contentText += jobNameCSArray.size() + " " + getString(R.string.notification_civil_service) + " ";

					if (jobNameNCSArray.size() > 0) {
						if (jobNameCSArray.size() > 0) 
							contentText += getString(R.string.notification_new_job_title_conj) + " ";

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
						// The '>' test allows up to notification_job_list_count + 1 titles across
						// both loops.
						if (jobListCount > JobCommonInfo.notification_job_list_count)
							break;

						jobListCount += 1;
						inboxStyle.addLine(getText(R.string.notification_civil_short) + jobTitle);
					}

					for (String jobTitle : jobNameNCSArray) {
						// The ellipsis is added only from this loop, and only when a title here is
						// left out.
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
					stackBuilder.addParentStack(MainActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					// The id is the same resource id that NotificationNewJobService uses, so a
					// notification from either service replaces the other's.
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// mId allows you to update the notification later on.
					mNotificationManager.notify(R.string.notification_new_job, mBuilder.build());
				}

				//save last notification prompted date
				SharedPreferences.Editor editor = sharedPref.edit();
				// This is skipped when an exception is thrown above, so a failed load is retried
				// on the next start.
				editor.putLong("pref_new_job_notification_last", currentDate.getTimeInMillis());
				editor.commit();
			}
		} catch (Exception ex) {
			Log.e("NotificationNewJobReceiver", "Check new job failed", ex);
		}
	}

	/**
	 * Lists jobs whose closing date falls before 00:mm of the day three days ahead and posts them
	 * under a separate closing notification id. It runs at most once per day of year, keyed on
	 * pref_closing_notification_last.
	 */
	private void showJobClosingNotification() {
		String contentText = "";

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// This key is separate from the new-job key, so the two daily gates do not affect each
		// other.
		long newJobNotificationLastTime = sharedPref.getLong("pref_closing_notification_last", 0);
		try {
			// get last prompt notification date
			Calendar promptDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			Calendar currentDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			if (newJobNotificationLastTime > 0)
				promptDate.setTimeInMillis(newJobNotificationLastTime);
			else 
				//if first time let prompt date start from 1 day ago
				promptDate.add(Calendar.DATE, -1);

			// Comparing only the day of year means a second start on the same day does nothing.
			if (promptDate.get(Calendar.DAY_OF_YEAR) != currentDate.get(Calendar.DAY_OF_YEAR)) {
				// load job info
				String pref_job_language =  sharedPref.getString("pref_system_language", "");
				Lang lang = Lang.TChinese; //default 
				if (pref_job_language.equalsIgnoreCase(getString(R.string.pref_job_detail_language_en)))
					lang = Lang.English;

				setLocale(pref_job_language);

				DataManagerAdaptor dma = DataManagerAdaptor.getInstance();
				dma.retrieveJobSummary(lang);

				// check closing job
				Calendar checkTime = Calendar.getInstance(TimeZone.getTimeZone("Hongkong"));
				// Hour 0 keeps the current minutes and seconds; then three days are added.
				// Example: now 14:25 on the 10th gives 00:25 on the 13th, so closing dates on the
				// 12th, or at 00:10 on the 13th, are listed, while 09:00 on the 13th is not. Dates
				// already past also satisfy the test.
				checkTime.set(Calendar.HOUR_OF_DAY, 0);
				checkTime.add(Calendar.DATE, 3);
				// One Calendar is reused for every job in both loops; setTime overwrites it each
				// time.
				Calendar closeDate = Calendar.getInstance(TimeZone.getTimeZone("Hongkong"));
				JobInfo[] jobInfoList = null;

				JobInfoSummary ci;
				//check CS jobs 
				jobInfoList = dma.getJobInfoList(true);
				//check closing job
				ArrayList<String> jobNameCSArray = new ArrayList<String>();
				for (JobInfo ji : jobInfoList) {
					if (ji.mLanguage2JobInfo.containsKey(lang)) {
						ci = ji.mLanguage2JobInfo.get(lang);
						if (ci.mOClosingDate != null) {
							closeDate.setTime(ci.mOClosingDate);
							if (checkTime.after(closeDate))
								jobNameCSArray.add(ci.mJobTitle);
						}
					}
				}

				//check NCS jobs
				jobInfoList = dma.getJobInfoList(false);
				//check closing job
				ArrayList<String> jobNameNCSArray = new ArrayList<String>();
				for (JobInfo ji : jobInfoList) {
					if (ji.mLanguage2JobInfo.containsKey(lang)) {
						ci = ji.mLanguage2JobInfo.get(lang);
						if (ci.mOClosingDate != null) {
							closeDate.setTime(ci.mOClosingDate);
							if (checkTime.after(closeDate))
								jobNameNCSArray.add(ci.mJobTitle);
						}
					}
				}

				// With no closing jobs, no notification is posted, but the check time is still
				// saved below.
				if (jobNameNCSArray.size() > 0 || jobNameCSArray.size() > 0) {
					//show notification
					if (jobNameCSArray.size() > 0) 
						contentText += jobNameCSArray.size() + " " + getString(R.string.notification_civil_service) + " ";

					if (jobNameNCSArray.size() > 0) {
						if (jobNameCSArray.size() > 0) 
							contentText += getString(R.string.notification_closing_title_conj) + " ";
						contentText += jobNameNCSArray.size() + " " + getString(R.string.notification_non_civil_service) + " ";
					}

					contentText += getString(R.string.notification_closing_title_vacn); 

					Bitmap notiIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
					NotificationCompat.Builder mBuilder =	new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification_icon)
					.setLargeIcon(notiIcon)
					.setContentTitle(getText(R.string.notification_closing))
					.setContentText(contentText)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true);

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(getText(R.string.notification_closing));
					int jobListCount = 0;
					// The same '>' limit applies, allowing up to notification_job_list_count + 1
					// titles.
					for (String jobTitle : jobNameCSArray) {
						if (jobListCount > JobCommonInfo.notification_job_list_count)
							break;

						jobListCount += 1;
						inboxStyle.addLine(getText(R.string.notification_civil_short) + jobTitle);
					}

					for (String jobTitle : jobNameNCSArray) {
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
					stackBuilder.addParentStack(MainActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					// Posting under its own id lets a closing notification and a new-job
					// notification show at the same time.
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// mId allows you to update the notification later on.
					mNotificationManager.notify(R.string.notification_closing, mBuilder.build());

				}

				//save last notification prompted date
				SharedPreferences.Editor editor = sharedPref.edit();
				// Saved only on success; the new-job time is stored separately by the other check.
				editor.putLong("pref_closing_notification_last", currentDate.getTimeInMillis());
				editor.commit();
			}
		} catch (Exception ex) {
			Log.e("NotificationNewJobReceiver", "Check new job failed", ex);
		}
	}

	/**
	 * Updates the application-wide Resources configuration and the default Locale. An unmatched
	 * value reapplies the existing locale unchanged.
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
