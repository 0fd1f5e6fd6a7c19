/*
 * Lets the user calibrate the gyroscope by sampling its y-axis rate for a short run and saving one
 * value to shared preferences. A click on the calibrate button arms sampling and posts two delayed
 * tasks on the handler: one at 500 ms zeroes the counters, and one at 2500 ms ends the run and
 * saves or reports failure. While calibrating, gyroListener writes calibrated samples, and on
 * Android 4.3 and later uncalibrated ones, into a shared ring buffer, and folds the lowest
 * five-sample sum of each full window into that sensor's offset. An accelerometer listener shows
 * the button only when the z-axis reading changes sign. Listeners are registered in onResume and
 * removed in onPause.
 */
package com.welletor.panoraman.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

public class GyroscopeCalibrationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate_activity);

		// The tablet flag is restored before the orientation is chosen at the end of onCreate, so
		// a recreated activity keeps the same orientation.
		if (savedInstanceState != null) {
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
		}
		handler = new Handler();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayoutCalibrate);
		calibrateButton = (Button) findViewById(R.id.buttonCalibrate);
		titleView = (TextView) findViewById(R.id.textViewCalibrateTitle);
		// A click is ignored without a gyroscope or while a run is in progress; otherwise both
		// offsets and values are zeroed here, while the sample counters are only zeroed by
		// startCalibrationTask 500 ms later.
		calibrateButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( gyroSensor == null )
					return;
				if( calibrating )
					return;
				calibrating = true;
				useUncalibrated = false;
				calibrationOffset = 0;
				uncalibratedOffset = 0;
				calibratedValue = 0;
				uncalibratedValue = 0;
				handler.postDelayed(startCalibrationTask, 500);
				handler.postDelayed(finishCalibrationTask, 2500);
			}
		} );
		// This listener handles single taps, so the title's touch listener reports a touch as
		// consumed only when the detector returns true for it.
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
		titleView.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if( gestureDetector.onTouchEvent(motionEvent) )
					return true;
				else
					return false;
			}
		} );
		// The calibration view is added last with MATCH_PARENT in both directions, so it fills the
		// root layout and draws above the layout's other children.
		calibrationView = new CalibrationView(this, this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		calibrationView.setLayoutParams(params);
		calibrationView.setAnimationListener(animationListener);
		rootLayout.addView(calibrationView);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// The uncalibrated sensor is only looked up on API 18 and later and otherwise stays
			// null, which the listener and the finishing task both check.
			gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) // Android 4.3
				uncalibratedGyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
			accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// Tablets are held in sensor landscape and other devices in portrait.
		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The screen is only kept on while this activity is in the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This is the same condition as in onResume, so listeners are only unregistered when they
		// could have been registered.
		if (sensorManager != null && gyroSensor != null && accelerometerSensor != null) {
			sensorManager.unregisterListener(gyroListener);
			sensorManager.unregisterListener(accelListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (sensorManager != null && gyroSensor != null && accelerometerSensor != null) {
			// Both gyroscope streams use the fastest rate and share gyroListener, which tells them
			// apart by ev.sensor; the accelerometer only drives button visibility, so it uses the
			// game rate.
			sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
			if (uncalibratedGyroSensor != null) // Android 4.3
				sensorManager.registerListener(gyroListener, uncalibratedGyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(accelListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		// resumed gates accelerometer handling and the finishing task.
		resumed = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start FlurryAgent session and log initial event
		String key = "YOUR_FLURRY_API_KEY_1";
		// The Flurry key is chosen by package name, falling back to the first key for any other
		// package; the session opened here is ended in onStop.
		if( getPackageName().equals("com.welletor.panoramafa") )
			key = "YOUR_FLURRY_API_KEY_2";
		else if( getPackageName().equals("com.welletor.bemobi") )
			key = "YOUR_FLURRY_API_KEY_3";
		else if( getPackageName().equals("com.welletor.panorama") )
			key = "YOUR_FLURRY_API_KEY_4";
		FlurryAgent.onStartSession(this, key);
		FlurryAgent.logEvent("VIEW_SETTINGS");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppState.isTablet);
	}

	/**
	 * The uncalibrated reading is saved only when the two accumulated offsets differ by less than
	 * this amount.
	 */
	public final float maxOffsetDifference = 0.25f;
	public final float minSpeed = 0.03f;
	public final float maxSpeed = 3000.0f;

	/**
	 * Writes whichever of the two values useUncalibrated selects under GyroCalibration, plus a
	 * flag recording which one it was; commit writes synchronously before returning.
	 */
	final void saveCalibration() {
		final SharedPreferences prefs = getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if( useUncalibrated ) {
			editor.putFloat("GyroCalibration", uncalibratedValue);
			editor.putBoolean( "GyroUseUncalibrated", true );
		}
		else {
			editor.putFloat("GyroCalibration", calibratedValue);
			editor.putBoolean( "GyroUseUncalibrated", false );
		}
		editor.commit();
	}

	private RelativeLayout rootLayout;
	private TextView titleView;
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;

	CalibrationView calibrationView;
	Sensor uncalibratedGyroSensor;
	Sensor gyroSensor;
	Button calibrateButton;
	GestureDetector gestureDetector;
	Handler handler;

	/**
	 * useUncalibrated selects what saveCalibration stores; calibrating is set by the click and
	 * cleared by the finishing task and gates all sampling; resumed is only ever set to true.
	 */
	boolean useUncalibrated;
	boolean calibrating;
	boolean resumed;
	/**
	 * sampleIndex is the write slot shared by both rows of samples.
	 */
	int sampleIndex;
	/**
	 * Each offset accumulates the minimum five-sample sums of its sensor's windows during a run.
	 */
	float calibrationOffset;
	float uncalibratedOffset;
	float calibratedValue;
	float uncalibratedValue;

	/**
	 * Runs 500 ms after the click and zeroes the shared write slot, the shared event counter and
	 * the count of finished windows.
	 */
	Runnable startCalibrationTask = new Runnable() {
		@Override
		public void run() {
			sampleIndex = sampleCount = sampleTotal = 0;
		}
	};

	Runnable finishCalibrationTask = new Runnable() {
		@Override
		public void run() {
			// At 2500 ms the run ends. If any window finished, the uncalibrated reading is chosen
			// when the sensor exists and the offsets are close: for example offsets 0.10 and 0.30
			// differ by 0.20, under 0.25, so it is chosen, while 0.10 and 0.40 differ by 0.30, so
			// the calibrated reading is saved.
			if( !resumed )
				return;
			calibrating = false;
			if( sampleTotal > 0 ) {
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&
					uncalibratedGyroSensor != null &&
					Math.abs(calibrationOffset-uncalibratedOffset) < maxOffsetDifference ) {
					useUncalibrated = true; // Android 4.3
					saveCalibration();
				}
				else {
					useUncalibrated = false;
					saveCalibration();
				}
			}
			else {
				// With no finished window, the failure message is shown when both offsets are
				// non-zero, and the no-gyroscope message otherwise.
				if( uncalibratedOffset != 0 && calibrationOffset != 0 )
					Toast.makeText( GyroscopeCalibrationActivity.this, R.string.calibrate_failed, Toast.LENGTH_SHORT ).show();
				else
					Toast.makeText( GyroscopeCalibrationActivity.this, R.string.no_gyroscope, Toast.LENGTH_SHORT ).show();
			}
		}
	};

	/**
	 * sampleCount is one event counter shared by both sensors, sampleLimit is the window length of
	 * 20, samples holds the calibrated row 0 and the uncalibrated row 1, and sampleTotal counts
	 * finished windows across both rows.
	 */
	int sampleCount;
	int sampleLimit = 20;
	float samples[][] = new float[2][sampleLimit];
	int sampleTotal;

	private SensorEventListener gyroListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent ev) {
			// When an uncalibrated sensor exists, only its events advance sampleIndex, so a
			// calibrated sample and the following uncalibrated one land in the same slot of their
			// rows.
			if( ev.sensor == gyroSensor ) {
				if( calibrating ) {
					samples[0][sampleIndex] = ev.values[1];
					if( uncalibratedGyroSensor == null )
						sampleIndex = (sampleIndex + 1) % sampleLimit;
					sampleCount++;
					// Whichever event brings the shared counter to 20 scans its own row. Sums of
					// five consecutive samples start at indices 0 to 14, covering slots 0 to 18,
					// and the smallest sum is added to the offset; with every sample 0.01, each
					// sum is 0.05 and 0.05 is added.
					if( sampleCount == sampleLimit ) {
						float minSum = Float.MAX_VALUE;
						float sum;
						for( int i=0; i<sampleLimit-5; i++ ) {
							sum = 0;
							for( int j=i; j<i+5; j++ )
								sum += samples[0][j];
							if( sum < minSum )
								minSum = sum;
						}
						calibrationOffset += minSum;
						sampleCount = 0;
						sampleTotal++;
						// Once more than 1000 windows have finished, the offset is divided by 25
						// after every further window.
						if( sampleTotal > 1000 )
							calibrationOffset /= 25;
					}
				}
			}
			else if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
				if( ev.sensor == uncalibratedGyroSensor ) {
					if( calibrating ) {
						// This mirrors the calibrated branch for row 1 and always advances the
						// shared slot, wrapping from 19 to 0.
						samples[1][sampleIndex%sampleLimit] = ev.values[1]; // Android 4.3
						sampleIndex = (sampleIndex + 1) % sampleLimit;
						sampleCount++;
						if( sampleCount == sampleLimit ) {
							float minSum = Float.MAX_VALUE;
							float sum;
							for( int i=0; i<sampleLimit-5; i++ ) {
								sum = 0;
								for( int j=i; j<i+5; j++ )
									sum += samples[1][j];
								if( sum < minSum )
									minSum = sum;
							}
							uncalibratedOffset += minSum;
							sampleCount = 0;
							sampleTotal++;
							if( sampleTotal > 1000 )
								uncalibratedOffset /= 25;
						}
					}
				}
			}
		}
	};

	/**
	 * Index 0 holds the newest z-axis acceleration and index 1 the one before it; both start at 0.
	 */
	float accelValues[] = new float[2];

	private SensorEventListener accelListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent ev) {
			if(!resumed)
				return;

			if (ev.sensor == accelerometerSensor) {
				accelValues[1] = accelValues[0];
				accelValues[0] = ev.values[2];

				// A reading of 0.3 followed by -0.2 gives signs 1 and -1, so the button is shown.
				// Because both values start at 0, the first non-zero reading also shows it.
				if (Math.signum(accelValues[0]) != Math.signum(accelValues[1])) {
					calibrateButton.setVisibility(View.VISIBLE);
				} else {
					calibrateButton.setVisibility(View.INVISIBLE);
					// Setting INVISIBLE and then GONE leaves the button GONE, so it takes no
					// layout space.
					calibrateButton.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Every callback of this listener, which is attached to the calibration view, does nothing.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
}
