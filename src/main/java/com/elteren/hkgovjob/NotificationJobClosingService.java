/*
 * Posts a daily notification listing government job vacancies that close soon, if the closing
 * notification preference is on. Each start hands the work to a new thread, and showNotification
 * is synchronized so concurrent starts run one at a time. showNotification checks the stored time
 * of the last check, loads job summaries in the preferred language, collects civil and non-civil
 * titles whose closing date falls before a three-day cut-off, builds an inbox-style notification
 * opening MainActivity, records the check time and stops the service for that start id.
 */
package com.elteren.hkgovjob;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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

public class NotificationJobClosingService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		final Context context = getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enableNotification = prefs.getBoolean("pref_closing_notification", true);
        if(enableNotification){
    		LoadDataThread thread = new LoadDataThread(this, startId);
    		thread.start();
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		final Context context = getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enableNotification = prefs.getBoolean("pref_closing_notification", true);
        if(enableNotification){
    		LoadDataThread thread = new LoadDataThread(this, startId);
    		thread.start();
        }
		// If the process is killed, the system does not restart the service; the next alarm starts
		// it again.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Keeps job loading off the main thread; the startId is passed through so each run stops only
	 * its own start request.
	 */
	class LoadDataThread extends Thread
	{
		NotificationJobClosingService njs = null;
		int startId;
		public LoadDataThread(NotificationJobClosingService njs, int startId)
		{
			this.njs = njs;
			this.startId = startId;
		}

		@Override
		public void run() {
			njs.showNotification(startId);
		}
	}
	
	/**
	 * synchronized makes a second run wait until the first has committed its time, so it then sees
	 * today's date and skips.
	 */
	private synchronized void showNotification(int startId){
		String title = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long newJobNotificationLastTime = sharedPref.getLong("pref_closing_notification_last", 0);
		try{
			Calendar lastNotificationDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
			Calendar currentTime = Calendar.getInstance(CommonInfo.CommonTimeZone);
			if( newJobNotificationLastTime > 0){
				lastNotificationDate.setTimeInMillis(newJobNotificationLastTime);
			}else{
				// With no stored time, yesterday is used so the first ever start always performs
				// the check.
				lastNotificationDate.add(Calendar.DAY_OF_MONTH, -1);
			}
			// Only the day of the year is compared, so any number of starts on the same day yield
			// at most one check.
			if(lastNotificationDate.get(Calendar.DAY_OF_YEAR) != currentTime.get(Calendar.DAY_OF_YEAR)){
				// We only check closing jobs once a day.
	    		String language = sharedPref.getString("pref_system_language", "");
				// Traditional Chinese is the fallback; only an English preference, matched
				// case-insensitively, selects English.
				Lang lang = Lang.TChinese;
				if(language.equalsIgnoreCase(getString(R.string.pref_job_detail_language_en))){
					lang = Lang.English;
				}
				// Updates the resource locale so the getString calls for the notification text use
				// the chosen language.
				setLocale(language);
				
				DataManager dma = new DataManager();
				dma.retrieveJobSummary(lang);
				
	    		Calendar checkTime = Calendar.getInstance(CommonInfo.CommonTimeZone);
	    		// Cut-off is midnight today, keeping the current minutes and seconds, plus three
	    		// days; at 20:15 on the 10th it is 00:15 on the 13th, so a job closing at midnight
	    		// on the 13th is included and one on the 14th is not.
	    		checkTime.set(Calendar.HOUR_OF_DAY, 0);
	    		checkTime.add(Calendar.DAY_OF_MONTH, 3);
	    		Calendar closeDate = Calendar.getInstance(CommonInfo.CommonTimeZone);
	    		// Get Civil service job list
				JobInfo jobInfoList[] = dma.getJobInfoList(true);
				ArrayList<String> jobNameCSArray = new ArrayList<String>();
				for(JobInfo j: jobInfoList){
					// Jobs without a summary in the chosen language, or without a closing date,
					// are skipped; already-closed dates also pass the test.
					if (j.mLanguage2JobInfo.containsKey(lang)){
						JobInfoSummary item = j.mLanguage2JobInfo.get(lang);
						if(item.mOClosingDate != null){
							closeDate.setTime(item.mOClosingDate);
							if (checkTime.after(closeDate)){
								jobNameCSArray.add(item.mJobTitle);
							}
						}
					}
				}
				// Get Non-civil service job list
				jobInfoList = dma.getJobInfoList(false);
				ArrayList<String> jobNameNCSArray = new ArrayList<String>();
				for(JobInfo j: jobInfoList){
					if (j.mLanguage2JobInfo.containsKey(lang)){
						JobInfoSummary item = j.mLanguage2JobInfo.get(lang);
						if(item.mOClosingDate != null){
							closeDate.setTime(item.mOClosingDate);
							if (checkTime.after(closeDate)){
								jobNameNCSArray.add(item.mJobTitle);
							}
						}
					}
				}
				// Push out notification if the job list size > 0
				if (jobNameNCSArray.size() > 0 || jobNameCSArray.size() > 0){
					// For 2 civil and 3 non-civil jobs the text reads: 2, civil label,
					// conjunction, 3, non-civil label, then the vacancies word.
					if (jobNameCSArray.size() > 0){
						title += jobNameCSArray.size() + " " + getString(R.string.notification_civil_service) + " ";
					}
					if (jobNameNCSArray.size() > 0 ){
						if (jobNameCSArray.size() > 0 ){
							title += getString(R.string.notification_closing_title_conj) + " ";
						}
						title += jobNameNCSArray.size() + " " + getString(R.string.notification_non_civil_service) + " ";
					}
					title += getString(R.string.notification_closing_title_vacn);
				
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);  
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(this)
					        .setSmallIcon(R.drawable.notification_icon)
					        .setLargeIcon(bm)
					        .setContentTitle(getText(R.string.notification_closing))
					        .setContentText(title)
					        .setDefaults(Notification.DEFAULT_ALL)
					        .setAutoCancel(true);
					
					// Create an inbox style for the expanded view
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(getText(R.string.notification_closing) );
					// One counter spans both lists; each line is added while the counter is at
					// most the limit, so up to limit plus one titles show.
					int i = 0;
					for (String s: jobNameCSArray){
						if(i > JobCommonInfo.notification_job_list_count)
							break;
						i ++;
						inboxStyle.addLine(getText(R.string.notification_civil_short)+s);
				    }
					for (String s: jobNameNCSArray){
						// If the civil list used up the limit, the first non-civil title adds the
						// ellipsis instead, so it only appears when non-civil titles remain.
						if(i > JobCommonInfo.notification_job_list_count){
							inboxStyle.addLine("...");
							break;
						}
						i ++;
						inboxStyle.addLine(getText(R.string.notification_non_civil_short)+s);
				    }
					mBuilder.setStyle(inboxStyle);
					// Creates an Intent for the Activity
					Intent notifyIntent = new Intent(this, MainActivity.class);
					// Creates the PendingIntent
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					// Adds the back stack for the Intent (but not the Intent itself)
					stackBuilder.addParentStack(MainActivity.class);
					// Adds the Intent that starts the Activity to the top of the stack
					stackBuilder.addNextIntent(notifyIntent);
					PendingIntent resultPendingIntent =
					        stackBuilder.getPendingIntent(
					            0,
					            PendingIntent.FLAG_UPDATE_CURRENT
					        );
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager =
					    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Using a fixed id replaces an earlier closing notification instead of
					// stacking a new one.
					mNotificationManager.notify(R.string.notification_closing, mBuilder.build());
				}
				
				SharedPreferences.Editor editor = sharedPref.edit();
				// Stored even when nothing was posted, so the day counts as checked; after an
				// exception nothing is stored and the next start retries.
				editor.putLong("pref_closing_notification_last", currentTime.getTimeInMillis());
				editor.commit();
			}
		}catch(Exception e){
			Log.e("NotificationNewJobReceiver", "Check new job failed", e);
		}
		
		// Stops the service only if no newer start request has arrived since this one.
		this.stopSelf(startId);
	}
	
	/**
	 * Like MainActivity's checkLocale but without the empty check; an unmatched value keeps the
	 * current locale.
	 */
	public void setLocale(String value){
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
