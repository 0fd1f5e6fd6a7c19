/*
 * Tests that the edit-info screen saves a panorama's changes either to its local folder or to the
 * site. Robolectric builds each screen from the intent the previous screen started. The helpers do
 * three things: open the screen with the extras its callers use, type into its fields, and reload
 * a local panorama from disk so assertions see what was written rather than the edited object. The
 * tests cover a local edit with a pin placed on the map screen, an online update that sends only
 * touched fields, a deletion confirmed through a dialog, and the confirmation asked on back with
 * unsaved changes.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.DetailTestSupport.listedPanorama;
import static com.welletor.panoraman.DetailTestSupport.signIn;
import static com.welletor.panoraman.DetailTestSupport.sitePanorama;
import static com.welletor.panoraman.ListScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.welletor.panoraman.ui.LocationEditActivity;
import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.io.Serializable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 11: editing a panorama's information and location, on the device and on the site. */
@RunWith(RobolectricTestRunner.class)
public class EditPanoramaInfoTest {

	@Before
	public void setUp() {
		// Every test signs up "annie" again, so the fixture site must be emptied first or the
		// second signup would meet the account left by an earlier test.
		SiteFixture.reset();
	}

	/** As the detail screen and the gallery open it. */
	private static EditInfoActivity edit(boolean local, Serializable panorama) {
		// "is_local" chooses between folder and site saving, and "panorama_item" carries the
		// panorama itself; setup() takes the activity through create, start and resume so its
		// fields are already filled when a test reads them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class);
		intent.putExtra("is_local", local);
		intent.putExtra("panorama_item", panorama);
		return Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/**
	 * A fresh LocalPanorama with the same name and path is loaded with loadInfo, so the values
	 * come from what the save wrote to the folder and not from the instance the screen held.
	 */
	private static LocalPanorama reread(LocalPanorama panorama) {
		LocalPanorama again = new LocalPanorama(panorama.getName(), panorama.getPath());
		again.loadInfo();
		return again;
	}

	@Test
	public void localEditsAndAMovedPinAreSavedInTheFolder() throws Exception {
		// The info text is tab-separated key and value lines; the screen must show "Dunes" from
		// its name line.
		LocalPanorama dunes = LocalFiles.panorama("dunes", "name\tDunes\ntags\tsand\n", 2, 200, 100);
		EditInfoActivity edit = edit(true, dunes);
		assertEquals("Dunes", ((EditText) edit.findViewById(R.id.editTextEditInfoName)).getText().toString());
		type(edit, R.id.editTextEditInfoName, "Dunes at dusk");
		// Spaces around entries and a trailing comma are typed on purpose: the saved list must
		// come back as [sand, sunset], trimmed and with no empty tag.
		type(edit, R.id.editTextEditInfoTags, " sand , sunset ,");

		// The map opens without a pin; the user pans to the place and drops one there.
		edit.findViewById(R.id.buttonEditInfoEditLocation).performClick();
		// The map screen is started for a result; its intent is kept both to build that screen and
		// to answer the request later.
		ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(LocationEditActivity.class.getName(), request.intent.getComponent().getClassName());
		// The map is asked for with "allow_edit" set to true, the case in which a pin may be
		// placed.
		assertTrue(request.intent.getBooleanExtra("allow_edit", false));
		// The device stands at that place, 35 m up (west of Greenwich): the pin keeps that altitude.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(28.125);
		here.setLongitude(-15.43);
		here.setAltitude(35);
		// The last known GPS fix is set before the map screen is built, so the pin it places can
		// take its altitude, 35, which the last assertion reads back.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		LocationEditActivity map = Robolectric.buildActivity(LocationEditActivity.class, request.intent).setup().get();
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(28.125, -15.43)), null);
		// With no pin yet, this button places one where the camera points, here 28.125, -15.43,
		// the coordinates saved at the end.
		map.findViewById(R.id.imageButtonRemovePin).performClick();
		// Leaving by back must still return the pin, with RESULT_OK.
		map.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The map's result intent is passed back as the answer to the original request; without it
		// the edit screen holds no new location to save.
		shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());

		// A local save finishes at once with RESULT_OK, so no waiting is needed, unlike the online
		// save below.
		shadowOf(edit).clickMenuItem(R.id.edit_info_menu_save);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		LocalPanorama saved = reread(dunes);
		assertEquals("Dunes at dusk", saved.getTitle());
		assertEquals("[sand, sunset]", saved.getTags().toString());
		assertEquals(28.125, saved.getLatitude(), 1e-9);
		assertEquals(-15.43, saved.getLongitude(), 1e-9);
		assertEquals(35, saved.getAltitude(), 1e-9);
	}

	@Test
	public void onlineUpdateSendsOnlyTheChangedFields() throws Exception {
		SiteFixture.Account ann = SiteFixture.signup("annie", "secret1");
		// Uploaded as "Harbour" with tag "sea"; the screen is then opened on that listed copy, so
		// its form starts with the old name.
		String epid = SiteFixture.upload(ann, "Harbour", "sea", 33.89, 35.5, 1);
		signIn(ann);
		// listedPanorama supplies the item as the user's list would hand it to this screen.
		final EditInfoActivity edit = edit(false, listedPanorama(ann, "annie", epid));
		// Renamed elsewhere meanwhile: a field the user did not touch must not be sent back.
		SiteFixture.post(ann, "/api/edit/update/", "publicid=" + epid + "&name=Old+port");

		// Only the description and the public switch are changed; the name field still holds
		// "Harbour".
		type(edit, R.id.editTextEditInfoDescription, "Evening light");
		((Switch) edit.findViewById(R.id.switchEditInfoPublic)).setChecked(false);
		shadowOf(edit).clickMenuItem(R.id.edit_info_menu_save);
		// The online save completes asynchronously, so the test waits until the screen finishes
		// before reading the site.
		waitUntil("the update", edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject site = sitePanorama(epid);
		assertEquals("Evening light", site.getString("description"));
		assertEquals(0, site.getInt("public"));
		// The name stays "Old port": the stale "Harbour" loaded into the untouched field was not
		// sent, and the tags stay as uploaded.
		assertEquals("Old port", site.getString("name"));
		assertEquals("[\"sea\"]", site.getJSONArray("tags").toString());

		// Signed out, saving goes through the account screen first.
		signIn(null);
		EditInfoActivity signedOut = edit(false, listedPanorama(ann, "annie", epid));
		type(signedOut, R.id.editTextEditInfoDescription, "Night");
		shadowOf(signedOut).clickMenuItem(R.id.edit_info_menu_save);
		// Instead of posting, the save starts AccountActivity for a result.
		assertEquals(AccountActivity.class.getName(),
				shadowOf(signedOut).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The site still has the earlier description, which shows that "Night" was never sent.
		assertEquals("Evening light", sitePanorama(epid).getString("description"));
	}

	@Test
	public void deletedPanoramaIsGoneFromTheSite() throws Exception {
		SiteFixture.Account ann = SiteFixture.signup("annie", "secret1");
		String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
		signIn(ann);
		final EditInfoActivity edit = edit(false, listedPanorama(ann, "annie", epid));
		// Delete only opens a warning dialog; nothing reaches the site until its positive button
		// is clicked.
		edit.findViewById(R.id.buttonEditInfoDeletePanorama).performClick();
		assertEquals(edit.getString(R.string.warning_this_action_cannot_be_undone),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the deletion", edit::isFinishing);
		// A deletion finishes with result code 1, which equals Activity.RESULT_FIRST_USER and
		// differs from RESULT_OK (-1), so the caller can tell it apart from a save.
		assertEquals(1, shadowOf(edit).getResultCode());
		assertNull(sitePanorama(epid));
		// Besides the single panorama lookup, the owner's browse listing must also return no
		// panoramas.
		assertEquals(0, new JSONObject(SiteFixture.get(ann, "/api/browse/user/annie/0/50")).getJSONArray("panos").length());
	}

	@Test
	public void unsavedChangesAreSavedOrDiscardedAsChosen() throws Exception {
		LocalPanorama dunes = LocalFiles.panorama("dunes", "name\tDunes\n", 2, 200, 100);
		// Discard runs first, so the save pass still starts from "Dunes"; each pass reloads the
		// panorama from disk before opening the screen.
		for (int choice : new int[] { R.id.buttonEditConfirmationDiscard, R.id.buttonEditConfirmationSave }) {
			EditInfoActivity edit = edit(true, reread(dunes));
			// The button id is part of the new name, so each pass types a different name and the
			// saved title shows which pass wrote it.
			type(edit, R.id.editTextEditInfoName, "Dunes " + choice);
			// With unsaved changes, back does not finish the screen; it starts EditConfirmation
			// for a result instead.
			edit.onBackPressed();
			assertFalse(edit.isFinishing());
			ShadowActivity.IntentForResult ask = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(EditConfirmation.class.getName(), ask.intent.getComponent().getClassName());
			EditConfirmation confirmation = Robolectric.buildActivity(EditConfirmation.class, ask.intent).setup().get();
			confirmation.findViewById(choice).performClick();
			// Only the confirmation's result code is returned, with no data intent.
			shadowOf(edit).receiveResult(ask.intent, shadowOf(confirmation).getResultCode(), null);
			assertTrue(edit.isFinishing());
			boolean saved = choice == R.id.buttonEditConfirmationSave;
			// Save leaves with RESULT_OK and writes the new name; Discard leaves with
			// RESULT_CANCELED and the folder keeps "Dunes".
			assertEquals(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
			assertEquals(saved ? "Dunes " + choice : "Dunes", reread(dunes).getTitle());
		}

		// Nothing changed, on a panorama with no name or description line yet: back leaves at once.
		EditInfoActivity untouched = edit(true, LocalFiles.panorama("imported", "", 2, 200, 100));
		untouched.onBackPressed();
		assertTrue(untouched.isFinishing());
		// No confirmation screen is started.
		assertNull(shadowOf(untouched).getNextStartedActivityForResult());
	}
}
