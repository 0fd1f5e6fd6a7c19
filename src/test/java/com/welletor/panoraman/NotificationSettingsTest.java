/*
 * Tests that the notification settings screen reads and writes the user's settings on the site.
 * The fixture account registers two devices. The app is opened at Settings with that session kept
 * and its own registration id set to the first device. The settings button's intent then starts
 * the screen. Each change is made by a click, awaited by polling until the control is enabled
 * again, and checked against the fixture's JSON state through siteUser.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification settings that the Settings section opens send the user's choices to the site. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

	/**
	 * Polls up to 200 times, idling the main looper and sleeping 25 ms each round (about 5 s in
	 * all), then asserts the condition once more so a timeout fails instead of passing silently.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}

	/**
	 * Scans the fixture's users array for the given username; an unknown name throws
	 * AssertionError carrying that name.
	 */
	private static JSONObject siteUser(String name) throws Exception {
		JSONArray users = new JSONObject(SiteFixture.state()).getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(name))
				return users.getJSONObject(i);
		throw new AssertionError(name);
	}

	@Test
	public void newsletterAndDeviceChangesReachTheSite() throws Exception {
		SiteFixture.reset();
		SiteFixture.Account annie = SiteFixture.signup("annie", "secret1");
		SiteFixture.post(annie, "/php/auth.php", "action=set_notification_id&type=and&params=&id=gcm-phone&device_name=Phone");
		SiteFixture.post(annie, "/php/auth.php", "action=set_notification_id&type=and&params=&id=gcm-tablet&device_name=Tablet");
		MainActivity main = SettingsTest.openSettings().get();
		DetailTestSupport.keepSession(annie);
		// Matching the registration id to the first registered device is what lets the screen
		// leave this phone out of its device list.
		AppConstants.registrationId = "gcm-phone";

		main.findViewById(R.id.buttonNotificationSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NotificationSettingsActivity.class.getName(), intent.getComponent().getClassName());
		NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
		final Switch newsletter = (Switch) screen.findViewById(R.id.switchNewsletter);
		final ListView devices = (ListView) screen.findViewById(R.id.listViewNotificationDevices);
		// The switch is polled for enabled before it is read, marking the load as done; the later
		// wait marks the save as done.
		waitFor(() -> newsletter.isEnabled());
		assertTrue(newsletter.isChecked());
		// this phone is left out of the list of devices
		assertEquals(1, devices.getAdapter().getCount());

		newsletter.performClick();
		waitFor(() -> newsletter.isEnabled());
		assertFalse(newsletter.isChecked());
		assertFalse(siteUser("annie").getBoolean("receive_newsletter"));

		// The delete button is taken from a fresh view the adapter builds for row 0, the only
		// device listed (the tablet).
		devices.getAdapter().getView(0, null, devices).findViewById(R.id.imageButtonDeviceItemDelete).performClick();
		waitFor(() -> devices.getAdapter().getCount() == 0);
		JSONArray left = siteUser("annie").getJSONArray("devices");
		// After the tablet's row is deleted, only the phone's registration remains on the site.
		assertEquals(1, left.length());
		assertEquals("gcm-phone", left.getJSONObject(0).getString("acn_dev_id"));
	}
}
