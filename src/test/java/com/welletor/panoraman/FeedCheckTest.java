/*
 * Tests the periodic feed check. A boot broadcast must schedule a single hourly alarm. Firing that
 * alarm runs the check, which asks the fixture site for the feed, stores the id it checked in
 * "DMDPref", counts new items in AppConstants' static fields and posts a notification. The setup
 * stores the feed's newest id before one more upload, so exactly one item is new; the second test
 * moves that stored id up to the newest item so nothing is.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welletor.panoraman.ui.CheckForUpdatesReceiver;
import com.welletor.site.SiteFixture;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** After boot an hourly alarm asks the site for new feed items and notifies about them. */
@RunWith(RobolectricTestRunner.class)
public class FeedCheckTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The preferences file the check reads the last seen feed id from and writes the checked id
	 * into.
	 */
	private SharedPreferences dmdPref;

	/** Annie follows Bobby, who uploads a panorama after Annie looked at the feed. */
	@Before
	public void feedWithANewItem() {
		SiteFixture.reset();
		SiteFixture.Account annie = SiteFixture.signup("annie", "secret1");
		SiteFixture.Account bobby = SiteFixture.signup("bobby", "secret2");
		SiteFixture.follow(annie, bobby);
		DetailTestSupport.keepSession(annie);
		dmdPref = app.getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		// the feed as Annie last saw it; the Sunday reminder is not due today
		dmdPref.edit().putString("LastPublicFeedID", newestFeedId())
				.putInt("LastNotificationDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
		// Uploaded after the id was stored, so the feed now has one item newer than the one last
		// seen.
		SiteFixture.upload(bobby, "Harbour", "sea", 1, 2, 2);
		// These counters are static fields written by the check, so they are zeroed before each
		// test to count only this test's items.
		AppConstants.publicFeedUpdates = AppConstants.privateFeedUpdates = 0;
	}

	private static String newestFeedId() {
		try {
			// Items come newest first, so the first entry of "feed" is the newest; checked
			// exceptions are rethrown as AssertionError so callers need no throws clause and a
			// broken fixture fails the test.
			return new JSONObject(SiteFixture.get(null, "/api/browse/feed2/")).getJSONArray("feed").getJSONObject(0).getString("id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sends BOOT_COMPLETED and returns the alarm it set. */
	private ShadowAlarmManager.ScheduledAlarm boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper runs the boot receiver before the scheduled alarms are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly one alarm is expected; a second alarm scheduled on boot would fail here.
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	/** Fires the alarm and waits until the check has stored the feed id it asked about. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		// The check finishes asynchronously, so the test polls up to 200 times, 25 ms apart (about
		// 5 s), idling the main looper each time, until "LastCheckedPublicFeedID" appears.
		for (int i = 0; i < 200 && !dmdPref.contains("LastCheckedPublicFeedID"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(dmdPref.contains("LastCheckedPublicFeedID"));
	}

	@Test
	public void bootSetsTheHourlyCheckWhichNotifiesNewItems() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = boot();
		// The first trigger and the repeat interval are both 3600000 ms, one hour, on the
		// elapsed-realtime clock.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(3600000L, alarm.getTriggerAtMs());
		assertEquals(3600000L, alarm.getIntervalMs());
		assertEquals(CheckForUpdatesReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		fire(alarm);
		assertEquals(1, AppConstants.privateFeedUpdates);
		assertEquals(1, AppConstants.publicFeedUpdates);
		// "LastPublicFeedID" is stored as a string and the checked id as an int, so the string is
		// parsed before comparing them.
		assertEquals(Integer.parseInt(dmdPref.getString("LastPublicFeedID", "")), dmdPref.getInt("LastCheckedPublicFeedID", -1));
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		// The count goes into the text unchanged, giving "1 new panoramas" for a single item.
		assertEquals("1 new panoramas", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noNotificationWithoutNewItems() throws Exception {
		// Stores Bobby's upload as last seen, so the check finds no newer item.
		dmdPref.edit().putString("LastPublicFeedID", newestFeedId()).commit();
		fire(boot());
		assertEquals(0, AppConstants.privateFeedUpdates);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
