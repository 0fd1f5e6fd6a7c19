/*
 * Shows one panorama image, given as equi_path, in a full-screen viewer and lets the user save it
 * into a new timestamped folder under .DMD_Pano on external storage. onCreate first copies the
 * viewer's bundled images into an external cache folder. It then builds a black root layout
 * holding the viewer view, with a large progress spinner centred over it, and hands the viewer a
 * listener created with the activity. onResume and onPause resume and pause the viewer and post or
 * cancel the two overlay runnables on the shared handler. The back key and the up button close the
 * viewer at most once through the shared backPressed flag.
 */
package com.welletor.panoraman.ui;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.welletor.viewer.ViewerController;
import com.welletor.viewer.ViewerListener;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportActivity extends AppCompatActivity {
	Handler uiHandler;
	private Display display;
    private DisplayMetrics metrics;
    int screenWidth;
    private int screenHeight;
    
    ActionBar actionBar;
    RelativeLayout rootLayout;
    private ViewerController viewer;
    /**
     * Set on the first back key or up button press, so viewer.close() runs only once even if both
     * are used.
     */
    private boolean backPressed = false;
    View viewerView;
    ProgressBar loadingBar;
    PopupWindow loadingPopup;
    /**
     * panoDir plus saveFolderName form the folder that the save menu item creates and passes to
     * viewer.saveImage.
     */
    String panoDir;
    String saveFolderName;
    private SimpleDateFormat dateFormat;
    Runnable hideOverlayTask;
    Runnable showOverlayTask;
    
    /**
     * Checked by the save menu item: while true, saving shows a toast and starts nothing.
     */
    boolean saved = false;
    
    /**
     * Path of the image to show, read from the intent extra or from restored state under the key
     * equi_path.
     */
    String equiPath;
    boolean ready;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay action bar feature must be requested before content is set, so the bar, once
        // shown, floats over the viewer instead of shrinking it.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        
        hideOverlayTask = new ImportActivityDelayedTask(this);
        showOverlayTask = new ImportActivityResumeTask(this);
        // Fallback used only when the external cache folder is unavailable, for example when
        // external storage is not mounted.
        String cacheDirPath = "/sdcard/.temp/";
        if (getExternalCacheDir() != null)
        	cacheDirPath = getExternalCacheDir().getPath();
        
        String assetFilesPath = cacheDirPath + "/" + "viewer_assets";
        File assetDir = new File(assetFilesPath);
        if (!assetDir.exists())
        	assetDir.mkdirs();
        
        // Each of the six bundled assets is copied only when its file is missing, so later
        // launches reuse the copies; a failed open or copy is ignored and retried on the next
        // launch.
        AssetManager assetManager = getAssets();
        File assetFile = new File(assetFilesPath + "/" + "numbers_dg.jpg");
        if (!assetFile.exists()) {
        	try {
        		InputStream assetStream = assetManager.open("numbers_dg.jpg");
        		AppState.copyAsset(assetFilesPath + "/" + "numbers_dg.jpg", assetStream);
        	} catch (Exception e) {}
        }

        assetFile = new File(assetFilesPath + "/" + "numbers_lg.jpg");
        if (!assetFile.exists()) {
        	try {
        		InputStream assetStream = assetManager.open("numbers_lg.jpg");
        		AppState.copyAsset(assetFilesPath + "/" + "numbers_lg.jpg", assetStream);
        	} catch (Exception e) {}
        }

        assetFile = new File(assetFilesPath + "/" + "gyrooff.jpg");
        if (!assetFile.exists()) {
        	try {
        		InputStream assetStream = assetManager.open("gyrooff.jpg");
        		AppState.copyAsset(assetFilesPath + "/" + "gyrooff.jpg", assetStream);
        	} catch (Exception e) {}
        }

        assetFile = new File(assetFilesPath + "/" + "gyroon.jpg");
        if (!assetFile.exists()) {
        	try {
        		InputStream assetStream = assetManager.open("gyroon.jpg");
        		AppState.copyAsset(assetFilesPath + "/" + "gyroon.jpg", assetStream);
        	} catch (Exception e) {}
        }

        assetFile = new File(assetFilesPath + "/" + "cb.raw");
        if (!assetFile.exists()) {
        	try {
        		InputStream assetStream = assetManager.open("cb.raw");
        		AppState.copyAsset(assetFilesPath + "/" + "cb.raw", assetStream);
        	} catch (Exception e) {}
        }
        
        assetFile = new File(assetFilesPath + "/" + "compass-dg.raw");
        if (!assetFile.exists()) {
        	try {
        		InputStream assetStream = assetManager.open("compass-dg.raw");
        		AppState.copyAsset(assetFilesPath + "/" + "compass-dg.raw", assetStream);
        	} catch (Exception e) {}
        }

        uiHandler = new Handler();
        display = getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // At 90 or 270 degrees the metrics are swapped, so the sizes describe the rotation-0
        // orientation; e.g. 1920x1080 metrics at ROTATION_90 give screenWidth 1080 and
        // screenHeight 1920.
        if (display.getRotation() != Surface.ROTATION_0 && display.getRotation() != Surface.ROTATION_180) {
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        // The bar gets an up button but starts hidden; the window is full-screen and the bar uses
        // overlay mode.
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();
        
        // Restored state wins over the intent, so a recreated activity, for example after
        // rotation, keeps the same image and tablet flag; a first launch expects the intent to
        // carry equi_path.
        if (savedInstanceState != null) {
        	AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
        	equiPath = savedInstanceState.getString("equi_path");
        } else {
	        Bundle extras = getIntent().getExtras();
	        equiPath = extras.getString("equi_path");
        }
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setBackgroundColor(Color.BLACK);

        viewer = new ViewerController();
        
        // viewerListener is a field initializer, so it already exists here even though it is
        // declared below onCreate; the cache asset folder prepared above is passed to the viewer.
        viewerView = viewer.createView(this, viewerListener, equiPath, cacheDirPath + "/viewer_assets", null, true);

        rootLayout.addView(viewerView);

        // The spinner is added after the viewer view so it draws on top of it, centred in both
        // directions.
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingBar.setLayoutParams(progressLayoutParams);
        loadingBar.setVisibility(View.VISIBLE);
        rootLayout.addView(loadingBar);
        
        // The pattern yields 13-character names, the length that parseFileDate in
        // ImportAllActivity treats as a timestamp.
        dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");

    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	// The popup layout is inflated against rootLayout without attaching it, so the PopupWindow
    	// holds it instead of the view tree.
    	View popupRoot = inflater.inflate(R.layout.save_loading, rootLayout, false); 

    	loadingPopup = new PopupWindow(popupRoot, screenHeight, screenWidth);
        
        // The posted task runs only after onCreate returns, so it sees the content view set on the
        // next line.
        uiHandler.post(new ImportActivityLayoutTask(this));
        setContentView(rootLayout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("is_tablet", AppState.isTablet);
    	outState.putString("equi_path", equiPath);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Also reached on first start, right after onCreate.
        viewer.resume();
        
        // Removing both tasks first keeps repeated resumes from queuing duplicates;
        // showOverlayTask then runs at once and hideOverlayTask 3000 ms later.
        uiHandler.removeCallbacks(hideOverlayTask);
        uiHandler.removeCallbacks(showOverlayTask);
        uiHandler.post(showOverlayTask);
        uiHandler.postDelayed(hideOverlayTask, 3000);
    }
    
    @Override
    protected void onPause() {
        super.onPause();

    	viewer.pause();
    	
        // Dropping the pending tasks keeps either one from running while the activity is paused.
        uiHandler.removeCallbacks(hideOverlayTask);
        uiHandler.removeCallbacks(showOverlayTask);
    }
    
	@Override
	protected void onStart() {
		super.onStart();

		// Picks the analytics key by the app's package name, falling back to the default key for
		// any other package; the session opened here ends in onStop.
		String key = "FLURRY_API_KEY_DEFAULT";
		
		if (getPackageName().equals("com.welletor.panoramafa"))
			key = "FLURRY_API_KEY_2";
		else if (getPackageName().equals("com.welletor.bemobi"))
			key = "FLURRY_API_KEY_3";
		else if (getPackageName().equals("com.welletor.panorama"))
			key = "FLURRY_API_KEY_4";
		
		FlurryAgent.onStartSession(this, key);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    /**
     * Created with the activity, before onCreate runs, and passed to createView there.
     */
    private ViewerListener viewerListener = new ImportActivityViewerListener(this);
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// super.onBackPressed() has already started finishing; the flag prevents a second close if
    	// the up button was used too.
    	if (!backPressed) {
    		viewer.close();
        	backPressed = true;
    	}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu_import, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	// The up button shares the back key's one-time close guard.
	    	case android.R.id.home: {
	    		if (!backPressed) {
	    			viewer.close();
	            	backPressed = true;
	    		}
	    		break;
	    	}
	    	case R.id.menu_import_save: {
	    		if (saved) {
	    			Toast.makeText(this, "Image already saved", Toast.LENGTH_SHORT).show();
	    			return true;
	    		}
	    		
	    		// The save task is queued on the viewer view's message queue, so it runs after
	    		// this method returns and after saveImage has been called.
	    		viewerView.post(new ImportActivitySaveTask(this));
	    		
	    		// Each save gets a new folder named from the current time, so saves made in
	    		// different seconds never share a folder.
	    		saveFolderName = dateFormat.format(new Date());
	    		panoDir = Environment.getExternalStorageDirectory() + "/.DMD_Pano/";
	    		
	    		File panoDirFile = new File(panoDir + saveFolderName);
	    		if (!panoDirFile.exists())
	    			panoDirFile.mkdirs();
	    		
	    		viewer.saveImage(panoDir + saveFolderName);
	    		break;
	    	}
    	}
    	return super.onOptionsItemSelected(item);
    }
}
