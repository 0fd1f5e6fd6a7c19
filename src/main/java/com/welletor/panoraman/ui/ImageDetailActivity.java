/*
 * Shows the detail screen for one panorama. onCreate reads the item and flags from the launching
 * intent, copies any passed logged-in user into the global AppState, builds an ImageLoader sized
 * to the screen and attaches a single ImageDetailFragment to the content view. The loader is
 * exposed through getImageLoader; its work is paused and its cache flushed in onPause, resumed in
 * onResume and closed in onDestroy. Leaving through Back or Up sets an OK result that carries the
 * same item object back to the caller.
 */
package com.welletor.panoraman.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.welletor.dmd4x.AppState;
import com.welletor.panoraman.util.ImageCacheParams;
import com.welletor.panoraman.util.ImageLoader;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

// Activity for panorama detail view
public class ImageDetailActivity extends AppCompatActivity {
	/**
	 * Which field is filled follows isLocal and isLinked: localItem holds a LocalPanorama,
	 * linkedItem a LinkedPanorama and onlineItem an OnlinePanorama.
	 */
	public LinkedPanorama linkedItem;
	public LocalPanorama localItem;
	public OnlinePanorama onlineItem;
	/**
	 * isLocal is checked before isLinked both here and in putResult, so an intent with both flags
	 * set is treated as local.
	 */
	public boolean isLocal; // if detail view is for Local Panorama
	public boolean isLinked;
	/**
	 * allowEdit and showUserPicture default to false when the intent lacks them; this class only
	 * sets them.
	 */
	public boolean allowEdit;
	public boolean showUserPicture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get input from intent
		isLocal = getIntent().getBooleanExtra("is_local", false);
		isLinked = getIntent().getBooleanExtra("is_linked", false);
		allowEdit = getIntent().getBooleanExtra("allow_edit", false);
		showUserPicture = getIntent().getBooleanExtra("show_user_picture", false);
		if (isLocal) {
			localItem = (LocalPanorama) getIntent().getSerializableExtra("panorama_item");
			// Only a non-null local item is validated; linked and online items are taken as
			// delivered.
			if( localItem != null )
				localItem.validate();
		} else if (isLinked) {
			linkedItem = (LinkedPanorama) getIntent().getSerializableExtra("panorama_item");
		} else {
			onlineItem = (OnlinePanorama) getIntent().getSerializableExtra("panorama_item");
		}
		// When a user is passed, the login flags are set and every user field in AppState is
		// overwritten; without the extra, AppState is left as it was.
		LoggedUser loggedUser = (LoggedUser) getIntent().getSerializableExtra("loggedUser");
		if (loggedUser != null) {
			AppState.isLoggedIn = true;
			AppState.userInfoLoaded = true;
			AppState.userId = loggedUser.getUserId();
			AppState.userName = loggedUser.getUserName();
			AppState.userFullName = loggedUser.getFullName();
			AppState.userEmail = loggedUser.getEmail();
			AppState.userPicture = loggedUser.getPicture();
			AppState.userLocation = loggedUser.getLocation();
			AppState.userWebsite = loggedUser.getWebsite();
			AppState.userDescription = loggedUser.getDescription();
			AppState.userToken = loggedUser.getToken();
		}

		// Prepare Image Loader
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		ImageCacheParams cacheParams = new ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);
		imageLoader = new ImageLoader(this, width, (int) Math.round(width / AppState.aspectRatio));
		imageLoader.setLoadingImage(R.drawable.empty_photo);
		imageLoader.setProfilePlaceholder(R.drawable.maleprofile2);
		imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);

		// Online panoramas load without a fade-in; the profile placeholder is set again here to
		// the same drawable.
		if (!isLocal && !isLinked) {
			imageLoader.setImageFadeIn(false);
			imageLoader.setProfilePlaceholder(R.drawable.maleprofile2);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);

		// On recreation the fragment manager has already restored the fragment, so it is found and
		// detached and attached to rebuild its view instead of a second copy being added.
		if (savedInstanceState != null) {
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
			detailFragment = (ImageDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
			getSupportFragmentManager().beginTransaction().detach(detailFragment).attach(detailFragment).commit();
		} else {
			detailFragment = new ImageDetailFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, detailFragment).commit();
		}
		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppState.isTablet);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Prepare Image Loader
		if ( AppState.imageCacheInvalidated ) {
			AppState.imageCacheInvalidated = false;
			imageLoader.clearCache();
		}
		imageLoader.setPauseWork(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing stops new loads while in the background, and flushing writes pending cache data.
		imageLoader.setPauseWork(true);
		imageLoader.flushCache();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start FlurryAgent session and log initial event
		String key = "YOUR_FLURRY_API_KEY_1";
		if( getPackageName().equals("com.welletor.panoramafa") )
			key = "YOUR_FLURRY_API_KEY_2";
		else if( getPackageName().equals("com.welletor.bemobi") )
			key = "YOUR_FLURRY_API_KEY_3";
		else if( getPackageName().equals("com.welletor.panorama") )
			key = "YOUR_FLURRY_API_KEY_4";
		FlurryAgent.onStartSession(this, key);
		FlurryAgent.logEvent("VIEW_PANODETAILS");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache is closed only here, after which the loader should not be used.
		imageLoader.closeCache();
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, otherwise the
		// caller would not receive the item.
		putResult();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the action bar.
				putResult();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	private ImageLoader imageLoader;
	private ImageDetailFragment detailFragment;

	// Prepare intent data to return
	private void putResult() {
		Intent returnIntent = new Intent();
		if (isLocal) {
			returnIntent.putExtra("panorama_item", localItem);
		} else if (isLinked) {
			returnIntent.putExtra("panorama_item", linkedItem);
		} else {
			returnIntent.putExtra("panorama_item", onlineItem);
		}
		setResult(Activity.RESULT_OK, returnIntent);
	}
}
