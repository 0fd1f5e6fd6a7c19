/*
 * Shows one ShootingFragment full screen, with the action bar hidden, inside a frame built in code
 * rather than from a layout. Back presses go to the fragment's back-button handler first and reach
 * the default behaviour only when no handler takes them.
 */
package com.welletor.panoraman.ui;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ShootingActivity extends android.support.v7.app.AppCompatActivity {

	private ShootingFragment shootingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout frame = new FrameLayout(this);
		// The same numeric id is used to add the fragment and to find it after recreation, so all
		// three uses must stay equal.
		frame.setId(10101010);
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(frame);

		// The fragment is added only on first creation. After recreation the restored fragment is
		// looked up, so back presses still reach its handler.
		if (savedInstanceState == null) {
			shootingFragment = new ShootingFragment(); 
			getSupportFragmentManager().beginTransaction()
					.add(10101010, shootingFragment)
					.commit();
		} else {
			shootingFragment = (ShootingFragment) getSupportFragmentManager().findFragmentById(10101010);
		}
	}

	@Override
	public void onBackPressed() {
		// A true result from the handler consumes the press; a missing fragment or handler, or a
		// false result, lets the activity handle back normally.
		if (shootingFragment != null){
			BackButtonHandler backButtonHandler = shootingFragment.getBackButtonHandler();
			if(backButtonHandler != null){
				if(backButtonHandler.handleBackPressed()){
					return;
				}
			}
		}
		super.onBackPressed();
	}

}
