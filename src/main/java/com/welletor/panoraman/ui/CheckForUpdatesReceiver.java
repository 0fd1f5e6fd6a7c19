/*
 * On each alarm broadcast, feed and notification settings are read from the "DMDPref" preferences.
 * If at least an hour has passed since the stored check time, FeedCheckTask is started for the
 * last public feed and a weekly trending notification may be posted. The fields carry the settings
 * loaded at the start of onReceive to showTrendingNotification, so they must be loaded before that
 * call. The notification opens MainActivity on its trending sub-tab, with SplashScreenActivity
 * below it in the back stack.
 */
package com.welletor.panoraman.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import android.support.v4.app.TaskStackBuilder;

import com.welletor.panoraman.DeviceCapabilities;
import com.welletor.panoraman.FeedCheckTask;
import com.welletor.panoraman.GcmIntentService;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.SplashScreenActivity;
import com.welletor.panoramaf.R;

import java.util.Calendar;

/**
 * Triggers update checks for the currently selected feed and gives notification
 * for trends.
 */
public class CheckForUpdatesReceiver extends BroadcastReceiver {
	
	boolean notificationsDisabled;
	boolean vibrationDisabled;
	boolean soundDisabled;
	String soundRingtone;
	int lastNotificationDay;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences("DMDPref", 
				Context.MODE_PRIVATE);
		// The feed ID is stored as a string; a value that is not an integer makes the Integer
		// constructor throw NumberFormatException.
		int lastPublicFeedID = new Integer(settings.getString(
				"LastPublicFeedID", "0"));
		long lastCheckInMillis = settings.getLong("LastTimeCheckedForUpdate", 0);
		// Defaults to -1, so when this key has never been written the feed check below runs even
		// if the feed ID is 0.
		int lastCheckedPublicFeedID = settings.getInt("LastCheckedPublicFeedID", -1);
		notificationsDisabled = settings.getBoolean("DisableNotification2", false);
		vibrationDisabled = settings.getBoolean("DisableVibration2", false);
		soundDisabled = settings.getBoolean("DisableSound", false);
		soundRingtone = settings.getString("SoundRingtone", null);
		lastNotificationDay = settings.getInt("LastNotificationDay", 0);
		
		// check at most once an hour
		if (System.currentTimeMillis() - lastCheckInMillis >= AlarmManager.INTERVAL_HOUR) {
			// The check time is saved only when a feed check starts; with both IDs 0 the stored
			// time is left unchanged.
			if (lastCheckedPublicFeedID != 0 || lastPublicFeedID != 0) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("LastTimeCheckedForUpdate", System.currentTimeMillis());
				editor.apply();
				
				FeedCheckTask feedCheckTask = new FeedCheckTask(context);
				// The feed ID is passed as the task's single parameter.
				feedCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPublicFeedID);
			}
			
			if (!notificationsDisabled) {
				Calendar cal = Calendar.getInstance();
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				
				// notification condition: once on Sunday, between 12:00
				// and 20:59
				if (dayOfWeek == Calendar.SUNDAY &&
						hour >= 12 && hour <= 20 &&
						dayOfMonth != lastNotificationDay) {
					
					// Comparing day of month allows one notification per Sunday: Sunday the 14th
					// at 15:00 with 7 stored posts the notification and stores 14, so later hourly
					// broadcasts that day are skipped.
					showTrendingNotification(context, intent);
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("LastNotificationDay", dayOfMonth);
					// commit writes synchronously, so the stored day is saved before the receiver
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void showTrendingNotification(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		Notification.Builder notificationBuilder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("Trending Panoramas")
				.setContentText("Tap to check the trending panoramas of this week");
		
		// Where this check passes, the expanded notification shows the full text; otherwise only
		// the content text is set.
		if (DeviceCapabilities.isJellyBeanOrLater()) {
			// expanded layout
			notificationBuilder.setStyle(new Notification.BigTextStyle()
					.bigText("Tap to check the trending panoramas of this week"));
		}
		
		Intent relaunchIntent = new Intent(context, MainActivity.class);
		relaunchIntent.putExtra("current_tab", 0);
		relaunchIntent.putExtra("sub_tab_trending", true);
        
		// unique action so each pending intent is distinct
		relaunchIntent.setAction(Long.toString(System.currentTimeMillis()));
		
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The splash screen sits below MainActivity in the built back stack, so pressing back from
        // the opened screen returns to it.
        stackBuilder.addNextIntent(new Intent(context, SplashScreenActivity.class));
        stackBuilder.addNextIntent(relaunchIntent);
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);
		
		if (!vibrationDisabled) {
			// 1 s delay, then 1 s vibration
			notificationBuilder.setVibrate(new long[] { 1000, 1000 });
		}
		
		if (!soundDisabled) {
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			// A stored ringtone URI replaces the default notification sound, and is used only when
			// sound is enabled.
			if (soundRingtone != null) {
				alarmSound = Uri.parse(soundRingtone);
			}
			
			notificationBuilder.setSound(alarmSound);
		}
		
		// The id comes from NotificationIdGenerator, so a new notification does not replace an earlier one
		// unless that id repeats.
		int notificationId = GcmIntentService.NotificationIdGenerator.nextId();
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
}
