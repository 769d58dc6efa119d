/*
 * Broadcast receiver whose onReceive schedules the new-content check. startAlarmManager reads the
 * updater preferences and, if either is on, sets an hourly inexact repeating alarm that broadcasts
 * to NewContentCheckerReceiver.
 */
package com.belrizo.xkcd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AutostartReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		startAlarmManager(context);
	}
	
	public static void startAlarmManager(Context context) {
		Log.d("AutostartReceiver", "startAlarmManager() called");
		ApplicationFrame app = (ApplicationFrame) context.getApplicationContext();
		// When both updaters are off, nothing is scheduled.
		if (app.userPref().updaterComics || app.userPref().updaterWhatif) {
			Intent i = new Intent(context, NewContentCheckerReceiver.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call,
			// so rescheduling replaces the alarm instead of adding another.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, pi);
			Log.d("AutostartReceiver", "AlarmManager started");
		}
	}
	
}
