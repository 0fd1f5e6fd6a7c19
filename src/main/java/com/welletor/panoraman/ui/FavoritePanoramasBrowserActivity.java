/*
 * Shows the favorite panoramas of the user named in the launching intent by hosting a
 * FavoritePanoramasFragment configured through its arguments bundle. onCreate adds the fragment
 * only on a first launch, and on re-creation it takes the username and tablet flag back from what
 * onSaveInstanceState stored. onStart and onStop open and close a Flurry session around the time
 * the activity is visible.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.welletor.dmd4x.AppState;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

public class FavoritePanoramasBrowserActivity extends AppCompatActivity {
	
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		if (savedInstanceState == null) {
			// Intent extras
			Bundle bundle = getIntent().getExtras();
			username = bundle.getString("extra_username");
			FavoritePanoramasFragment fragment = new FavoritePanoramasFragment();
			Bundle args = new Bundle();
			// The link keeps its two %d format placeholders unfilled and only the username is put
			// in, e.g. .../user/ana/favorite_panoramas/%d/%d/.
			args.putString("link", "https://www.panorama-host.example/api/browse/user/" + username + "/favorite_panoramas/%d/%d/");
			args.putBoolean("load_create", true);
			args.putBoolean("login", false);
			args.putBoolean("allow_edit_in_details", false);
			args.putBoolean("show_favorite_user", false);
			args.putBoolean("show_header", false);
			args.putBoolean("show_user_pictures", true);
			args.putBoolean("is_set_title", false);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			// Restoring the static AppState.isTablet keeps the orientation chosen below the same
			// across re-creation.
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
			username = savedInstanceState.getString("extra_username");
		}
		
		// The _favorites string resource receives username as a format argument, so the title's
		// wording comes from the resources.
		actionBar.setTitle(getString(R.string._favorites, username));
		actionBar.setDisplayShowTitleEnabled(true);
		
		// Tablets get sensor landscape and phones get fixed portrait.
		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // logs by flurry
	    String flurryKey = "FLURRY_API_KEY_DEFAULT";
		// Package names other than the three listed keep the default Flurry key.
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "FLURRY_API_KEY_FA";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "FLURRY_API_KEY_BEMOBI";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "FLURRY_API_KEY_PANORAMA";
		}
	    FlurryAgent.onStartSession(this, flurryKey);
	    FlurryAgent.logEvent("VIEW_USER_FAVORITEPANOS");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // This pairs with the session started in onStart.
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppState.isTablet);
		outState.putString("extra_username", username);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow finishes this activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
