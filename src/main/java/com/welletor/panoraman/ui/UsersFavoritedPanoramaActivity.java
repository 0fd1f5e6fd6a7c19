/*
 * Shows the list of users who favorited one panorama by hosting a WebListFragment whose link is
 * built from the panorama's public id. On first creation, onCreate reads the id and title from the
 * launching intent and adds the fragment. After recreation, it reads them from the saved state
 * that onSaveInstanceState writes under the same keys. The shared AppState.isTablet flag is saved
 * and restored as well, and it chooses landscape or portrait. onStart and onStop open and close an
 * analytics session whose key depends on the package name.
 */
package com.welletor.panoraman.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.welletor.dmd4x.AppState;
import com.flurry.android.FlurryAgent;

public class UsersFavoritedPanoramaActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Public id of the panorama, taken from the intent or the saved state, and appended to the end
	 * of the list endpoint path.
	 */
	private String publicId;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);

		// A non-null bundle means recreation, when the fragment manager has already restored the
		// fragment; adding another one here would stack two lists in the content view.
		if (savedInstanceState != null) {
			com.welletor.dmd4x.AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
			publicId = savedInstanceState.getString("extra_publicid");
			title = savedInstanceState.getString("extra_title");
		} else {
			publicId = getIntent().getStringExtra("extra_publicid");
			title = getIntent().getStringExtra("extra_title");

			WebListFragment wlFragment = new WebListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("link", "https://www.panoramasite.example/api/details/users_who_favorited/" + publicId);
			// These flags are read by WebListFragment; this screen asks it to load on creation,
			// with no login, no camera and hidden settings.
			bundle.putBoolean("load_create", true);
			bundle.putBoolean("data_root_array", true);
			bundle.putBoolean("login", false);
			bundle.putBoolean("show_camera", false);
			bundle.putBoolean("hide_settings", true);
			wlFragment.setArguments(bundle);

			// The fragment fills the activity's root content view, since no layout is set.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, wlFragment).commit();
		}

		// Runs after both branches, so the title is shown again after recreation.
		actionBar.setTitle(title);

		actionBar.setDisplayShowTitleEnabled(true);

		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default key is used when the package name matches none of the three variants; for
		// example, package com.welletor.panorama selects variant C.
		String flurryKey = "FLURRY_API_KEY_DEFAULT";
		if (getPackageName().equals("com.welletor.panoramafa")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_A";
		} else if (getPackageName().equals("com.welletor.bemobi")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_B";
		} else if (getPackageName().equals("com.welletor.panorama")) {
			flurryKey = "FLURRY_API_KEY_VARIANT_C";
		}

		// The session opened here is closed in onStop, so each visible period has one session.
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
		// The keys must match the ones onCreate reads when it restores.
		outState.putBoolean("is_tablet", AppState.isTablet);
		outState.putString("extra_publicid", publicId);
		outState.putString("extra_title", title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up/home finishes this screen; any other item goes to the superclass, and its result is
		// returned.
		boolean result = true;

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
