/*
 * Schedules CheckForUpdatesReceiver to be broadcast roughly hourly, using an inexact repeating
 * alarm on the clock that counts time since boot.
 */
package com.welletor.panoraman.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot completed notification and creates an alarm to check
 * for feed updates periodically.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent alarmReceiver = new Intent(context, CheckForUpdatesReceiver.class);
	    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
	    // second call replaces the alarm; a trigger time of INTERVAL_HOUR means about one hour
	    // after boot.
	    PendingIntent recurringFeedCheck = PendingIntent.getBroadcast(context, 0, alarmReceiver, 
	    		PendingIntent.FLAG_UPDATE_CURRENT);
	    // every hour
	    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
	    		AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, recurringFeedCheck);
	}
}
