/*
 * Shows the users that the user named in the launching intent follows, by hosting a
 * WebListFragment pointed at that user's favorite_users address. A first launch adds the fragment,
 * while re-creation reads the username and tablet flag back from the state stored by
 * onSaveInstanceState. onStart and onStop open and close a Flurry session.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.welletor.dmd4x.AppState;
import com.flurry.android.FlurryAgent;

public class FavoriteUsersBrowserActivity extends AppCompatActivity {
	
	/**
	 * Kept in the saved state so the title can be rebuilt after re-creation.
	 */
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		// Null means a first launch, and a re-created activity already has its fragment restored.
		if (savedInstanceState == null) {
			// Intent extras
			Bundle bundle = getIntent().getExtras();
			username = bundle.getString("extra_username");
			WebListFragment fragment = new WebListFragment();
			Bundle args = new Bundle();
			// For user ana this is .../api/browse/user/ana/favorite_users/.
			args.putString("link", "https://www.panorama-host.example/api/browse/user/" + username + "/favorite_users/");
			args.putBoolean("load_create", true);
			args.putBoolean("login", false);
			args.putBoolean("favorite_users_refresh", true);
			args.putBoolean("show_camera", false);
			args.putBoolean("hide_settings", true);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
			username = savedInstanceState.getString("extra_username");
		}
		// For ana the title reads ana's Followed Users.
		actionBar.setTitle(username + "'s Followed Users");
		actionBar.setDisplayShowTitleEnabled(true);
		
		// AppState.isTablet may have just been restored above; true gives sensor landscape and
		// false gives portrait.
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
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "FLURRY_API_KEY_FA";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "FLURRY_API_KEY_BEMOBI";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "FLURRY_API_KEY_PANORAMA";
		}
		FlurryAgent.onStartSession(this, flurryKey);
	    // This logs the same event name as the followers screen.
	    FlurryAgent.logEvent("VIEW_USER_FAVORITEUSERS");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // Ends the session opened in onStart.
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the static tablet flag with the username so onCreate can put it back into
		// AppState.
		outState.putBoolean("is_tablet", AppState.isTablet);
		outState.putString("extra_username", username);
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
}
