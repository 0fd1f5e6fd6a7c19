/*
 * Delivers the site's push messages as broadcast intents, runs the service they start, and checks
 * the notification that is posted: its text and the screens its tap opens. push builds each
 * message from the fixed fan, user and panorama JSON extras. latest picks the newest notification,
 * and opens checks that a tap starts MainActivity beneath the target screen.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages of the site, delivered as the push service does, become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The user the pushes are about; the notifications' targets carry this name and id.
	 */
	private static final String BOB = "{\"publicid\":\"u-bob\",\"username\":\"bob\"}";
	/**
	 * The one who followed, favorited or upvoted; the notification text names this user.
	 */
	private static final String FAN = "{\"publicid\":\"u-ann\",\"username\":\"ann\"}";
	private static final String PANO = "{\"publicid\":\"p-17\",\"name\":\"Harbour\",\"owner_username\":\"bob\"}";

	/** Broadcasts the push intent to the app's receiver and runs the service it starts. */
	private void push(String what, String pano) {
		// The push service's receive action, with the app's package as category so that the
		// broadcast reaches the app's receiver.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		message.putExtra("what", what);
		message.putExtra("fan", FAN);
		message.putExtra("user", BOB);
		if (pano != null)
			message.putExtra("pano", pano);
		app.sendBroadcast(message);
		// Idling delivers the broadcast, whose receiver starts GcmIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started service, so it is built from that intent here and
		// handleIntent runs on the test thread.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	private Notification latest() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// Fails with an index error when nothing was posted.
		return all.get(all.size() - 1);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The screens the notification's tap opens: MainActivity beneath the target. */
	private static List<Intent> opens(Notification n) {
		// The pending intent holds a stack of two intents, with MainActivity first.
		List<Intent> intents = java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
		assertEquals(2, intents.size());
		assertEquals(MainActivity.class.getName(), intents.get(0).getComponent().getClassName());
		return intents;
	}

	@Test
	public void pushesAboutTheUserOpenTheirLists() {
		push("fav_usr", null);
		Notification followed = latest();
		assertEquals("ann followed you", text(followed));
		Intent fans = opens(followed).get(1);
		assertEquals(FollowerUsersActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals("bob", fans.getStringExtra("username"));

		push("upv_usr", null);
		// The second push adds a notification rather than replacing the first.
		assertEquals(2, shadowOf(notifications).size());
		Notification upvoted = latest();
		assertEquals("ann upvoted you", text(upvoted));
		Intent voters = opens(upvoted).get(1);
		assertEquals(UpvoteUsersActivity.class.getName(), voters.getComponent().getClassName());
		assertEquals("u-bob", voters.getStringExtra("user_public_id"));
		assertEquals("bob", voters.getStringExtra("username"));
	}

	@Test
	public void pushesAboutAPanoramaOpenIt() {
		push("fav_pan", PANO);
		Notification favorited = latest();
		assertEquals("ann favorited your panorama (Harbour)", text(favorited));
		Intent detail = opens(favorited).get(1);
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("p-17", ((PanoramaInfo) detail.getSerializableExtra("panorama_item")).getPublicId());
		// The default passed is true, so this passes only if the intent sets is_local to false.
		assertFalse(detail.getBooleanExtra("is_local", true));
		assertEquals("bob", ((UserProfile) detail.getSerializableExtra("loggedUser")).getUsername());

		push("upv_pan", PANO);
		Notification upvoted = latest();
		assertEquals("ann upvoted your panorama (Harbour)", text(upvoted));
		assertEquals("p-17", ((PanoramaInfo) opens(upvoted).get(1).getSerializableExtra("panorama_item")).getPublicId());
	}

	@Test
	public void noNotificationWhenNotificationsAreOff() {
		// Set before the pushes; commit writes it at once, so the service sees it.
		app.getSharedPreferences("DMDPref", Context.MODE_PRIVATE).edit().putBoolean("DisableNotification2", true).commit();
		push("fav_usr", null);
		push("upv_pan", PANO);
		// Both pushes were delivered and handled, yet neither posted a notification.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
