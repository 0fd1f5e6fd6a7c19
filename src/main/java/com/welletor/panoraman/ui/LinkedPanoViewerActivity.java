/*
 * Shows one linked panorama full screen through a ViewerController, with a heading seek bar and a
 * label laid over the bottom edge. onCreate takes the panorama data from saved state or from the
 * launching intent. It copies bundled viewer images and raw files into an asset folder in the
 * external cache, creates the panorama's work directory, and passes both folders to the controller
 * when it builds the view. The lifecycle methods pause and resume the controller, schedule the
 * runnables on one shared Handler, and turn the orientation listener on and off. Each heading
 * reading goes through lastHeading, so the north-wrap check compares it with the reading before
 * it.
 */
package com.welletor.panoraman.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.welletor.panoraman.util.listener.ActivityResultHandler;
import com.welletor.panoraman.util.listener.ResultListener;
import com.welletor.panoraman.util.listener.ViewerEventListener;
import com.welletor.viewer.ViewerController;
import com.welletor.viewer.ViewerListener;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class LinkedPanoViewerActivity extends android.support.v7.app.AppCompatActivity
{
    private RelativeLayout rootLayout;

    /**
     * Set on the first back or home press so that viewerController.close() runs only once; later
     * presses do nothing.
     */
    private boolean backHandled = false;

    android.support.v7.app.ActionBar actionBar;

    private Display display;
    private DisplayMetrics metrics;

    Handler uiHandler;

    private View viewerView;
    ViewerController viewerController;

    LinkedPanoData panoData;

    boolean closePortrait;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// Window features must be requested before content is set. With the overlay feature, the
	// action bar floats over the viewer instead of shrinking it, and FLAG_FULLSCREEN hides the
	// status bar.
	supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	// Converts the dp sizes below to pixels, and the +0.5 rounds to the nearest pixel. For
	// example, at density 2.0 a 15 dp margin is (int)(30 + 0.5) = 30 px, and at density 1.5 it is
	// (int)(22.5 + 0.5) = 23 px.
	density = this.getResources().getDisplayMetrics().density;

	actionBar = getSupportActionBar();
	actionBar.setDisplayShowTitleEnabled(false);
	actionBar.setDisplayShowHomeEnabled(true);
	actionBar.setDisplayHomeAsUpEnabled(true);

	// Saved state is used before the intent so that a recreated activity keeps the same panorama.
	// These keys must match the ones written in onSaveInstanceState.
	if (savedInstanceState != null)
	{
	    // Restore value of members from saved state
	    com.welletor.dmd4x.AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
	    this.panoData = (LinkedPanoData) savedInstanceState.getSerializable("data");
	    this.closePortrait = savedInstanceState.getBoolean("close_portrait");
	} else
	{
	    this.panoData = (LinkedPanoData) this.getIntent().getSerializableExtra("data");
	    this.closePortrait = this.getIntent().getExtras().getBoolean("close_portrait");
	}

	// Fallback folder for when getExternalCacheDir() returns null, which happens when shared
	// storage is not available.
	String path = "/sdcard/.temp";
	if (this.getExternalCacheDir() != null)
	    path = this.getExternalCacheDir().getPath();

	String AssetDir = path + "/" + "viewer_assets";

	File dir = new File(AssetDir);
	if (!dir.exists())
	    dir.mkdirs();

	// Each bundled file is copied only when it is missing, so later launches reuse the copies. A
	// failed copy is swallowed; if it left no file behind, the next onCreate tries again.
	AssetManager assetManager = getAssets();
	File file = new File(AssetDir + "/" + "numbers_dg.jpg");
	if (!file.exists())
	{
	    try
	    {
		AppState.writeStreamToFile(AssetDir + "/" + "numbers_dg.jpg", assetManager.open("numbers_dg.jpg"));
	    } catch (Exception e)
	    {
		;
	    }
	}

	file = new File(AssetDir + "/" + "numbers_lg.jpg");
	if (!file.exists())
	{
	    try
	    {
		AppState.writeStreamToFile(AssetDir + "/" + "numbers_lg.jpg",
			assetManager.open("numbers_lg.jpg"));
	    } catch (Exception e)
	    {
		;
	    }
	}

	file = new File(AssetDir + "/" + "gyrooff.jpg");
	if (!file.exists())
	{
	    try
	    {
		AppState.writeStreamToFile(AssetDir + "/" + "gyrooff.jpg", assetManager.open("gyrooff.jpg"));
	    } catch (Exception e)
	    {
		;
	    }
	}

	file = new File(AssetDir + "/" + "gyroon.jpg");
	if (!file.exists())
	{
	    try
	    {
		AppState.writeStreamToFile(AssetDir + "/" + "gyroon.jpg", assetManager.open("gyroon.jpg"));
	    } catch (Exception e)
	    {
		;
	    }
	}

	file = new File(AssetDir + "/" + "cb.raw");
	if (!file.exists())
	{
	    try
	    {
		AppState.writeStreamToFile(AssetDir + "/" + "cb.raw", assetManager.open("cb.raw"));
	    } catch (Exception e)
	    {
		;
	    }
	}

	file = new File(AssetDir + "/" + "compass-dg.raw");
	if (!file.exists())
	{
	    try
	    {
		AppState.writeStreamToFile(AssetDir + "/" + "compass-dg.raw", assetManager.open("compass-dg.raw"));
	    } catch (Exception e)
	    {
		;
	    }
	}

	// From here, path holds the panorama's work directory, which createView receives alongside the
	// asset folder.
	path = this.panoData.getWorkDir();
	dir = new File(path);
	if (!dir.exists())
	    dir.mkdirs();

	uiHandler = new Handler();

	display = getWindowManager().getDefaultDisplay();
	metrics = new DisplayMetrics();
	display.getMetrics(metrics);

	rootLayout = new RelativeLayout(this);
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	rootLayout.setLayoutParams(lp);

	viewerController = new ViewerController();

	// The viewer view is added to rootLayout first, so the control bar added after it draws on
	// top.
	viewerView = viewerController.createView(this, viewerListener, this.panoData.getPanoPath(),
		AssetDir, path, true);

	rootLayout.addView(viewerView);

	controlBar = new LinearLayout(this);
	controlBar.setOrientation(LinearLayout.HORIZONTAL);
	RelativeLayout.LayoutParams controlBarParams = new RelativeLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	controlBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	// Side margins of 15 dp and a bottom margin of 5 dp, both rounded to whole pixels.
	controlBarParams.leftMargin = controlBarParams.rightMargin = (int) (15f * density + 0.5f);
	controlBarParams.bottomMargin = (int) (5f * density + 0.5f);
	controlBar.setLayoutParams(controlBarParams);
	rootLayout.addView(controlBar);

	headingSeekBar = new SeekBar(this);
	LinearLayout.LayoutParams seekLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		LayoutParams.WRAP_CONTENT);
	seekLP.weight = 1f;
	headingSeekBar.setLayoutParams(seekLP);
	headingSeekBar.setVisibility(View.INVISIBLE);
	// A maximum of 359 gives 360 positions, one for each degree from 0 to 359. The bar starts
	// invisible.
	headingSeekBar.setMax(359);
	headingSeekBar.setProgress(0);
	controlBar.addView(headingSeekBar);

	headingLabel = new TextView(this);
	headingLabel.setGravity(Gravity.CENTER);
	LinearLayout.LayoutParams labelLP = new LinearLayout.LayoutParams(
		(int) (75f * density + 0.5f), LayoutParams.WRAP_CONTENT);
	headingLabel.setLayoutParams(labelLP);
	headingLabel.setVisibility(View.INVISIBLE);
	headingLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	headingLabel.setTextColor(Color.BLACK);
	// An alpha of 155 out of 255 makes the label background a partly see-through gray.
	headingLabel.setBackgroundColor(Color.argb(155, 200, 200, 200));
	int padVertical = (int) (3f * density + 0.5f), padHorizontal = (int) (7f * density + 0.5f);
	headingLabel.setPadding(padHorizontal, padVertical, padHorizontal, padVertical);
	controlBar.addView(headingLabel);

	headingLabel.setOnClickListener(clickListener);

	LayoutInflater layoutInflater = (LayoutInflater) this
		.getSystemService(LAYOUT_INFLATER_SERVICE);
	// The popup is sized to the whole display, using the metrics read above.
	loadingPopup = new PopupWindow(layoutInflater.inflate(R.layout.export_loading, null,
		false), metrics.widthPixels, metrics.heightPixels);
	loadingPopup.setAnimationStyle(R.style.Animations_showhide2);

	// Created here, but enabled only in onResume and disabled in onPause.
	orientationListener = new ViewerOrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);

	this.setContentView(rootLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
    }

    SeekBar.OnSeekBarChangeListener seekListener = new HeadingSeekBarListener(this);

    private ViewerListener viewerListener = new LinkedPanoViewerListener(this);

    ViewerEventListener viewerEventListener = new ViewerEventHandler(this);

    /**
     * A value of -1 means there is no previous reading. It is reset on every resume.
     */
    private int lastHeading = -1;
    LinearLayout controlBar;
    SeekBar headingSeekBar;
    private PopupWindow loadingPopup;
    TextView headingLabel;
    boolean use_orientation_sensor;
    boolean cardboardMode;
    ResultListener viewerStateListener = new ViewerStateListener(this);

    private float density;

    View.OnClickListener clickListener = new HeadingLabelClickListener(this);

    Runnable hideRunnable = new HideControlsRunnable(this);

    Runnable pauseRunnable = new PauseViewerRunnable(this);

    Runnable resumeRunnable = new ResumeViewerRunnable(this);

    OrientationEventListener orientationListener;
    ActivityResultHandler viewerCallback;
    boolean adLoaded;
    boolean pendingLoad;

    /**
     * Static route to the private check for code that holds an activity reference. Each call also
     * overwrites lastHeading.
     */
    static boolean checkWrappingToNorth(LinkedPanoViewerActivity activity, int azimuth)
    {
	return activity.isWrappingToNorth(azimuth);
    }

    // True when the heading moves from the middle range into the sector around north
    private boolean isWrappingToNorth(final int azimuth)
    {
	// Reads lastHeading and then overwrites it, so each call compares against the previous call's
	// azimuth. For example, 180 then 10 returns true, but 10 then 350 returns false because 10 is
	// outside the middle range.
	final int lastHeading = this.lastHeading;
	this.lastHeading = azimuth;
	return lastHeading != -1 && LinkedPanoViewerActivity.this.isInMiddleRange(lastHeading)
		&& LinkedPanoViewerActivity.this.isNearNorth(azimuth);
    }

    /**
     * True only for 22 through 338 inclusive; for example, 21 and 339 both return false.
     */
    private boolean isInMiddleRange(final int lastHeading)
    {
	if (lastHeading < 0 || lastHeading < 22)
	    return false;
	if (lastHeading > 338)
	    return false;
	return true;
    }

    /**
     * True for 0 to 21 and for anything above 338. Negative values such as -1 return false.
     */
    private boolean isNearNorth(final int azimuth)
    {
	if (azimuth < 0)
	    return false;
	if (azimuth < 22)
	    return true;
	if (azimuth > 338)
	    return true;
	return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	// These keys must match the ones onCreate reads back.
	outState.putBoolean("is_tablet", com.welletor.dmd4x.AppState.isTablet);
	outState.putSerializable("data", this.panoData);
	outState.putBoolean("close_portrait", this.closePortrait);
    }

    @Override
    protected void onPause()
    {
	super.onPause();

	// Cancelling hideRunnable stops a pending hide from firing while paused. pauseRunnable is
	// posted, so it runs only after onPause has returned.
	viewerController.pause();

	uiHandler.removeCallbacks(hideRunnable);
	uiHandler.post(pauseRunnable);

	if (orientationListener != null)
	    orientationListener.disable();

    }

    @Override
    protected void onResume()
    {
	super.onResume();

	// Read again on every resume, so a Cardboard setting changed on another screen takes effect
	// here.
	loadCardboardSetting();

	viewerController.resume();

	uiHandler.removeCallbacks(hideRunnable);
	// Restarts the 3-second hide timer; removing the callback first leaves only one pending.
	uiHandler.postDelayed(hideRunnable, 3000);
	// Forgets the last heading so that the first reading after a pause cannot count as a wrap to
	// north.
	lastHeading = -1;
	if (orientationListener != null)
	    orientationListener.enable();

    }
    @Override
    protected void onStart()
    {
	super.onStart();

	// Chooses the Flurry key by package name. A session opens on each start and is closed in
	// onStop.
	String flurryID = "FLURRY_API_KEY_DEFAULT";
	if (this.getPackageName().equals("com.welletor.panoramafa"))
	    flurryID = "FLURRY_API_KEY_2";
	else if (this.getPackageName().equals("com.welletor.bemobi"))
	    flurryID = "FLURRY_API_KEY_3";
	else if (this.getPackageName().equals("com.welletor.panorama"))
	    flurryID = "FLURRY_API_KEY_4";
	FlurryAgent.onStartSession(this, flurryID);
	// send flurry event
	FlurryAgent.logEvent("VIEW_GALLERYVIEWER");

    }

    @Override
    protected void onStop()
    {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();

    }
    @Override
    public void onBackPressed()
    {
	// super is not called, so this method does not finish the activity itself; closing is left to
	// viewerController.close().
	if (!backHandled)
	{
	    viewerController.close();
	    backHandled = true;
	}
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
	if (item != null)
	    switch (item.getItemId())
	    {
	    case android.R.id.home:
		// Uses the same guard as onBackPressed, so back and home together close the viewer only
		// once.
		if (!backHandled)
		{
		    viewerController.close();
		    backHandled = true;
		}
		break;
	    }
	// After handling home, the superclass result is still returned.
	return super.onOptionsItemSelected(item);
    }

    com.google.android.gms.ads.b_2 adView;
    private void loadCardboardSetting()
    {
	// Returns false when the "CardBoard" key has never been written.
	SharedPreferences prefs = LinkedPanoViewerActivity.this.getSharedPreferences("DMDPref",
		Context.MODE_PRIVATE);
	cardboardMode = prefs.getBoolean("CardBoard", false);
    }

}
