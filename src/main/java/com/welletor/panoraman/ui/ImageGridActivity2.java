/*
 * Hosts the gallery: a navigation drawer lists fixed sections, and selectItem turns a drawer
 * position into a fragment, configured through an argument Bundle, that replaces the content
 * frame. The public-feed and private-feed counts kept in AppState are appended to the drawer
 * labels and to the action bar title; refreshCountsTask redraws them every 1.4 s between onResume
 * and onPause, and opening the drawer redraws them at once. Back first closes an open drawer, then
 * goes to the search fragment's handler while search is shown, and only then falls back to the
 * default. The Local section is selected on every creation.
 */
package com.welletor.panoraman.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welletor.dmd4x.AppState;
import com.welletor.panoraman.util.settings.SettingsListener;
import com.welletor.panoramaf.R;
import com.flurry.android.FlurryAgent;

// Gallery activity with a navigation drawer of panorama lists
public class ImageGridActivity2 extends FragmentActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagegrid2);

		// The handler drives refreshCountsTask; the activity title is saved so updateTitle can
		// append counts to it.
		handler = new Handler();
		screenTitle = getTitle();

		// Setup view session
		rootLayout = (RelativeLayout) findViewById(R.id.relative_layout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerList = (ListView) findViewById(R.id.left_drawer);

		// Setup any handles to view objects here
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The order of these labels must match the menu position constants, because a drawer
		// position indexes both this array and the switch in selectItem; the two empty labels sit
		// at positions 7 and 13.
		menuTitles = new String[] {
				getString(R.string.local),
				getString(R.string.camera_roll),
				getString(R.string.online),
				getString(R.string.latest),
				getString(R.string.trending),
				getString(R.string.near_me),
				getString(R.string.main_search),
				getString(R.string.empty),
				getString(R.string.public_feed),
				getString(R.string.my_feed),
				getString(R.string.my_favorites),
				getString(R.string.my_favorite_users),
				getString(R.string.my_fans),
				getString(R.string.empty)
		};

		// Populate menu items
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuTitles));

		// Set the list's click listener
		drawerList.setOnItemClickListener( new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				selectItem(position);
			}
		} );

		// This is a FragmentActivity, so these calls use the platform action bar from
		// getActionBar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);

		// Register toggle
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.empty, R.string.empty) {
			@Override
			public void onDrawerOpened(View view) {
				updateMenuCounts();
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View view) {
				updateTitle(screenTitle);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		// The tablet flag is restored before it picks the orientation.
		if (savedInstanceState != null) {
			AppState.isTablet = savedInstanceState.getBoolean("is_tablet");
		}
		if (AppState.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Selecting position 0 loads the Local section, after the drawer, action bar and
		// orientation are set up.
		selectItem(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remove menu refresh handler
		isResumed = false;
		// Removing the callback drops the pending run, and the cleared flag stops a run that is
		// already executing from posting itself again.
		handler.removeCallbacks(refreshCountsTask);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Schedule menu refresh handler
		isResumed = true;
		// The task is posted at once, so counts refresh as soon as the screen returns.
		handler.post(refreshCountsTask);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start FlurryAgent session and log initial event
		String key = "YOUR_FLURRY_API_KEY_1";
		// The key is chosen by package name as in the other activities; this session logs the
		// gallery view and ends in onStop.
		if( getPackageName().equals("com.welletor.panoramafa") )
			key = "YOUR_FLURRY_API_KEY_2";
		else if( getPackageName().equals("com.welletor.bemobi") )
			key = "YOUR_FLURRY_API_KEY_3";
		else if( getPackageName().equals("com.welletor.panorama") )
			key = "YOUR_FLURRY_API_KEY_4";
		FlurryAgent.onStartSession(this, key);
		FlurryAgent.logEvent("VIEW_GALLERY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes Back first; otherwise a back handler, which only the search section
		// sets, may consume it, and the default handling runs only when neither does.
		if( drawerLayout.isDrawerOpen(Gravity.START) )
			drawerLayout.closeDrawers();
		else if( backHandler != null && backHandler.handleBackPressed() ) {
				// Implemented by fragment and already handled
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppState.isTablet);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void updateTitle(CharSequence screenTitle)
	{
		// The title shows the sum of both feed counts, capped for display: 3 and 4 give "Title
		// (7)", 60 and 50 give "Title (99+)", and 0 leaves the plain title. Nothing happens
		// without an action bar.
		if( getActionBar() != null ) {
			int totalRequests = AppState.publicFeedCount + AppState.myFeedCount;
			if( totalRequests > 0 ) {
				if( totalRequests > 99 )
					getActionBar().setTitle(screenTitle + " (99+)");
				else
					getActionBar().setTitle(screenTitle + " (" + totalRequests + ")");
			} else
				getActionBar().setTitle(screenTitle);
		}
	}

	/**
	 * The drawer labels are rewritten in place. The public-feed count is capped at "(99+)", but
	 * the private-feed count is shown in full, so 150 appears as "(150)".
	 */
	final void updateMenuCounts(){
		if( AppState.publicFeedCount > 0 ) {
			if( AppState.publicFeedCount > 99 )
				menuTitles[menuPublicFeed] = getString(R.string.public_feed) + " (99+)";
			else
				menuTitles[menuPublicFeed] = getString(R.string.public_feed) + " (" + AppState.publicFeedCount + ")";
		}
		else
			menuTitles[menuPublicFeed] = getString(R.string.public_feed);
		if( AppState.myFeedCount > 0 )
			menuTitles[menuMyFeed] = getString(R.string.my_feed) + " (" + AppState.myFeedCount + ")";
		else
			menuTitles[menuMyFeed] = getString(R.string.my_feed);

		// The adapter was built over this same array, so notifying it redraws the changed labels;
		// any exception from the cast or the notify is ignored, and the title is still updated.
		try {
			if( drawerList != null && drawerList.getAdapter() != null ) {
				((ArrayAdapter<String>) drawerList.getAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
		}

		updateTitle(screenTitle);
	}

	/**
	 * These positions index both menuTitles and the drawer rows, and the switch in selectItem
	 * relies on them; 7 and 13 are the empty separator rows.
	 */
	final private int menuLocal = 0;
	final private int menuCameraRoll = 1;
	final private int menuOnline = 2;
	final private int menuLatest = 3;
	final private int menuTrending = 4;
	final private int menuNearMe = 5;
	final private int menuSearch = 6;
	final private int menuEmptyA = 7;
	final private int menuPublicFeed = 8;
	final private int menuMyFeed = 9;
	final private int menuMyFavorites = 10;
	final private int menuMyFavoriteUsers = 11;
	final private int menuMyFans = 12;
	final private int menuEmptyB = 13;
	
	/**
	 * Each section except search clears backHandler and logs its own Flurry event before building
	 * its fragment. The "link" argument is a URL pattern whose %s, %d or %.4f placeholders are not
	 * filled here, and the other booleans are passed to the fragment as options.
	 */
	private void selectItem(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		Bundle args;

		switch (position) {
			case menuLocal: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_LOCAL");
				fragment = new LocalFragment();
			}
			break;
			case menuCameraRoll: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_CAMERA_ROLL");
				fragment = new CameraRollFragment();
			}
			break;
			case menuOnline: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_ONLINE");
				fragment = new PanoramaListFragment();
				args = new Bundle();
				args.putString("link",
						"https://www.panoshare.example/api/browse/user/%s/%d/%d/");
				args.putBoolean("load_create", true);
				args.putBoolean("user", true);
				args.putBoolean("login", true);
				args.putBoolean("online_refresh", true);
				args.putBoolean("allow_edit_in_details", true);
				args.putBoolean("show_header", true);
				fragment.setArguments(args);
			}
			break;
			case menuLatest: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_LATEST");
				fragment = new PanoramaListFragment();
				args = new Bundle();
				args.putBoolean("load_create", true);
				args.putString("link",
						"https://www.panoshare.example/api/browse/latest/%d/%d");
				args.putBoolean("show_user_pictures", true);
				fragment.setArguments(args);
			}
			break;
			case menuTrending: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_TRENDING");
				fragment = new PanoramaListFragment();
				args = new Bundle();
				args.putBoolean("load_create", true);
				args.putString("link",
						"https://www.panoshare.example/api/browse/trending/%d/%d");
				args.putBoolean("show_user_pictures", true);
				fragment.setArguments(args);
			}
			break;
			case menuNearMe: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_NEARME");
				fragment = new PanoramaListFragment();
				args = new Bundle();
				args.putBoolean("load_create", true);
				args.putBoolean("location", true);
				args.putString("link",
						"https://www.panoshare.example/api/browse/nearby/%.4f/%.4f/%d/%d/");
				args.putBoolean("show_user_pictures", true);
				fragment.setArguments(args);
			}
			break;
			case menuSearch: {
				FlurryAgent.logEvent("VIEW_SEARCH");
				// Search is the only section that installs a back handler, taken from its fragment
				// so onBackPressed can let the search screen consume Back.
				SearchFragment searchFragment = new SearchFragment();
				fragment = searchFragment;
				backHandler = searchFragment.getBackPressHandler();
				args = new Bundle();
				searchFragment.setArguments( args );
			}
			break;
			case menuPublicFeed: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_PUBLICFEED");
				FeedFragment feedFragment = new FeedFragment();
				fragment = feedFragment;
				args = new Bundle();
				args.putString("link",
						"https://www.panoshare.example/api/browse/feed/");
				args.putBoolean("load_create", true);
				args.putBoolean("show_camera", true);
				args.putBoolean("show_user_pictures", true);
				feedFragment.setArguments(args);
			}
			break;
			case menuMyFeed: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_MYFEED");
				FeedFragment feedFragment = new FeedFragment();
				fragment = feedFragment;
				args = new Bundle();
				args.putString("link",
						"https://www.panoshare.example/api/browse/private_feed/");
				args.putBoolean("load_create", true);
				args.putBoolean("login", true);
				args.putBoolean("feed_refresh", true);
				args.putBoolean("show_camera", true);
				args.putBoolean("show_user_pictures", true);
				feedFragment.setArguments(args);
			}
			break;
			case menuMyFavorites: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_MYFAVORITES");
				fragment = new PanoramaListFragment();
				args = new Bundle();
				args.putBoolean("load_create", true);
				args.putString("link",
						"https://www.panoshare.example/api/browse/favorites/%d/%d");
				args.putBoolean("login", true);
				args.putBoolean("favorite_refresh", true);
				args.putBoolean("show_user_pictures", true);
				fragment.setArguments(args);
			}
			break;
			case menuMyFavoriteUsers: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_MYFAVORITEUSERS");
				fragment = new UserListFragment();
				args = new Bundle();
				args.putString("link",
						"https://www.panoshare.example/api/browse/favorite_users/");
				args.putBoolean("load_create", true);
				args.putBoolean("login", true);
				args.putBoolean("favorite_users_refresh", true);
				args.putBoolean("show_camera", true);
				fragment.setArguments(args);
			}
			break;
			case menuMyFans: {
				backHandler = null;
				FlurryAgent.logEvent("VIEW_MYFANS");
				fragment = new UserListFragment();
				args = new Bundle();
				args.putString("link",
						"https://www.panoshare.example/api/browse/users_favorite_me/");
				args.putBoolean("load_create", true);
				args.putBoolean("login", true);
				args.putBoolean("fans_refresh", true);
				args.putBoolean("show_camera", true);
				fragment.setArguments(args);
			}
			break;
			// The separator rows create no fragment, so nothing is replaced and the drawer stays
			// open.
			case menuEmptyA:
			case menuEmptyB:
				break;
			default:
				break;
		}

		// commitAllowingStateLoss lets the replace go through even after the activity state has
		// been saved.
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
			if (currentFragment != null) {
				fragmentManager.beginTransaction().remove(currentFragment);
				currentFragment = null;
				System.gc();
			}
			currentFragment = fragment;
			// Executing pending transactions runs the replace immediately instead of on a later
			// main-thread pass.
			fragmentManager.executePendingTransactions();

			// update selected item and title, then close the drawer
			drawerList.setItemChecked(position, true);
			// Selecting a feed resets its label to the plain name, so the title passed to setTitle
			// carries no count of its own; updateTitle then appends the combined count.
			if (position == menuPublicFeed) {
				menuTitles[position] = getString(R.string.public_feed);
			}
			if (position == menuMyFeed) {
				menuTitles[position] = getString(R.string.my_feed);
			}
			setTitle(menuTitles[position]);
			drawerLayout.closeDrawer(drawerList);
		}
		// The position is recorded even for separator rows that loaded nothing.
		currentPosition = position;
	}

	@Override
	public void setTitle(CharSequence title) {
		screenTitle = title;
		updateTitle(screenTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}

	// Variables
	private String[] menuTitles;
	CharSequence screenTitle;
	DrawerLayout drawerLayout;
	private RelativeLayout rootLayout;
	ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * backHandler is null except while the search section is shown.
	 */
	private BackPressHandler backHandler = null;

	Fragment currentFragment;
	Handler handler;
	boolean isResumed;
	int currentPosition;

	SettingsListener drawerAdapter = new ImageGridSettingsListener(this);

	// Periodically refreshes the feed counters in the drawer while resumed
	Runnable refreshCountsTask = new Runnable() {
		public void run() {
			if (isResumed) {
				handler.postDelayed(this, 1400);
				updateMenuCounts();
			}
		}
	};
}
