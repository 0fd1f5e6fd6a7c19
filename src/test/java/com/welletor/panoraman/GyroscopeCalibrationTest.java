/*
 * Tests the gyroscope calibration screen opened from Settings. The test registers a fake gyroscope
 * and accelerometer with Robolectric's sensor manager, feeds them events, and draws the level view
 * frame by frame, because the view times its three-second ring by the wall clock. A level device
 * with steady readings stores the mean gyroscope value as "GyroCalibration"; a tilt partway
 * through fails the calibration, enables the button again and stores nothing.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welletor.panoramaf.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Settings' gyroscope calibration: level for three seconds stores the offset, tilting aborts. */
@RunWith(RobolectricTestRunner.class)
public class GyroscopeCalibrationTest {

	private Sensor gyro, accelerometer;
	private ShadowSensorManager sensors;

	@Before
	public void addSensors() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		// Both sensors are added before any screen opens, so the calibration screen can find them.
		gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(gyro);
		sensors.addSensor(accelerometer);
	}

	/** The calibration screen as the settings' button opens it, with the level view to draw. */
	private GyroscopeCalibrationActivity openFromSettings() {
		MainActivity main = SettingsTest.openSettings().get();
		main.findViewById(R.id.buttonCalibrateGyro).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GyroscopeCalibrationActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GyroscopeCalibrationActivity.class, intent).setup().get();
	}

	private void sense(Sensor sensor, float x, float y, float z) {
		// The event goes to every listener registered for that sensor.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build());
	}

	/** Draws the level view's frames 100 ms apart for the given time (the view times its ring by the wall clock). */
	private void drawFrames(GyroscopeCalibrationActivity activity, int millis) throws InterruptedException {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.relativeLayoutCalibrate);
		// The level view is taken as the layout's last child.
		View level = layout.getChildAt(layout.getChildCount() - 1);
		// An offscreen 400x400 bitmap serves as the canvas, since nothing is drawn on a screen.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		// One frame per 100 ms, so 3600 ms draws 36 frames; the real sleep advances the wall clock
		// the view reads, and idleFor runs the main looper's callbacks due in that time.
		for (int t = 0; t < millis; t += 100) {
			level.draw(canvas);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void levelDeviceStoresTheOffset() throws Exception {
		GyroscopeCalibrationActivity activity = openFromSettings();
		// Nearly all of gravity lies on z, so the device reads as level.
		sense(accelerometer, 0.05f, -0.05f, 9.8f);
		activity.findViewById(R.id.buttonCalibrate).performClick();
		for (int i = 0; i < 10; i++)
			sense(gyro, 0f, 0.02f + 0.002f * i, 0f);
		// 3600 ms runs past the three seconds the calibration needs.
		drawFrames(activity, 3600);

		assertEquals("Calibration finished!", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = activity.getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		assertEquals(0.029f, prefs.getFloat("GyroCalibration", 0), 1e-4);
		// The default passed is true, so a false result shows the screen wrote the flag.
		assertFalse(prefs.getBoolean("GyroUseUncalibrated", true));
	}

	@Test
	public void tiltingAbortsTheCalibration() throws Exception {
		GyroscopeCalibrationActivity activity = openFromSettings();
		sense(accelerometer, 0f, 0f, 9.8f);
		activity.findViewById(R.id.buttonCalibrate).performClick();
		sense(gyro, 0f, 0.05f, 0f);
		drawFrames(activity, 500);
		// Ten readings with 2 on x tilt the device in the middle of the count.
		for (int i = 0; i < 10; i++)
			sense(accelerometer, 2f, 0f, 9.6f);
		drawFrames(activity, 3600);

		assertEquals("Calibration failed!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.buttonCalibrate).isEnabled());
		// The failed run must leave no offset stored.
		assertFalse(activity.getSharedPreferences("DMDPref", Context.MODE_PRIVATE).contains("GyroCalibration"));
	}
}
