/*
 * Runs a full-screen panorama viewer by embedding a view created by PanoramaViewer. onCreate
 * copies bundled viewer assets into a viewer_assets cache folder, skipping files that already
 * exist. It then makes a per-tag viewer_cache folder and passes both paths and the tag uid to the
 * viewer. onPause and onResume pause and resume the viewer, toggle an orientation listener and
 * manage a delayed auto-hide task on a Handler. onResume also re-reads the Cardboard preference
 * each time. Back and up hand closing to viewer.close() instead of finishing directly. Adapter
 * objects holding this activity serve as the viewer, settings and result listeners and as the
 * posted tasks.
 */
package com.welletor.panoraman.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class WebViewActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Created in onCreate and used by onPause, onResume, back and up, so it is non-null by the
	 * time they run.
	 */
	com.welletor.viewer.PanoramaViewer viewer;
	private com.welletor.viewer.ViewerListener2 viewerListener = new ViewerListenerAdapter(
			this);
	/**
	 * Comes from the intent extras or the saved state; it names the per-tag cache folder and is
	 * passed to the viewer.
	 */
	private String tagUid;
	private DisplayMetrics displayMetrics;
	private View viewerView;
	private Display display;

	com.welletor.panoraman.util.helper.SettingsListener loadCallback = new LoadCallbackAdapter(
			this);
	com.welletor.panoraman.util.helper.ResultListener eventCallback = new EventCallbackAdapter(
			this);
	/**
	 * A result goes to the superclass only when this handler exists and returns false for it.
	 */
	com.welletor.panoraman.util.helper.ActivityResultHandler activityResultHandler;

	private RelativeLayout rootLayout;
	ActionBar actionBar;
	/**
	 * Reloaded from preferences on every resume, so a change made elsewhere applies when the user
	 * returns.
	 */
	boolean cardboardEnabled;
	private OrientationEventListener orientationListener;
	/**
	 * Saved and restored across recreation; a back press clears it before closing.
	 */
	boolean closePortrait;
	/**
	 * Created in onCreate on the main thread; autoHideTask and pauseTask are posted through it.
	 */
	Handler handler;
	Runnable autoHideTask = new AutoHideTask(this);
	Runnable pauseTask = new PauseTask(this);
	Runnable resumeTask = new ResumeTask(this);
	com.google.android.gms.ads.b_2 adView;
	boolean ready, adsEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window feature 9: action bar overlay
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// Window features must be requested before content is added, so the overlay feature and
		// the full-screen flag come before super.onCreate and setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);

		// Recreation reads the keys that onSaveInstanceState writes; a first launch reads the
		// intent extras.
		if (savedInstanceState != null) {
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
			closePortrait = savedInstanceState.getBoolean("close_portrait");
			tagUid = savedInstanceState.getString("tag_uid");
		} else {
			closePortrait = getIntent().getExtras().getBoolean("close_portrait");
			tagUid = getIntent().getExtras().getString("tag_uid");
		}

		// getExternalCacheDir returns null when external storage is unavailable, and the fixed
		// path is then used.
		String root = "/sdcard/.temp/";
		if (getExternalCacheDir() != null)
			root = getExternalCacheDir().getPath();

		// For example, a cache dir of /x/cache gives /x/cache/viewer_assets.
		String assetsCache = root + "/" + "viewer_assets";
		File dir = new File(assetsCache);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Copy the viewer's bundled assets into the cache once
		AssetManager assets = getAssets();
		// Each asset is copied only when its target file is absent, so the copying cost falls on
		// the first run.
		File toWrite = new File(assetsCache + "/" + "numbers_dg.jpg");
		if (!toWrite.exists()) {
			try {
				AppState.copyToFile(toWrite.toString(), assets.open("numbers_dg.jpg"));
			} catch (Exception ex) {

			}
		}

		toWrite = new File(assetsCache + "/" + "numbers_lg.jpg");
		if (!toWrite.exists()) {
			try {
				AppState.copyToFile(toWrite.toString(), assets.open("numbers_lg.jpg"));
			} catch (Exception ex) {

			}
		}

		toWrite = new File(assetsCache + "/" + "gyrooff.jpg");
		if (!toWrite.exists()) {
			try {
				AppState.copyToFile(toWrite.toString(), assets.open("gyrooff.jpg"));
			} catch (Exception ex) {

			}
		}

		toWrite = new File(assetsCache + "/" + "gyroon.jpg");
		if (!toWrite.exists()) {
			try {
				AppState.copyToFile(toWrite.toString(), assets.open("gyroon.jpg"));
			} catch (Exception ex) {

			}
		}

		toWrite = new File(assetsCache + "/" + "cb.raw");
		if (!toWrite.exists()) {
			try {
				AppState.copyToFile(toWrite.toString(), assets.open("cb.raw"));
			} catch (Exception ex) {

			}
		}

		toWrite = new File(assetsCache + "/" + "compass-dg.raw");
		if (!toWrite.exists()) {
			try {
				AppState.copyToFile(toWrite.toString(),
						assets.open("compass-dg.raw"));
			} catch (Exception ex) {

			}
		}

		// For example, tag uid "t1" gives root + "/viewer_cache/t1", which gives each tag its own
		// cache folder.
		String webViewCacheDir = root + "/" + "viewer_cache";
		webViewCacheDir += "/" + tagUid;
		dir = new File(webViewCacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayoutWebViewerRoot);

		handler = new Handler();

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		display = getWindowManager().getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		viewer = new com.welletor.viewer.PanoramaViewer();
		// Receives the viewer listener, both folder paths, the tag uid, a zero argument and the
		// current display rotation; the returned view is added to the root layout below.
		viewerView = viewer.createView(this,
				viewerListener, assetsCache, webViewCacheDir, tagUid, 0,
				getWindowManager().getDefaultDisplay().getRotation());

		rootLayout.addView(viewerView);

		// Created at UI sensor rate but stays idle until onResume enables it.
		orientationListener = new CardboardOrientationListener(this,
				this, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (activityResultHandler != null) {
			if (!activityResultHandler.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		String flurryKey = "FLURRY_API_KEY_DEFAULT";
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_A";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_B";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_C";
		}

		FlurryAgent.onStartSession(this, flurryKey);
		FlurryAgent.logEvent("VIEW_WEBVIEWER");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the activity is not finished here; closing is left to
		// viewer.close().
		closePortrait = false;
		viewer.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tag_uid", tagUid);
		outState.putBoolean("close_portrait", closePortrait);
		outState.putBoolean("is_tablet", AppState.isTablet);
	}

	@Override
	protected void onPause() {
		super.onPause();

		viewer.pause();
		// A pending auto-hide is cancelled so it cannot fire while paused; pauseTask runs after
		// the current message.
		handler.removeCallbacks(autoHideTask);
		handler.post(pauseTask);
		// Disabled while paused so the listener receives no sensor updates in the background.
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The preference is read before setCardboardMode, so the viewer starts with the latest
		// setting.
		loadCardboardPref();
		viewer.setCardboardMode(cardboardEnabled);
		viewer.resume();
		handler.removeCallbacks(autoHideTask);
		// Any earlier pending auto-hide is removed first, so only one is queued, firing 3000 ms
		// after each resume.
		handler.postDelayed(autoHideTask, 3000);
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
			// Up closes through the viewer, and the superclass result is still returned.
			case android.R.id.home:
				viewer.close();
				break;
			default:
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void loadCardboardPref() {
		// Reads the "CardBoard" key from the private "DMDPref" file, defaulting to false when the
		// key is absent.
		SharedPreferences pref = getSharedPreferences("DMDPref",
				Context.MODE_PRIVATE);
		cardboardEnabled = pref.getBoolean("CardBoard", false);
	}

}
