/*
 * Shows the users tied to votes on a panorama by hosting a WebListFragment on a vote endpoint
 * whose query string is built from intent extras. The optional "of" extra changes the query and
 * also selects which of two vote data flags the fragment receives. If the intent carries a
 * LoggedUser, its fields are copied into the static AppState and the logged-in flags are set, so
 * any code reading AppState sees that user. Only the tablet flag is saved across recreation.
 * onStart and onStop bracket an analytics session keyed by package name.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.welletor.dmd4x.AppState;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UsersUpvotedActivity extends android.support.v7.app.AppCompatActivity {

	private String publicId;
	private String title;
	/**
	 * Optional; whether it is null decides both the "of" query pair and the fragment's data flag.
	 */
	private String requestOf;
	private String requestOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);

		// Only the tablet flag is restored and the title read again from the kept intent; the
		// restored fragment keeps its own link, and the other string fields stay null in this case.
		if (savedInstanceState != null) {
			com.welletor.dmd4x.AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
			title = getIntent().getStringExtra("extra_title");
		} else {
			publicId = getIntent().getStringExtra("extra_publicid");
			title = getIntent().getStringExtra("extra_title");
			requestOf = getIntent().getStringExtra("extra_request_of");
			requestOn = getIntent().getStringExtra("extra_request_on");

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The pairs are added in the order publicid, on, then of when present; for example,
			// publicid "p1" and on "v" with no "of" give "publicid=p1&on=v".
			params.add(new BasicNameValuePair("publicid", publicId));
			params.add(new BasicNameValuePair("on", requestOn));
			if (requestOf != null) {
				params.add(new BasicNameValuePair("of", requestOf));
			}

			// URL-encoded query string of the parameters
			String paramString = URLEncodedUtils.format(params, "utf-8");

			WebListFragment wlFragment = new WebListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("link", "https://www.panoramasite.example/api/vote?" + paramString);
			bundle.putBoolean("load_create", true);
			bundle.putBoolean("data_root_array", true);
			// Exactly one of the two vote flags is set, matching whether "of" was sent in the
			// query.
			if (requestOf == null) {
				bundle.putBoolean("data_vote_users_voters", true);
			} else {
				bundle.putBoolean("data_vote_users", true);
			}
			bundle.putBoolean("login", false);
			bundle.putBoolean("show_camera", false);
			bundle.putBoolean("hide_settings", true);
			wlFragment.setArguments(bundle);

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, wlFragment).commit();
		}
		
		// The intent is kept across recreation, so this runs on every creation and overwrites the
		// global user fields each time.
		LoggedUser user = (LoggedUser) getIntent().getSerializableExtra("loggedUser");
		if (user != null) {
			// Marks the shared state as logged in with data loaded, and then fills in every user
			// field from the passed object.
			AppState.loggedIn = true;
			AppState.userDataLoaded = true;

			AppState.userId = user.getUserId();
			AppState.userName = user.getUserName();
			AppState.userFullName = user.getFullName();
			AppState.userEmail = user.getEmail();
			AppState.userAvatar = user.getAvatar();
			AppState.userToken = user.getToken();
			AppState.userWebsite = user.getWebsite();
			AppState.userBio = user.getBio();
			AppState.userLocation = user.getLocation();
		}
		
		actionBar.setTitle(title);

		actionBar.setDisplayShowTitleEnabled(true);

		// Orientation follows the tablet flag, whether it was restored or already set in AppState.
		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Same package-to-key mapping as the other screens; an unmatched package keeps the default
		// key.
		String flurryKey = "FLURRY_API_KEY_DEFAULT";
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_A";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_B";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_C";
		}

		// Opened here and ended in onStop.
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
		// The fragment restores its own arguments, so only the tablet flag needs saving here.
		outState.putBoolean("is_tablet", AppState.isTablet);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Up/home finishes the screen; other items are left to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
