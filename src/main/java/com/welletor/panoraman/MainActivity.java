/*
 * Builds the screen in a fixed order. It reads the launch extra, sets the Toolbar as action bar,
 * attaches DrawerFragment, then lets the fragment wire the drawer, toolbar and button and hand
 * back the back-press handler.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.melnykov.fab.FloatingActionButton;
import com.welletor.panoramaf.R;

/**
 * The main screen: the Toolbar as action bar, the drawer (DrawerFragment) beside the content frame
 * that shows the drawer's sections, and the floating action button. Back presses go to the drawer
 * first, which returns to the Feed section before the screen is left.
 */
public class MainActivity extends AppCompatActivity {

	private DrawerLayout drawerLayout;
	private DrawerFragment.BackPressHandler backPressHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The trending notification opens the Feed on its trending tab.
		if (getIntent().getBooleanExtra("sub_tab_trending", false))
			AppConstants.showTrending = true;

		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Added after the action bar is set, so the drawer's first section sets its title.
		FragmentManager fm = getSupportFragmentManager();
		DrawerFragment drawerFragment = (DrawerFragment) fm.findFragmentById(R.id.drawer_frame);
		// After recreation the fragment manager has already restored the drawer, so a new one is
		// added only on first creation. commitNow attaches it at once, before setupDrawer runs on
		// it.
		if (drawerFragment == null) {
			drawerFragment = new DrawerFragment();
			fm.beginTransaction().add(R.id.drawer_frame, drawerFragment).commitNow();
		}
		backPressHandler = drawerFragment.setupDrawer(drawerLayout, toolbar,
				(FloatingActionButton) findViewById(R.id.fab));
	}

	@Override
	public void onBackPressed() {
		// The handler returns true when it used the press; otherwise, or before setup, the
		// activity handles it.
		if (backPressHandler == null || !backPressHandler.onBackPressed())
			super.onBackPressed();
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}
}
