/*
 * Drives the settings screen the way a user would. openSettings builds MainActivity through its
 * whole start-up, drains queued main-thread work, and taps a drawer row to put SettingsFragment
 * into the content frame. The test flips three options, destroys that activity and reads the
 * preference file directly. It then opens a second MainActivity and checks that the switches come
 * back from that file; the file stays in place between the two activities within the one test.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.welletor.panoramaf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's Settings section: its switches are kept in "DMDPref" across starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Starts the main screen and taps the drawer's Settings item. */
	static ActivityController<MainActivity> openSettings() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Drains work posted during start-up so the drawer's rows are laid out before one is
		// looked up; otherwise findViewHolderForAdapterPosition can return null and the next line
		// throws.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerRecyclerView);
		// Adapter position 5 is taken to be the Settings row, so reordering the drawer's items
		// makes this tap open another screen and the instanceof check below fail.
		View item = drawer.findViewHolderForAdapterPosition(5).itemView;
		ListScreens.tapRow(item);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void switchesAreKeptAcrossStarts() {
		ActivityController<MainActivity> first = openSettings();
		MainActivity main = first.get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		Switch copy = (Switch) main.findViewById(R.id.switchCopyToCamera);
		Switch cardboard = (Switch) main.findViewById(R.id.switchCardboard);
		Switch notification = (Switch) main.findViewById(R.id.switchNotification);
		assertFalse(copy.isChecked());
		assertTrue(notification.isChecked());
		copy.performClick();
		// The cardboard option is flipped through its picture, not its switch, and the CardBoard
		// preference must still end up true below.
		main.findViewById(R.id.imageViewCardboard).performClick();
		notification.performClick();
		// Notifications start on, so this click turns them off, and the vibration switch must then
		// be disabled.
		assertFalse(main.findViewById(R.id.switchVibration).isEnabled());
		// The first activity is torn down fully so that the second start below can show only what
		// was stored.
		first.pause().stop().destroy();

		SharedPreferences prefs = main.getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("CopyToGallery", false));
		assertTrue(prefs.getBoolean("CardBoard", false));
		// The notification switch is stored inverted under DisableNotification2, so switching
		// notifications off stores true.
		assertTrue(prefs.getBoolean("DisableNotification2", false));

		MainActivity again = openSettings().get();
		assertTrue(((Switch) again.findViewById(R.id.switchCopyToCamera)).isChecked());
		assertTrue(((Switch) again.findViewById(R.id.switchCardboard)).isChecked());
		assertFalse(((Switch) again.findViewById(R.id.switchNotification)).isChecked());
		// Sound is still disabled after a fresh start, so its enabled state follows the stored
		// notification setting and not only the earlier click.
		assertFalse(((Switch) again.findViewById(R.id.switchSound)).isEnabled());
		assertFalse(((Switch) again.findViewById(R.id.switchUploadedPrivate)).isChecked());
	}
}
