/*
 * Turns incoming cloud messages into status-bar notifications, working on the IntentService worker
 * thread. onHandleIntent passes only regular messages with non-empty extras to
 * handleNotificationBundle. That method reloads the user's notification preferences into fields,
 * parses the extras into ActionData, and switches on its action to one of four notify methods.
 * Each one builds a message from the fan's username and, for panorama actions, the panorama name.
 * It then sets a tap action that opens MainActivity with a target activity above it, applies
 * vibration and sound per the preference fields, and posts under a fresh id from the shared
 * counter.
 */
package com.welletor.panoraman;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.welletor.panoramaf.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Process-wide source of notification ids, so each posted notification gets its own id and is
	 * added beside the others instead of replacing one.
	 */
	public static class NotificationIdGenerator {
		/**
		 * Starts at 0 and is incremented before use, so the first id is 1. Being static, it starts
		 * over in a new process.
		 */
		private static final AtomicInteger counter = new AtomicInteger(0);

		public static int nextId() {
			return counter.incrementAndGet();
		}
	}

	private String logTag = "";

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Only regular GCM messages are handled; send errors and deleted messages are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(logTag, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				handleNotificationBundle(extras);

				Log.i(logTag, "Received: " + extras.toString());
			}
		}
		// Runs on every path, including ignored message types and empty extras, so the receiver
		// that started this service is always told the work is done.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * These four fields are only filled by loadPreferences. The notify methods read them, so they
	 * are valid only after handleNotificationBundle has loaded them for the current message.
	 */
	private boolean disableNotification;
	private boolean disableVibration;
	private boolean disableSound;
	private String soundRingtone;

	/**
	 * Rereads the preferences for each message, so a changed setting takes effect on the next
	 * notification. Defaults are false for the three flags, and null for the ringtone, which means
	 * the system default notification sound.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences("DMDPref", MODE_PRIVATE);
		disableNotification = prefs.getBoolean("DisableNotification2", false);
		disableVibration = prefs.getBoolean("DisableVibration2", false);
		disableSound = prefs.getBoolean("DisableSound", false);
		soundRingtone = prefs.getString("SoundRingtone", null);
	}

	private void handleNotificationBundle(Bundle bundle) {

		loadPreferences();
		// Returns before ActionData is built or any system service is fetched, so a disabled user
		// posts nothing.
		if (disableNotification) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		ActionData data = new ActionData(bundle);
		// An action outside these four cases posts nothing.
		switch (data.getAction()) {
			case fav_pan:
				notifyFavoritedPanorama(notificationManager, data);
				break;
			case fav_usr:
				notifyFollowedUser(notificationManager, data);
				break;
			case upv_pan:
				notifyUpvotedPanorama(notificationManager, data);
				break;
			case upv_usr:
				notifyUpvotedUser(notificationManager, data);
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notifyFollowedUser(NotificationManager notificationManager, ActionData data) {

		// Missing fan or user info leaves empty strings, so with no fan info the message reads "
		// followed you".
		String fan_name = "";
		String user_name = "";
		if (data.getFanInfo() != null) {
			fan_name = data.getFanInfo().getUsername();
		}
		if (data.getUserInfo() != null) {
			user_name = data.getUserInfo().getUsername();
		}
		String message = fan_name + " followed you";

		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_tran).setContentTitle(getString(R.string.full_app_name))
				.setContentText(message);
		// TargetApi only silences the lint check; this runtime test is what keeps BigTextStyle,
		// which shows the full text when expanded, off older devices.
		if (DeviceCapabilities.isJellyBeanOrLater()) {
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(message);
			builder.setStyle(bigTextStyle);
		}

		Intent actionIntent = new Intent(this, FollowerUsersActivity.class);
		// The target activity receives the followed user's own username, or an empty string when
		// user info is absent.
		actionIntent.putExtra("username", user_name);

		// put MainActivity beneath the target activity in the back stack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivity.class);
        // The static flag is set when the notification is posted, not when it is tapped, so it is
        // already true before the user opens anything.
        DrawerFragment.openProfileOnDrawerOpen = true;
        stackBuilder.addNextIntent(parentIntent);
        // MainActivity is added first, so pressing back from the target activity lands in
        // MainActivity instead of leaving the app.
        stackBuilder.addNextIntent(actionIntent);
        PendingIntent action =
            stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

		builder.setContentIntent(action);
		builder.setAutoCancel(true);

		if (!disableVibration) {
			// In an Android vibration pattern the first value is the delay before vibrating, so
			// this waits 1000 ms and then vibrates for 1000 ms.
			builder.setVibrate(new long[] { 1000, 1000 });
		}

		if (!disableSound) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Uri uri;
			// The preference holds a ringtone URI as a string. Without one, the default
			// notification sound is used.
			if (soundRingtone != null) {
				uri = Uri.parse(soundRingtone);
			} else {
				uri = defaultUri;
			}
			builder.setSound(uri);
		}

		// Each call takes a new id, so repeated follows show as separate notifications.
		notificationManager.notify(NotificationIdGenerator.nextId(), builder.build());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notifyUpvotedUser(NotificationManager notificationManager, ActionData data) {

		String fan_name = "";
		String user_id = "";
		String user_name = "";
		if (data.getFanInfo() != null) {
			fan_name = data.getFanInfo().getUsername();
		}
		if (data.getUserInfo() != null) {
			// Both the public id and the username go to UpvoteUsersActivity. Each stays empty when
			// user info is missing.
			user_id = data.getUserInfo().getPublicId();
			user_name = data.getUserInfo().getUsername();
		}
		String message = fan_name + " upvoted you";

		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_tran).setContentTitle(getString(R.string.full_app_name))
				.setContentText(message);
		if (DeviceCapabilities.isJellyBeanOrLater()) {
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(message);
			builder.setStyle(bigTextStyle);
		}

		Intent actionIntent = new Intent(this, UpvoteUsersActivity.class);
		actionIntent.putExtra("user_public_id", user_id);
		actionIntent.putExtra("username", user_name);
        // put MainActivity beneath the target activity in the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivity.class);
        DrawerFragment.openProfileOnDrawerOpen = true;
        stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(actionIntent);
        PendingIntent action =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
		builder.setContentIntent(action);
		builder.setAutoCancel(true);

		if (!disableVibration) {
			builder.setVibrate(new long[] { 1000, 1000 });
		}

		if (!disableSound) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Uri uri;
			if (soundRingtone != null) {
				uri = Uri.parse(soundRingtone);
			} else {
				uri = defaultUri;
			}
			builder.setSound(uri);
		}

		notificationManager.notify(NotificationIdGenerator.nextId(), builder.build());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notifyFavoritedPanorama(NotificationManager notificationManager, ActionData data) {

		String fan_name = "";
		String pan_title = "";
		if (data.getFanInfo() != null) {
			fan_name = data.getFanInfo().getUsername();
		}
		if (data.getPanorama() != null) {
			pan_title = data.getPanorama().getName();
		}

		// With neither fan info nor panorama present, the message is " favorited your panorama
		// ()".
		String message = fan_name + " favorited your panorama (" + pan_title + ")";

		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_tran)
				.setContentTitle(getString(R.string.full_app_name)).setContentText(message);
		if (DeviceCapabilities.isJellyBeanOrLater()) {
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(message);
			builder.setStyle(bigTextStyle);
		}

		Intent actionIntent = new Intent(this, ImageDetailActivity.class);
		actionIntent.putExtra("is_local", false);
		actionIntent.putExtra("allow_edit", true);
		actionIntent.putExtra("show_user_picture", false);
		// The panorama object is passed whole as an extra, and it may be null when the message
		// carried none.
		actionIntent.putExtra("panorama_item", data.getPanorama());
		// A timestamp action makes each detail intent differ by Intent.filterEquals. This keeps a
		// later notification from being matched as the same intent as an earlier one.
		actionIntent.setAction(Long.toString(System.currentTimeMillis()));

		if (data.getUserInfo() != null) {
			// Only added when user info exists, so the detail activity must cope with the extra
			// being absent.
			actionIntent.putExtra("loggedUser", data.getUserInfo());
		}

		// put MainActivity beneath the target activity in the back stack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivity.class);
        DrawerFragment.openProfileOnDrawerOpen = true;
        stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(actionIntent);
        PendingIntent action =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
		builder.setContentIntent(action);
		builder.setAutoCancel(true);

		if (!disableVibration) {
			builder.setVibrate(new long[] { 1000, 1000 });
		}

		if (!disableSound) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Uri uri;
			if (soundRingtone != null) {
				uri = Uri.parse(soundRingtone);
			} else {
				uri = defaultUri;
			}
			builder.setSound(uri);
		}

		notificationManager.notify(NotificationIdGenerator.nextId(), builder.build());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notifyUpvotedPanorama(NotificationManager notificationManager, ActionData data) {

		String fan_name = "";
		String pan_title = "";
		if (data.getFanInfo() != null) {
			fan_name = data.getFanInfo().getUsername();
		}
		if (data.getPanorama() != null) {
			pan_title = data.getPanorama().getName();
		}
		// Same flow as the favorite case; only the verb in the message differs.
		String message = fan_name + " upvoted your panorama (" + pan_title + ")";

		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_tran).setContentTitle(getString(R.string.full_app_name))
				.setContentText(message);
		if (DeviceCapabilities.isJellyBeanOrLater()) {
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(message);
			builder.setStyle(bigTextStyle);
		}

		Intent actionIntent = new Intent(this, ImageDetailActivity.class);
		actionIntent.putExtra("is_local", false);
		actionIntent.putExtra("allow_edit", true);
		actionIntent.putExtra("show_user_picture", false);
		actionIntent.putExtra("panorama_item", data.getPanorama());
		// The time-based action again keeps each upvote's detail intent distinct, so each
		// notification carries its own panorama.
		actionIntent.setAction(Long.toString(System.currentTimeMillis()));

		if (data.getUserInfo() != null) {
			actionIntent.putExtra("loggedUser", data.getUserInfo());
		}

		// put MainActivity beneath the target activity in the back stack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivity.class);
        DrawerFragment.openProfileOnDrawerOpen = true;
        stackBuilder.addNextIntent(parentIntent);
        stackBuilder.addNextIntent(actionIntent);
        PendingIntent action =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
		builder.setContentIntent(action);
		builder.setAutoCancel(true);

		if (!disableVibration) {
			builder.setVibrate(new long[] { 1000, 1000 });
		}

		if (!disableSound) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Uri uri;
			if (soundRingtone != null) {
				uri = Uri.parse(soundRingtone);
			} else {
				uri = defaultUri;
			}
			builder.setSound(uri);
		}

		notificationManager.notify(NotificationIdGenerator.nextId(), builder.build());
	}
}
