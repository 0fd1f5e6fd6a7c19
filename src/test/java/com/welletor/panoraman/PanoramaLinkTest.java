/*
 * Tests that a short link carrying a panorama's uid is claimed by the app's manifest and leads,
 * through the splash screen, to the full-screen viewer with that uid. openLink resolves the link
 * intent and builds the splash activity. It then advances the main looper and builds the viewer
 * from the intent the splash started. The tests check the cache folders the viewer creates and the
 * keep-screen-on flag set from the stored CardBoard preference. They also check the bars hiding
 * and toggling on taps, and the viewer closing on a back press or when the device is held upright.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Issue 19: a link (or the widget) with a panorama's uid opens the full-screen viewer. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaLinkTest {

	private WebViewActivity openLink(String uid) {
		// The uid is the whole query string of the link; the BROWSABLE category makes resolution
		// match an intent a browser would send.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://short.panohost.example/?" + uid));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		Context context = RuntimeEnvironment.getApplication();
		// Resolving through the package manager tests the manifest's intent filter rather than
		// starting the splash class by name.
		ResolveInfo handler = context.getPackageManager().resolveActivity(link, 0);
		assertNotNull("the manifest takes the link", handler);
		assertEquals(SplashScreenActivity.class.getName(), handler.activityInfo.name);

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
		// 800 ms of main-looper time passes so the splash's posted work has run before its started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent viewer = shadowOf(splash).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(uid, viewer.getStringExtra("tag_uid"));
		// The splash finishes itself after handing over to the viewer.
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(WebViewActivity.class, viewer).setup().get();
	}

	@Test
	public void linkOpensTheViewerForItsUid() {
		WebViewActivity viewer = openLink("p7Kx2");

		RelativeLayout root = (RelativeLayout) viewer.findViewById(com.welletor.panoramaf.R.id.relativeLayoutWebViewerRoot);
		// The last child of the root layout is taken as the panorama view that receives taps.
		View panorama = root.getChildAt(root.getChildCount() - 1);
		// Building the viewer creates a cache folder named after the uid and writes the asset file
		// checked next.
		assertTrue(new File(viewer.getExternalCacheDir(), "viewer_cache/p7Kx2").isDirectory());
		assertTrue(new File(viewer.getExternalCacheDir(), "viewer_assets/cb.raw").isFile());
		assertFalse("no cardboard: the screen may turn off",
				(viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// The bars hide 3 s after start; a tap shows them, the next one hides them again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(viewer.getSupportActionBar().isShowing());
		panorama.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.getSupportActionBar().isShowing());
		panorama.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(viewer.getSupportActionBar().isShowing());

		viewer.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void aViewerThatClosesUprightStaysOpenLaidFlat() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added to the shadow sensor manager so the viewer, started with
		// close_portrait, has a sensor to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		intent.putExtra("tag_uid", "f1atP");
		intent.putExtra("close_portrait", true);
		WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

		// Held sideways, then laid on a table: still open. Held upright: closed.
		for (float[] gravity : new float[][] { { 9.81f, 0, 0 }, { 0, 0, 9.81f } })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(viewer.isFinishing());
		// Gravity along y, held upright, is the one reading that finishes the activity.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 9.81f, 0 }).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void cardboardPreferenceKeepsTheScreenOn() {
		// commit writes the preference synchronously, so it is stored before the viewer is created
		// and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("DMDPref", Context.MODE_PRIVATE).edit()
				.putBoolean("CardBoard", true).commit();
		WebViewActivity viewer = openLink("c4rdB");
		assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
