/*
 * Shows a fullscreen splash screen and locks orientation from the display's natural shape. After a
 * half-second delay it posts one of two runnables: the viewer one if the launching intent's data
 * URI has a non-empty query, otherwise the home one. Until a stored flag is set, it also counts
 * panorama files in a hidden external folder to enable the front camera. Flurry sessions open in
 * onStart and close in onStop.
 */
package com.welletor.dmd4x;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class SplashScreenActivity extends AppCompatActivity {

	private final int delayMillis = 500;

	private Handler handler;

	/**
	 * Stays null unless the intent carries a data URI, and then picks the viewer runnable over the
	 * home one.
	 */
	String query = null;

	private Runnable homeRunnable = new HomeRunnable(this);
	private Runnable viewerRunnable = new ViewerRunnable(this);
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_splash_screen);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int width;
		int height;
		// At 90 or 270 degrees the current width is the natural height, so after this branch width
		// always holds the natural height.
		if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		} else {
			width = metrics.heightPixels;
			height = metrics.widthPixels;
		}
		// ratio of the display's natural height to its natural width
		double screenRatio = (double)width/height;
		// A ratio below 1, such as 800/1280 = 0.625, means a naturally landscape device; 1920/1080
		// ≈ 1.78 locks portrait.
		if(screenRatio < 1.0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		handler = new Handler();
		
		boolean widget = false;
		if (getIntent() != null && getIntent().getData() != null) {
			Uri data = getIntent().getData();

			// Read only when a data URI exists, so it can log only viewer launches.
			widget = getIntent().getBooleanExtra("WIDGET", false);

			query = data.getQuery();
		}

		if (query == null || query.isEmpty()){
			handler.postDelayed(homeRunnable, delayMillis);
		}
		else{
			if (widget){
				FlurryAgent.logEvent("FROM_WIDGET");
			}
			handler.postDelayed(viewerRunnable, delayMillis);
		}
		
		// The flag is persisted, so once true the folder scan is skipped on later launches.
		SharedPreferences settings = getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		boolean hasFrontCamera = settings.getBoolean("EnableFrontCam", false);
		if(!hasFrontCamera){
			// the front camera is enabled once at least 10 panoramas are stored
			String path = Environment.getExternalStorageDirectory()+"/.DMD_Pano/";		
			File dir = new File(path);
			File[] list = dir.listFiles(new PanoFileFilter(this));
			// listFiles gives null when the folder is missing or unreadable, which counts as too
			// few files.
			if(list != null && list.length >= 10){
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("EnableFrontCam", true);
				editor.commit();
			}
		}

	}


	@Override
	protected void onStart() {
		super.onStart();
		// Same key choice as the application class, so the two must change together.
		String flurryKey = "FLURRY_KEY_DEFAULT";
		if(getPackageName().equals("com.example.panoramafa"))
			flurryKey = "FLURRY_KEY_PANORAMAFA";
		else if(getPackageName().equals("com.example.partner"))
			flurryKey = "FLURRY_KEY_PARTNER";
		else if(getPackageName().equals("com.example.panorama"))
			flurryKey = "FLURRY_KEY_PANORAMA";
		
		FlurryAgent.onStartSession(this, flurryKey);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
