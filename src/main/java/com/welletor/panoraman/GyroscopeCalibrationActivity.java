/*
 * Measures the gyroscope's resting bias while the device lies level, and shows a bubble level
 * while it does so. The accelerometer's x and y readings go through a 20-sample moving average and
 * move the bubble in CalibrationView. Tapping the button resets the sums and starts a blue ring
 * that shrinks over fadeDuration. Meanwhile gyroListener adds up y-axis rates from the calibrated
 * and, where present, uncalibrated gyroscopes. If the device tilts past levelThreshold during the
 * ring, the run fails. When the ring ends, calibrationFinished averages the samples, picks a
 * source and saves it to SharedPreferences. Sensors are registered in onResume and released in
 * onPause.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panoramaf.R;

public class GyroscopeCalibrationActivity extends AppCompatActivity {

	private RelativeLayout layout;
	private CalibrationView calibrationView;
	private Button calibrateButton;
	private TextView titleView;

	private GestureDetector gestureDetector;

	private SensorManager sensorManager;
	private Sensor gyroSensor, uncalibratedGyroSensor, accelerometer;

	/**
	 * levelThreshold bounds both smoothed accelerometer axes, minGyroThreshold is the calibrated
	 * mean above which the uncalibrated sensor may be preferred, and fadeDuration is the ring's
	 * run time in milliseconds; it is a float so frameDelta / fadeDuration keeps its fraction.
	 */
	public final float levelThreshold = 0.25f;
	public final float minGyroThreshold = 0.03f;
	public final float fadeDuration = 3000;
	private Handler uiHandler;

	/**
	 * Gates sample accumulation in gyroListener; it is set by the calibrate button.
	 */
	private boolean calibrating;
	private float gyroOffset, uncalibratedOffset;
	/**
	 * Running sums and counts of y-axis rates per sensor; calibrationFinished divides them into
	 * the offsets.
	 */
	private float sumGyro, sumUncalibratedGyro;
	private int gyroSampleCount, uncalibratedSampleCount;
	/**
	 * Decides which offset saveCalibration stores and which one the double tap shows.
	 */
	private boolean useUncalibrated;

	/**
	 * Stores one offset under "GyroCalibration" plus a flag naming its source, so a reader of
	 * "DMDPref" knows which sensor the value belongs to; commit writes synchronously.
	 */
	private void saveCalibration() {
		SharedPreferences dmdPref = getSharedPreferences("DMDPref", MODE_PRIVATE);
		SharedPreferences.Editor dmdPrefEditor = dmdPref.edit();

		if (useUncalibrated) {
			dmdPrefEditor.putFloat("GyroCalibration", uncalibratedOffset);
			dmdPrefEditor.putBoolean("GyroUseUncalibrated", true);
		} else {
			dmdPrefEditor.putFloat("GyroCalibration", gyroOffset);
			dmdPrefEditor.putBoolean("GyroUseUncalibrated", false);
		}

		dmdPrefEditor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate_activity);

		// isTablet is restored before the orientation below is chosen from it.
		if (savedInstanceState != null) {
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");
		}

		uiHandler = new Handler();

		setSupportActionBar((Toolbar) findViewById(R.id.app_bar2));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// assign layout
		layout = (RelativeLayout) findViewById(R.id.relativeLayoutCalibrate);
		calibrateButton = (Button) findViewById(R.id.buttonCalibrate);
		titleView = (TextView) findViewById(R.id.textViewCalibrateTitle);

		// config calibrate button
		calibrateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the accumulators so each run averages only its own samples.
				gyroSampleCount = 0;
				uncalibratedSampleCount = 0;
				gyroOffset = sumGyro = 0;
				uncalibratedOffset =  sumUncalibratedGyro = 0;

				calibrateButton.setText("Calibrating");
				calibrateButton.setEnabled(false);

				calibrationView.startAnimation();
				calibrating = true;
			}
		});

		// A double tap on the title shows the current offset, via TapListener.
		gestureDetector = new GestureDetector(this, new TapListener());
		titleView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// The level view is built in code, fills the layout, and reports the ring's end through
		// animationListener.
		calibrationView = new CalibrationView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		calibrationView.setLayoutParams(params);
		calibrationView.setAnimationListener(animationListener);
		layout.addView(calibrationView);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// The uncalibrated gyroscope type exists only from API 18; on older devices it stays
			// null and only the calibrated gyro is averaged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				uncalibratedGyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
			}
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		if (AppConstants.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private class CalibrationView extends View {
		/**
		 * Tilt is clamped to ±3 so the bubble never leaves the outer ring.
		 */
		private final float maxTilt = 3.0f;
		private final float minTilt = -maxTilt;

		private float tiltX, tiltY;

		private Paint paint;

		private boolean animating;
		private float ringRadius;

		private long lastFrameTime;
		private long frameDelta;

		private float outerRatio = 0.85f;
		private float middleRatio = 0.5f;
		private float innerRatio = 0.3f;
		private float bubbleRatio = 0.21f;

		private AnimationListener animationEndListener;

		public CalibrationView(Context context) {
			super(context);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(getResources().getDimension(R.dimen.cropLineWidth));
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setAlpha(255);
		}

		/**
		 * Clamps to [minTilt, maxTilt] and flips y before redrawing, e.g. x = 5, y = 1 gives tiltX
		 * = 3, tiltY = -1.
		 */
		public synchronized void setTilt(float x, float y) {
			if (x < 0) {
				tiltX = Math.max(x, minTilt);
			} else {
				tiltX = Math.min(x, maxTilt);
			}

			y = -y; // y is inverted
			if (y < 0) {
				tiltY = Math.max(y, minTilt);
			} else {
				tiltY = Math.min(y, maxTilt);
			}

			invalidate();
		}

		public void setAnimationListener(AnimationListener listener) {
			this.animationEndListener = listener;
		}

		public synchronized boolean isAnimating() {
			return animating;
		}

		/**
		 * A ringRadius of -1 tells onDraw to start the ring at the outer radius on the next frame,
		 * since that radius depends on the canvas width.
		 */
		public synchronized void startAnimation() {
			ringRadius = -1;
			animating = true;
			invalidate();
		}

		public synchronized void stopAnimation() {
			animating = false;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);

			float w = canvas.getWidth();
			float h = canvas.getHeight();

			// horizontal and vertical lines
			canvas.drawLine(0, h/2, w, h/2, paint);
			canvas.drawLine(w/2, 0, w/2, h, paint);

			// All radii scale with half the width, e.g. w = 1000 gives outer 425, middle 250 and
			// inner 150.
			float outerRadius = outerRatio * (w / 2);
			float middleRadius = middleRatio * (w / 2);
			float innerRadius = innerRatio * (w / 2);
			canvas.drawCircle(w / 2, h / 2, outerRadius, paint);
			canvas.drawCircle(w / 2, h / 2, middleRadius, paint);
			canvas.drawCircle(w / 2, h / 2, innerRadius, paint);

			if ((Math.abs(tiltX) > levelThreshold) || (Math.abs(tiltY) > levelThreshold)) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.GREEN);
			}

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			float bubbleRadius = bubbleRatio * (w / 2);
			// This reduces to outerRadius minus half the bubble radius, e.g. 425 - 52.5 = 372.5
			// for w = 1000, so tiltX = 1.5 puts bubbleX at 500 - 372.5 * 0.5 = 313.75.
			float availableRadius = (w / 2) - (w/2 - outerRadius) - bubbleRadius / 2;
			float bubbleX = (w / 2) - (availableRadius * (tiltX / maxTilt));
			float bubbleY = (h / 2) - (availableRadius * (tiltY / maxTilt));
			canvas.drawCircle(bubbleX, bubbleY, bubbleRadius, paint);

			if (animating) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLUE);

				// Each frame the ring shrinks by its share of the outer-to-inner span, e.g. 275 *
				// 16 / 3000 ≈ 1.47 px for a 16 ms frame, so it reaches the inner ring after about
				// fadeDuration.
				if (ringRadius < 0) {
					ringRadius = outerRadius;
				} else {
					ringRadius -= (outerRadius - innerRadius) * (frameDelta / fadeDuration);
					// Passing the inner circle ends the run, and the listener is told with a null
					// Animation because none exists.
					if (ringRadius < innerRadius) {
						animating = false;
						invalidate();
						if (animationEndListener != null) {
							animationEndListener.onAnimationEnd(null);
						}
					}
				}
				canvas.drawCircle(w / 2, h / 2, ringRadius, paint);
			}

			// frameDelta is the time between consecutive draws, which paces the ring's next step.
			if (lastFrameTime > 0) {
				frameDelta = System.currentTimeMillis() - lastFrameTime;
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Ring buffers of the last filterSize readings for x and y, with smoothed holding their
	 * running mean.
	 */
	private final int filterSize = 20;
	private float[][] history = new float[2][filterSize];
	private int historyIndex = 0;
	private float[] smoothed = new float[2];
	private boolean needsInit;
	private SensorEventListener levelListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];

			// The first reading after resume fills the whole window, so the mean starts at that
			// value rather than at zeros.
			if (needsInit) {
				needsInit = false;
				for (int i = 0; i < filterSize; i++) {
					history[0][i] = x;
					history[1][i] = y;
				}
				smoothed[0] = x;
				smoothed[1] = y;
			} else {
				// The new sample replaces the oldest one in the mean, e.g. a window of zeros and x
				// = 2 gives smoothed[0] = 0.1.
				smoothed[0] += (x - history[0][historyIndex]) / filterSize;
				smoothed[1] += (y - history[1][historyIndex]) / filterSize;
				history[0][historyIndex] = x;
				history[1][historyIndex] = y;
			}
			historyIndex = (historyIndex + 1) % filterSize;

			calibrationView.setTilt(smoothed[0], smoothed[1]);
			// Tilting past the threshold only fails a run while the ring is animating; the failure
			// UI is posted to the handler.
			if (((Math.abs(smoothed[0]) > levelThreshold) || (Math.abs(smoothed[1]) > levelThreshold)) && calibrationView.isAnimating()) {
				calibrationView.stopAnimation();
				uiHandler.post(calibrationFailed);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Results are handled on the handler's thread after the draw pass that ended the ring.
			uiHandler.post(calibrationFinished);
		}
	};

	private Runnable calibrationFailed = new Runnable() {

		@Override
		public void run() {
			calibrateButton.setEnabled(true);
			calibrateButton.setText("Calibrate");
			Toast.makeText(GyroscopeCalibrationActivity.this, "Calibration failed!", Toast.LENGTH_SHORT).show();
		}
	};

	private Runnable calibrationFinished = new Runnable() {

		@Override
		public void run() {
			// The offsets are plain means of the collected y-axis rates.
			gyroOffset = sumGyro / gyroSampleCount;
			if (uncalibratedGyroSensor != null) {
				uncalibratedOffset = sumUncalibratedGyro / uncalibratedSampleCount;

				// The uncalibrated source wins only when the calibrated mean exceeds 0.03 and is
				// larger in magnitude, e.g. 0.05 against 0.01.
				if ((Math.abs(gyroOffset) > minGyroThreshold) && (Math.abs(gyroOffset) > Math.abs(uncalibratedOffset))) {
					useUncalibrated = true;
				}
			}

			calibrateButton.setEnabled(true);
			calibrateButton.setText("Calibrate");
			Toast.makeText(GyroscopeCalibrationActivity.this, "Calibration finished!", Toast.LENGTH_SHORT).show();
			saveCalibration();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The same condition as in onResume, so listeners are only unregistered when they were
		// registered.
		if ((sensorManager != null) && (gyroSensor != null) && (accelerometer != null)) {
			sensorManager.unregisterListener(gyroListener);
			sensorManager.unregisterListener(levelListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if ((sensorManager != null) && (gyroSensor != null) && (accelerometer != null)) {
			sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
			if (uncalibratedGyroSensor != null) {
				sensorManager.registerListener(gyroListener, uncalibratedGyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
			sensorManager.registerListener(levelListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}

		// Reseeds the moving average after each resume.
		needsInit = true;
	}

	private SensorEventListener gyroListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (calibrating) {
				// One listener serves both gyroscopes, so the sensor type decides which sum a
				// sample joins.
				if (event.sensor.getType() == gyroSensor.getType()) {
					sumGyro += event.values[1];
					gyroSampleCount++;
				} else if ((uncalibratedGyroSensor != null) && (uncalibratedGyroSensor.getType() == event.sensor.getType())) {
					sumUncalibratedGyro += event.values[1];
					uncalibratedSampleCount++;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private class TapListener extends SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// stub method, but has to return true to see following events
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Shows the offset that saveCalibration stores for the current source.
			if (useUncalibrated) {
				Toast.makeText(GyroscopeCalibrationActivity.this, "Uncalibrated " + uncalibratedOffset, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GyroscopeCalibrationActivity.this, "Calibrated " + gyroOffset, Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate so the orientation choice survives recreation.
		outState.putBoolean("is_tablet", AppConstants.isTablet);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getPackageName().equals("com.example.panoramaa")) {
		} else if (getPackageName().equals("com.example.partnerapp")) {
		} else if (getPackageName().equals("com.example.panoraman")) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
