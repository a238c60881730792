/*
 * After the device boots, schedules three daily repeating wake-up alarms that start
 * NotificationService at consecutive hours in Hong Kong time. They begin at a random hour from 19
 * to 21 and a random minute, so a start of 21 gives alarms at 21, 22 and 23.
 */
package com.elteren.hkgovjob;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, NotificationService.class);
            i.setAction(NotificationService.class.getName());
            // The minute is 2 to 51, because Math.random() * 50 lies in [0, 50) and truncates to
            // 0..49.
            int min = (int) (Math.random() * 50) + 2;
            int hour = (int) (Math.random() * (3 - 0.0001)) + 19; // first alarm starts between 7pm and 9pm
            for (int j = 0; j < 3; j++) {
                // The hour serves as the request code, so each of the three alarms gets its own
                // PendingIntent. FLAG_CANCEL_CURRENT replaces any existing one with the same code.
                PendingIntent pi = PendingIntent.getService(context, hour, i, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Hongkong"));
                // If that hour has already been reached today, the start moves to tomorrow so that
                // the first trigger is not in the past.
                if (c.get(Calendar.HOUR_OF_DAY) >= hour)
                    c.add(Calendar.DAY_OF_MONTH ,1);
                c.set(Calendar.MINUTE, min);
                c.set(Calendar.HOUR_OF_DAY, hour);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi); 
                hour++;
            }
        }
    }

}
