/*
 * Shows one panorama full screen in a PanoramaViewer, identified by a tag UID, under a toolbar
 * that hides itself. onCreate reads close_portrait and tag_uid from the saved state or the
 * launching intent, prepares an assets folder and a per-tag cache folder in external storage,
 * copies bundled viewer files there, then creates the viewer view and an orientation listener.
 * onResume and onPause start and stop the viewer, the listener and the toolbar timer in mirror
 * order, while the viewer's listener callbacks toggle the bars, apply cardboard mode and finish
 * the activity when the viewer closes.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.welletor.camera.PanoramaViewer;
import com.welletor.camera.PanoramaViewerListener;
import com.welletor.panoraman.error.BillingClient;
import com.welletor.panoraman.error.BillingResult;
import com.welletor.panoraman.error.ProductDetails;
import com.welletor.panoramaf.R;

import java.io.File;

public class WebViewActivity extends AppCompatActivity {
	private RelativeLayout					rootLayout; 
	private View							viewerView;

	// billing
	private boolean							adFree = false;

	private PanoramaViewer					viewer;
	private Display							display;
	private DisplayMetrics					metrics;
	private Handler							handler;								//UI thread handler
	private OrientationEventListener		orientationListener;
	private boolean							cardboardMode;							//cardboard mode
	private ActionBar						actionBar;
	private PanoramaViewerListener 			viewerListener = new PanoramaViewerListener(){
		@Override
		public void onTap() {
			// Cancelling first stops a pending hide from an earlier tap or resume from hiding bars
			// that were just shown; shown bars then stay for 3000 ms.
			handler.removeCallbacks(hideBarsTask);
			if(actionBar.isShowing() == true){
				handler.post(hideBarsTask);
			}else{
				handler.post(showBarsTask);
				handler.postDelayed(hideBarsTask, 3000);
			}
		}

		@Override
		public void onStatus(int code) {
		}

		@Override
		public void onLoaded() {
			// The preference read in onResume is applied again once content has loaded, and
			// cardboard mode keeps the screen on for its whole session.
			viewer.setCardboardMode(cardboardMode);
			if( cardboardMode == true ) { getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
		}

		@Override
		public void onClose() {
			finish();
		}

		@Override
		public void onDone() {

		}

		@Override
		public void onKeepScreenOn(boolean flag) {
			// In cardboard mode the viewer cannot clear the keep-screen-on flag set in onLoaded.
			if( cardboardMode != true ){
				if(flag){
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}else{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	};

	// billing
	private BillingClient 					billing;
	BillingClient.BillingCallback 			billingCallback = new BillingClient.BillingCallback(){
	};	

	BillingClient.PurchaseListener 			purchaseListener = new BillingClient.PurchaseListener(){
		@Override
		public void onPurchaseFinished(BillingResult res, ProductDetails product) {
			// Nothing is granted unless billing is set, and only a successful purchase of the SKU
			// "iap_ad_free2" turns adFree on; other products are ignored.
			if (billing == null) return;

			if (!res.isFailure()) {
				if( product.getSku().equals("iap_ad_free2"))
					adFree = true;							
			}
		}
	};

	private            Runnable	hideBarsTask = new Runnable(){
		@Override
		public void run() {
			actionBar.hide();
		}
	};
	private            Runnable	showBarsTask = new Runnable(){
		@Override
		public void run() {
			actionBar.show();
		}
	};

	// Ads
	private com.google.android.gms.ads.InterstitialAd					adInterstitial;
	private boolean 											adShown;

	/**
	 * Re-posts itself every 500 ms for as long as isLoaded() returns false, and stops once adInterstitial
	 * is null.
	 */
	private Runnable											showAdTask = new Runnable(){
		@Override
		public void run() {
			if( adInterstitial != null ) {
				if( adInterstitial.isLoaded() ){
					if( adShown == false ) {
						adInterstitial.show();
					}
				} else {
					handler.postDelayed(showAdTask, 500);
				}
			}
		}
	};
	
	
	/**
	 * tagUid names the panorama to show and its cache subfolder; closePortrait decides whether
	 * turning a phone upright closes the viewer. Both survive recreation through
	 * onSaveInstanceState.
	 */
	private String tagUid;
	private boolean closePortrait;
	
	
	//Load cardboard preference
	private void loadCardboardPref(){
		SharedPreferences 	sharedPref;
		// Reads the "CardBoard" flag from the "DMDPref" preferences, defaulting to false when
		// never stored; called on every resume so a change made elsewhere takes effect on return.
		sharedPref = getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		cardboardMode = sharedPref.getBoolean("CardBoard"	   , false);
	}	
		
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The result reaches the superclass only when billing exists and reports that it did not
		// consume the result.
		if (billing != null && !billing.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);			
		}
	}
	
	@Override		
	public void onBackPressed(){
		// Back does not finish directly: it clears closePortrait and asks the viewer to close, and
		// finish is called only from the viewer listener's onClose.
		closePortrait = false;
		viewer.close();
	}
	
	
	
	//Method executed when activity created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("rmh","webviewactivity");
		// The overlay feature and fullscreen flag are set before super.onCreate and setContentView
		// because window features must be requested before content is added.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);		
		
		// On recreation the saved bundle wins; on first launch the intent must carry extras, since
		// getExtras() is dereferenced directly. The static AppConstants.isTablet is restored as
		// well.
		if (savedInstanceState != null) { 
			AppConstants.isTablet = savedInstanceState.getBoolean("is_tablet");	
			closePortrait = savedInstanceState.getBoolean("close_portrait");
			tagUid = savedInstanceState.getString("tag_uid");
			
		}
		else { 
			closePortrait = getIntent().getExtras().getBoolean("close_portrait");
			tagUid = getIntent().getExtras().getString("tag_uid");
			
		}
				
		// create resource directory if it does not exist
		String		base;
		// External cache is preferred; the .temp folder on shared external storage is used only
		// when getExternalCacheDir() returns null.
		base = Environment.getExternalStorageDirectory() + "/.temp/";
		if( getExternalCacheDir() != null ){
			base = getExternalCacheDir().getPath();
		}
		String		assetsDir = base + "/viewer_assets";
		File rdir = new File(assetsDir);
		if(!rdir.exists()){ rdir.mkdirs(); }
		Log.e("rmh","r: " + assetsDir);
				
		// copy resources if they do not exist
		AssetManager assets = getAssets();
		// Each asset is copied only when its file is missing, and a failed copy is ignored, so it
		// is attempted again on the next launch.
		File f = new File( assetsDir + "/numbers_dg.jpg");
		if(!f.exists()){
			try {
				AppConstants.copyAssetToFile(assetsDir + "/numbers_dg.jpg", assets.open("numbers_dg.jpg"));
			} catch (Exception e) {}
		}
		f = new File( assetsDir + "/numbers_lg.jpg" );
		if(!f.exists()){
			try {
				AppConstants.copyAssetToFile(assetsDir + "/numbers_lg.jpg", assets.open("numbers_lg.jpg"));
			} catch (Exception e) {}
		}
		f = new File( assetsDir + "/gyrooff.jpg");
		if(!f.exists()){
			try {
				AppConstants.copyAssetToFile(assetsDir + "/" + "gyrooff.jpg", assets.open("gyrooff.jpg"));
			} catch (Exception e) {}
		}
		f = new File( assetsDir + "/gyroon.jpg");
		if(!f.exists()){
			try {
				AppConstants.copyAssetToFile(assetsDir + "/" + "gyroon.jpg", assets.open("gyroon.jpg"));
			} catch (Exception e) {}
		}
		f = new File( assetsDir + "/cb.raw");
		if(!f.exists()){
			try {
				AppConstants.copyAssetToFile(assetsDir + "/" + "cb.raw", assets.open("cb.raw"));
			} catch (Exception e) {}
		}
		f = new File( assetsDir + "/compass-dg.raw");
		if(!f.exists()){
			try {
				AppConstants.copyAssetToFile(assetsDir + "/" + "compass-dg.raw", assets.open("compass-dg.raw"));
			} catch (Exception e) {}
		}
				
		
		//Create directory in which viewer is caching data
		String		cacheRoot;
		cacheRoot = base + "/viewer_cache";
		// Each tag UID gets its own subfolder under viewer_cache, while the viewer is given
		// cacheRoot and tagUid separately.
		String		cacheDir = cacheRoot + "/" + tagUid;
		File cdir = new File(cacheDir);
		if(!cdir.exists()){ cdir.mkdirs(); }
		Log.e("rmh","s: " + cacheDir);			

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayoutWebViewerRoot);

		handler = new Handler();

		Toolbar		actionToolbar;
		actionToolbar = (Toolbar) findViewById(R.id.app_bar13);
		setSupportActionBar(actionToolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		viewer = new PanoramaViewer();		
		// The viewer receives the assets folder just filled, the cache root, the tag UID and the
		// current display rotation; the returned view is added to the root layout.
		viewerView = viewer.createView(WebViewActivity.this, viewerListener, assetsDir, cacheRoot, tagUid, 0, getWindowManager().getDefaultDisplay().getRotation());
		rootLayout.addView(viewerView);

		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
		{
			@Override
			public void onOrientationChanged(int orientation) {
				// A phone lying flat has no orientation; it neither closes nor turns the viewer.
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
					return;
				// Orientation is in degrees clockwise from the natural position, so 338 to 22
				// means within about 22 degrees of upright; on phones with closePortrait set, that
				// closes the viewer.
				if( orientation >= 338 || orientation <= 22 ) {
					// portrait mode -> activity going to be closed
					if( AppConstants.isTablet == false ) { if( closePortrait == true ) {
						viewer.close();
					}}
				}
				
				// pass the device rotation to the viewer
				if( AppConstants.isTablet ) {
					// Tablets map 135 to 225 degrees to ROTATION_180 and within 45 degrees of
					// upright to ROTATION_0; angles between these bands leave the viewer's
					// orientation unchanged.
					if( orientation >= 135 && orientation <= 225 ) {
						viewer.setOrientation(Surface.ROTATION_180);
					}
					else if( orientation <= 45 || orientation >= 315 ){
						viewer.setOrientation(Surface.ROTATION_0);
					}
				}
				else {
					// Phones only switch between the two landscape rotations: 270 degrees gives
					// ROTATION_90, 90 gives ROTATION_270, and an angle such as 50 or 200 changes
					// nothing.
					if( orientation >= 240 && orientation <= 300 ) {
						viewer.setOrientation(Surface.ROTATION_90);
					}
					else if( orientation >= 60 && orientation <= 120 ){
						viewer.setOrientation(Surface.ROTATION_270);
					}
				}
			}
		};
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();				
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
			case android.R.id.home: // go back
				viewer.close();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing shows the bars and cancels any pending hide so they are visible when the
		// activity returns, and disables the orientation listener so no rotation reaches a paused
		// viewer.
		viewer.pause();
		handler.removeCallbacks(hideBarsTask);
		handler.post(showBarsTask);
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
		loadCardboardPref();		
		// Cardboard mode is reloaded before the viewer resumes, and the bars are scheduled to hide
		// 3000 ms after resume.
		viewer.setCardboardMode(cardboardMode);
		viewer.resume();
		handler.removeCallbacks(hideBarsTask);
		handler.postDelayed(hideBarsTask, 3000);
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}

	
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tag_uid", tagUid);
		outState.putBoolean("close_portrait", closePortrait);
		outState.putBoolean("is_tablet", AppConstants.isTablet);
	}
	

	@Override
	protected void onStart() {
		super.onStart();

		if ( getPackageName().equals("com.welletor.panoramaa") || getPackageName().equals("com.welletor.bemobi")
				|| !getPackageName().equals("com.welletor.panoraman")) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
