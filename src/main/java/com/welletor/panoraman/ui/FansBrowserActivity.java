/*
 * Shows the followers of the user named in the launching intent by hosting a WebListFragment
 * pointed at that user's fans address. On a first launch onCreate adds the fragment, and on
 * re-creation it reads back the username and tablet flag that onSaveInstanceState stored. It also
 * copies any LoggedUser from the intent into the static AppState, and onStart and onStop open and
 * close a Flurry session.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.welletor.dmd4x.AppState;
import com.flurry.android.FlurryAgent;

public class FansBrowserActivity extends AppCompatActivity {
	
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		// A null bundle means a first launch. On re-creation the fragment manager restores the
		// fragment added earlier, so it is not added again.
		if (savedInstanceState == null) {
			// Intent extras
			Bundle bundle = getIntent().getExtras();
			username = bundle.getString("extra_username");
			WebListFragment fragment = new WebListFragment();
			Bundle args = new Bundle();
			// For user ana the link becomes .../api/browse/user/ana/fans/.
			args.putString("link", "https://www.panorama-host.example/api/browse/user/" + username + "/fans/");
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
		
		// set logged user values
		LoggedUser loggedUser = (LoggedUser) getIntent().getSerializableExtra("loggedUser");
		// This runs on every creation, restored or not, and overwrites the logged-user fields of
		// AppState only when the intent carries a LoggedUser.
		if (loggedUser != null) {
			AppState.isLoggedIn = true;
			AppState.hasLoggedUser = true;
			AppState.loggedUser1 = loggedUser.getField1();
			AppState.loggedUser2 = loggedUser.getField2();
			AppState.loggedUser3 = loggedUser.getField3();
			AppState.loggedUser4 = loggedUser.getField4();
			AppState.loggedUser5 = loggedUser.getField5();
			AppState.loggedUser6 = loggedUser.getField6();
			AppState.loggedUser7 = loggedUser.getField7();
			AppState.loggedUser8 = loggedUser.getField8();
			AppState.loggedUser9 = loggedUser.getField9();
		}
		// Either branch above sets username, so for ana the title reads ana's Followers.
		actionBar.setTitle(username + "'s Followers");
		actionBar.setDisplayShowTitleEnabled(true);
		
		// Tablets follow the sensor between both landscape sides, and phones are locked to
		// portrait.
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
		// Any package name not matched here keeps the default key.
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "FLURRY_API_KEY_FA";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "FLURRY_API_KEY_BEMOBI";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "FLURRY_API_KEY_PANORAMA";
		}
		FlurryAgent.onStartSession(this, flurryKey);
	    FlurryAgent.logEvent("VIEW_USER_FAVORITEUSERS");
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
		outState.putString("extra_username", username);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow enabled in onCreate only finishes this activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
