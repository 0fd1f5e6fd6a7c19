/*
 * Tests the Search section's nearby list against the site fixture and Robolectric's shadow
 * location manager. Setup resets the fixture and uploads three panoramas close together and one
 * far from them. It also grants both location permissions and turns location on, leaving the GPS
 * provider for each test to switch. Tests place the device by setting the GPS provider's last
 * known fix, start the app, open Search and pull the list down to reload it, reading rows through
 * the shared ListScreens helpers. Teardown signs out so the next test starts without a session.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The Search section's first tab: the site's panoramas near the device. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPanoramasTest {

	/**
	 * Shadow of the application's LocationManager, set in setup and used by placeDevice and the
	 * tests to switch providers and inspect registered listeners.
	 */
	private ShadowLocationManager device;

	@Before
	public void site() {
		SiteFixture.reset();
		SiteFixture.Account ann = SiteFixture.signup("anna", "secret1");
		SiteFixture.upload(ann, "louvre", "paris", 48.8606, 2.3376, 1);
		SiteFixture.upload(ann, "notre dame", "paris", 48.8530, 2.3499, 1);
		SiteFixture.upload(ann, "versailles", "paris", 48.8049, 2.1204, 1);
		SiteFixture.upload(ann, "liberty", "new york", 40.6892, -74.0445, 1);
		// Both permissions are granted up front so the default path needs no prompt; the denial
		// test revokes them itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		device.setLocationEnabled(true);
		// The network provider stays off in every test, so the GPS provider each test enables or
		// not is the only source of a fix.
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	@After
	public void tearDown() {
		signOut();
	}

	/**
	 * Only the GPS provider's last known fix is set; whether it can be read depends on that
	 * provider being enabled, which each test decides.
	 */
	private void placeDevice(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void listsThePanoramasNearTheDeviceNearestFirst() {
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// From this fix the three close uploads are expected nearest first: the first is about
		// 0.002 degrees of latitude away, the second about 0.005 and the third about 0.05.
		placeDevice(48.8584, 2.2945);

		MainActivity activity = startApp(null);
		openSection(activity, "Search");
		// Exactly three rows are expected, so the far upload is left out of the list for this fix.
		RecyclerView list = listed(activity, 3);
		assertEquals(Arrays.asList("louvre", "notre dame", "versailles"), rowTexts(list, R.id.textViewNameNearmeGallery));
		assertEquals("by anna", ((android.widget.TextView) row(list, 0).findViewById(R.id.textViewUsernameNearmeGalleryItem)).getText().toString());

		// The device moves; pulling down takes the new fix and lists what is near it.
		placeDevice(40.7061, -74.0087);
		row(list, 0);
		pullDown(list);
		// At the new fix only the far upload is near, so the wait is for the row count to drop
		// from three to one.
		waitUntil("the reload", () -> list.getAdapter().getItemCount() == 1);
		assertEquals(Arrays.asList("liberty"), rowTexts(list, R.id.textViewNameNearmeGallery));

		// After that one-row place, a place with more than a page pages on again.
		SiteFixture.Account bob = SiteFixture.signup("bobby", "secret2");
		// Eleven uploads near the new fix plus the one already there make twelve, two more than
		// the ten rows the first page is awaited at.
		for (int i = 0; i < 11; i++)
			SiteFixture.upload(bob, "pier " + i, "new york", 40.70 + i * 0.001, -74.01, 1);
		pullDown(list);
		waitUntil("the first page", () -> list.getAdapter().getItemCount() == 10);
		// pageOn is asked for 12 rows: the ten of the first page plus the two left over.
		pageOn(list, 12);
	}

	@Test
	public void withNoProviderNothingIsListedUntilOneIsOn() {
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		placeDevice(48.8584, 2.2945);

		MainActivity activity = startApp(null);
		openSection(activity, "Search");
		// With the GPS provider off no fix can be taken, so the test waits for the spinner to stop
		// rather than for rows, then checks the list is empty.
		waitUntil("the spinner to stop", () -> !((SwipeRefreshLayout) currentList(activity).getParent()).isRefreshing());
		RecyclerView list = currentList(activity);
		assertEquals(0, list.getAdapter().getItemCount());

		// Once the user turns the GPS on, a pull lists the panoramas near the device.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The same list is pulled after the provider is turned on; the activity is not restarted.
		pullDown(list);
		listed(activity, 3);
		assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
	}

	@Test
	public void aDenialATimeoutOrAFailedLoadLeavesThePullToTryAgain() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity activity = startApp(null);
		openSection(activity, "Search");
		// Opening Search asks for the permissions; the test answers that request itself with one
		// denial per requested permission.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		RecyclerView list = currentList(activity);

		// Allowed approximate location only, the GPS has no fix: the request gives up after 10 s and stops.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		pullDown(list);
		waitUntil("the timeout", () -> "Could not get your location".equals(ShadowToast.getTextOfLatestToast()));
		// An empty listener list shows the location listener was removed after the timeout.
		assertTrue("the location request is stopped", device.getLocationUpdateListeners().isEmpty());

		// A fix, but no network; then with the network back the pull lists the panoramas.
		placeDevice(48.8584, 2.2945);
		// The fix is present this time, so the failure toast raised inside offline comes from the
		// load, not from the location request.
		offline(() -> {
			pullDown(list);
			waitUntil("the failure", () -> "Could not refresh, check your internet connection".equals(ShadowToast.getTextOfLatestToast()));
		});
		// Outside offline the same pull lists the panoramas, showing a failed load leaves the list
		// ready for another pull.
		pullDown(list);
		listed(activity, 3);
	}
}
