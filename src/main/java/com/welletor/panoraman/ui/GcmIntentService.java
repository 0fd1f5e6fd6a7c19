/*
 * Turns incoming Google Cloud Messaging intents into system notifications on the IntentService
 * worker thread. For a normal message, dispatchNotification reloads the user's preferences into
 * the four preference fields, wraps the extras in a GcmNotification and picks one of four show
 * methods by its type. The show methods read those fields, so loadPreferences must run before
 * them. Each one builds its text from the sender and the panorama or logged-in user. It stacks the
 * main tabbed activity under a target activity, applies vibration and sound, and posts under an id
 * from NotificationIds.
 */
package com.welletor.panoraman.ui;

import android.app.IntentService;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.welletor.panoraman.util.Utils;
import com.welletor.panoramaf.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
    /**
     * Used as the tag for both Log.i calls, so those lines carry an empty tag.
     */
    private String	 		logTag					= "";

    // prefs
    private boolean			notificationsDisabled;
    /**
     * Cached by loadPreferences for each message; a missing key reads as false, so a fresh install
     * vibrates and plays sound.
     */
    private boolean			vibrationDisabled;
    private boolean			soundDisabled;
    /**
     * Ringtone URI string from preferences, or null when none was chosen, in which case the
     * default notification sound is used.
     */
    private String			soundRingtone;

    public GcmIntentService()
    {
    	// The name is handed to IntentService, which uses it for its worker thread.
    	super("GcmIntentService");
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the intent as a send error, a deleted-messages notice or a real message; only
        // the last leads to a notification.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling but still reaches completeWakefulIntent below.
        if (!extras.isEmpty())
        {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                // deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                Log.i(logTag, "Completed work @ " + SystemClock.elapsedRealtime());

                // create notification
                dispatchNotification(extras);

                Log.i(logTag, "Received: " + extras.toString());
            }
        }

        // Runs for every intent, including empty, ignored and disabled ones, so each wakeful start
        // is paired with a completion.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reads the private "DMDPref" file on every message, so a change in settings takes effect from
     * the next push without a restart.
     */
    private void loadPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
        notificationsDisabled = prefs.getBoolean("DisableNotification2", false);
        vibrationDisabled = prefs.getBoolean("DisableVibration2", false);
        soundDisabled = prefs.getBoolean("DisableSound", false);
        soundRingtone = prefs.getString("SoundRingtone", null);
    }

    private void dispatchNotification(Bundle message)
    {
        // prefs
        loadPreferences();

        // With notifications disabled nothing is built and no id is taken from NotificationIds.
        if (notificationsDisabled)
            return;

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // A type that matches none of the four cases falls to default and produces no
        // notification.
        GcmNotification gcmNotification = new GcmNotification(message);
        switch (gcmNotification.getType())
        {
            case fav_pan:
                showFavoriteNotification(mNotificationManager, gcmNotification);
                break;
            case fav_usr:
                showFollowNotification(mNotificationManager, gcmNotification);
                break;
            case upv_pan:
                showUpvoteNotification(mNotificationManager, gcmNotification);
                break;
            case upv_usr:
                showUpvotersNotification(mNotificationManager, gcmNotification);
                break;
			default:
				break;
        }
    }

    /**
     * Builds a favorite notification. For example, sender "pano1" and panorama "Harbor" give
     * "pano1 favorited your panorama (Harbor)". A missing sender or panorama leaves that part
     * empty, as in " favorited your panorama ()".
     */
    private void showFavoriteNotification(NotificationManager mNotificationManager, GcmNotification gcmNotification)
    {
        String byUsername = "";
        String panTitle = "";
        if (gcmNotification.getSender() != null)
            byUsername = gcmNotification.getSender().getUsername();

        if (gcmNotification.getPanorama() != null)
            panTitle = gcmNotification.getPanorama().getTitle();

        String notificationString = byUsername + " favorited your panorama (" + panTitle + ")";

        Builder mBuilder = new Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(
                getString(R.string.full_app_name)).setContentText(notificationString);

        // The expanded big-text style is set only where Utils.supportsBigTextStyle allows it;
        // elsewhere only the single-line content text shows.
        if (Utils.supportsBigTextStyle())
        {
            mBuilder.setStyle(new Notification.BigTextStyle().bigText(notificationString));
        }

        // prepare picture viewer activity intent with panorama in the extra field
        Intent targetIntent = new Intent(this, ImageDetailActivity.class);
        // Opens the panorama as a remote item with editing allowed and without the user picture;
        // "panorama_item" may be null when the message carried no panorama.
        targetIntent.putExtra("is_local", false);
        targetIntent.putExtra("allow_edit", true);
        targetIntent.putExtra("show_user_picture", false);
        targetIntent.putExtra("panorama_item", gcmNotification.getPanorama());
        // A millisecond action makes this intent differ from earlier ones under
        // Intent.filterEquals. Because request code 0 is reused with FLAG_UPDATE_CURRENT, a later
        // notification therefore cannot overwrite this one's extras.
        targetIntent.setAction(Long.toString(System.currentTimeMillis()));

        if (gcmNotification.getLoggedUser() != null)
            targetIntent.putExtra("loggedUser", gcmNotification.getLoggedUser());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivityBottomTabs.class);
        // The parent opens the tabbed main screen on tab index 3, so pressing back from the target
        // lands there instead of leaving the app.
        parentIntent.putExtra("current_tab", 3);
        stackBuilder.addNextIntent(parentIntent);

        stackBuilder.addNextIntent(targetIntent);
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take these new extras
        // instead of keeping the old ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        // Tapping the notification both opens the stack and dismisses it.
        mBuilder.setAutoCancel(true);

        if (!vibrationDisabled)
        {
            // The array alternates delay and vibrate durations in milliseconds: wait 1000 ms, then
            // vibrate for 1000 ms, once.
            long[] pattern =
                { 1000, 1000 };
            mBuilder.setVibrate(pattern);
        }

        if (!soundDisabled)
        {
            Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Uri customSoundUri = null;
            // A stored ringtone string overrides the default notification sound; with none stored,
            // the default is used.
            if (soundRingtone != null)
                customSoundUri = Uri.parse(soundRingtone);
            mBuilder.setSound(customSoundUri != null ? customSoundUri : defSoundUri);
        }

        // A fresh id for each call makes notifications pile up instead of replacing each other.
        mNotificationManager.notify(NotificationIds.nextId(), mBuilder.build());
    }

    /**
     * Same flow as the favorite notification, with "upvoted" in the text; it opens the same image
     * detail screen and uses a unique action.
     */
    private void showUpvoteNotification(NotificationManager mNotificationManager, GcmNotification gcmNotification)
    {
        String byUsername = "";
        String panTitle = "";
        if (gcmNotification.getSender() != null)
            byUsername = gcmNotification.getSender().getUsername();

        if (gcmNotification.getPanorama() != null)
            panTitle = gcmNotification.getPanorama().getTitle();

        String notificationString = byUsername + " upvoted your panorama (" + panTitle + ")";

        Builder mBuilder = new Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(
                getString(R.string.full_app_name)).setContentText(notificationString);

        if (Utils.supportsBigTextStyle())
        {
            mBuilder.setStyle(new Notification.BigTextStyle().bigText(notificationString));
        }

        // prepare picture viewer activity intent with panorama in the extra field
        Intent targetIntent = new Intent(this, ImageDetailActivity.class);
        targetIntent.putExtra("is_local", false);
        targetIntent.putExtra("allow_edit", true);
        targetIntent.putExtra("show_user_picture", false);
        targetIntent.putExtra("panorama_item", gcmNotification.getPanorama());
        targetIntent.setAction(Long.toString(System.currentTimeMillis()));

        if (gcmNotification.getLoggedUser() != null)
            targetIntent.putExtra("loggedUser", gcmNotification.getLoggedUser());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivityBottomTabs.class);
        parentIntent.putExtra("current_tab", 3);
        stackBuilder.addNextIntent(parentIntent);

        stackBuilder.addNextIntent(targetIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        if (!vibrationDisabled)
        {
            long[] pattern =
                { 1000, 1000 };
            mBuilder.setVibrate(pattern);
        }

        if (!soundDisabled)
        {
            Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Uri customSoundUri = null;
            if (soundRingtone != null)
                customSoundUri = Uri.parse(soundRingtone);
            mBuilder.setSound(customSoundUri != null ? customSoundUri : defSoundUri);
        }

        mNotificationManager.notify(NotificationIds.nextId(), mBuilder.build());
    }

    /**
     * The list opened belongs to the logged-in user. toPublicId comes from that user, not from the
     * sender. With no logged-in user, the id is empty and the title is "'s Upvoters".
     */
    private void showUpvotersNotification(NotificationManager mNotificationManager, GcmNotification gcmNotification)
    {
        // Each value stays empty when its source object is absent, so the text and extras are
        // still built.
        String byUsername = "";
        String toPublicId = "";
        String toUsername = "";
        if (gcmNotification.getSender() != null)
            byUsername = gcmNotification.getSender().getUsername();

        if (gcmNotification.getLoggedUser() != null)
        {
            toPublicId = gcmNotification.getLoggedUser().getPublicId();
            toUsername = gcmNotification.getLoggedUser().getUsername();
        }

        // For example, sender "pano1" gives "pano1 upvoted you"; the panorama is not part of this
        // message.
        String notificationString = byUsername + " upvoted you";

        Builder mBuilder = new Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(
                getString(R.string.full_app_name)).setContentText(notificationString);

        if (Utils.supportsBigTextStyle())
        {
            mBuilder.setStyle(new Notification.BigTextStyle().bigText(notificationString));
        }

        // prepare upvoters list activity intent
        Intent targetIntent = new Intent(this, UsersUpvotedActivity.class);
        targetIntent.putExtra("extra_publicid", toPublicId);
        targetIntent.putExtra("extra_title", toUsername + "'s Upvoters");
        // "u" is passed as it stands in "extra_request_on" to UsersUpvotedActivity.
        targetIntent.putExtra("extra_request_on", "u");

        if (gcmNotification.getLoggedUser() != null)
            targetIntent.putExtra("loggedUser", gcmNotification.getLoggedUser());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivityBottomTabs.class);
        parentIntent.putExtra("current_tab", 3);
        stackBuilder.addNextIntent(parentIntent);

        stackBuilder.addNextIntent(targetIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        if (!vibrationDisabled)
        {
            long[] pattern =
                { 1000, 1000 };
            mBuilder.setVibrate(pattern);
        }

        if (!soundDisabled)
        {
            Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Uri customSoundUri = null;
            if (soundRingtone != null)
                customSoundUri = Uri.parse(soundRingtone);
            mBuilder.setSound(customSoundUri != null ? customSoundUri : defSoundUri);
        }

        mNotificationManager.notify(NotificationIds.nextId(), mBuilder.build());
    }

    /**
     * Builds a follow notification that opens FansBrowserActivity for the logged-in user's
     * username. The username is empty when the message has no logged-in user.
     */
    private void showFollowNotification(NotificationManager mNotificationManager, GcmNotification gcmNotification)
    {
        String byUsername = "";
        String toUserName = "";

        if (gcmNotification.getSender() != null)
            byUsername = gcmNotification.getSender().getUsername();

        if (gcmNotification.getLoggedUser() != null)
            toUserName = gcmNotification.getLoggedUser().getUsername();

        // For example, sender "pano1" gives "pano1 followed you".
        String notificationString = byUsername + " followed you";

        Builder mBuilder = new Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(
                getString(R.string.full_app_name)).setContentText(notificationString);

        if (Utils.supportsBigTextStyle())
        {
            mBuilder.setStyle(new Notification.BigTextStyle().bigText(notificationString));
        }

        // prepare fans browser activity intent
        Intent targetIntent = new Intent(this, FansBrowserActivity.class);
        // The fans list is keyed by username here, while the upvoters list is keyed by public id.
        targetIntent.putExtra("extra_username", toUserName);

        if (gcmNotification.getLoggedUser() != null)
            targetIntent.putExtra("loggedUser", gcmNotification.getLoggedUser());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parentIntent = new Intent(this, MainActivityBottomTabs.class);
        parentIntent.putExtra("current_tab", 3);
        stackBuilder.addNextIntent(parentIntent);

        stackBuilder.addNextIntent(targetIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        if (!vibrationDisabled)
        {
            long[] pattern =
                { 1000, 1000 };
            mBuilder.setVibrate(pattern);
        }

        if (!soundDisabled)
        {
            Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Uri customSoundUri = null;
            if (soundRingtone != null)
                customSoundUri = Uri.parse(soundRingtone);
            mBuilder.setSound(customSoundUri != null ? customSoundUri : defSoundUri);
        }

        mNotificationManager.notify(NotificationIds.nextId(), mBuilder.build());
    }
}
