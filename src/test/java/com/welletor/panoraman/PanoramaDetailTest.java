/*
 * Tests the online detail screen of one uploaded panorama, viewed by its owner, by another user or
 * by nobody. Setup resets the site fixture with two accounts and one upload by the first, keeping
 * its id in epid. open signs the viewer in and builds ImageDetailActivity with the extras a feed
 * passes, including the listed form of that panorama from DetailTestSupport. Tests tap the vote,
 * favourite, lock and report controls, wait until the control is enabled again, and compare both
 * the screen and the fixture's JSON state. Links inside text views are followed through clickSpan,
 * and launches are checked in order through nextStarted.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.DetailTestSupport.listedPanorama;
import static com.welletor.panoraman.DetailTestSupport.signIn;
import static com.welletor.panoraman.DetailTestSupport.sitePanorama;
import static com.welletor.panoraman.ListScreens.tap;
import static com.welletor.panoraman.ListScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 10, online mode: the detail screen of a panorama on the site. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaDetailTest {
	private SiteFixture.Account ann, bob;
	/**
	 * Public id returned by the upload in setUp; every test reads the panorama on the site by it.
	 */
	private String epid;

	@Before
	public void setUp() {
		SiteFixture.reset();
		ann = SiteFixture.signup("annie", "secret1");
		bob = SiteFixture.signup("bobby", "secret2");
		// Tags "sea,boats" and coordinates 33.89, 35.5 are what the first test expects shown as
		// "sea, boats" and "33.890, 35.500".
		epid = SiteFixture.upload(ann, "Harbour", "sea,boats", 33.89, 35.5, 2);
	}

	/** As a feed opens it: the panorama as the site lists it to the signed-in user. */
	private ImageDetailActivity open(SiteFixture.Account viewer, boolean allowEdit) throws Exception {
		// A null viewer signs no one in, which the signed-out favourite case relies on.
		signIn(viewer);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		intent.putExtra("is_local", false);
		intent.putExtra("show_user_picture", true);
		intent.putExtra("allow_edit", allowEdit);
		intent.putExtra("panorama_item", listedPanorama(viewer, "annie", epid));
		return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
	}

	/**
	 * Finds the ClickableSpan whose covered text equals label and clicks it with the text view as
	 * its widget, as a tap would; when no span matches it fails with the rendered text in the
	 * message.
	 */
	private static void clickSpan(TextView text, String label) {
		Spanned spanned = (Spanned) text.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(label)) {
				span.onClick(text);
				return;
			}
		throw new AssertionError("no link " + label + " in " + spanned);
	}

	/**
	 * Takes the next started intent off the shadow and checks its target class, so successive
	 * calls check launches in the order they happened.
	 */
	private static Intent nextStarted(ImageDetailActivity detail, Class<?> screen) {
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Reads num_fav_panos for the user from the fixture state, the count the favourite test
	 * watches go from 0 to 1 and back; an unknown name throws.
	 */
	private static int favouritesOf(String username) throws Exception {
		JSONArray users = new JSONObject(SiteFixture.state()).getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(username))
				return users.getJSONObject(i).getInt("num_fav_panos");
		throw new AssertionError(username);
	}

	@Test
	public void showsThePanoramaAndItsLinks() throws Exception {
		final ImageDetailActivity detail = open(bob, false);
		assertEquals("Harbour", ((TextView) detail.findViewById(R.id.textViewDetailFragmentPanoramaName)).getText().toString());
		assertEquals("sea, boats", ((TextView) detail.findViewById(R.id.textViewTags)).getText().toString());
		// A fresh upload has no views yet, hence "0".
		assertEquals("0", ((TextView) detail.findViewById(R.id.textViewViews)).getText().toString());
		// Only the date's shape is checked (three-letter month, two-digit day, four-digit year),
		// since the upload time varies from run to run.
		assertTrue(((TextView) detail.findViewById(R.id.textViewCreationTime)).getText().toString().matches("\\w{3} \\d\\d, \\d{4}"));
		// Opened with allow_edit false, so the edit control is gone.
		assertEquals(View.GONE, detail.findViewById(R.id.imageViewDetailFragmentEdit).getVisibility());
		final TextView location = (TextView) detail.findViewById(R.id.textViewLocation);
		// The location line is shown later than the rest, so the test waits for it before reading
		// its text.
		waitUntil("the location", () -> location.getVisibility() == View.VISIBLE);
		assertEquals("33.890, 35.500", location.getText().toString());

		clickSpan((TextView) detail.findViewById(R.id.textViewTags), "boats");
		// A tag link starts a search with that tag as its query.
		assertEquals("boats", nextStarted(detail, SearchActivity.class).getStringExtra("extra_query"));
		clickSpan((TextView) detail.findViewById(R.id.textViewOwnerUsername), "annie");
		Intent profile = nextStarted(detail, ProfileBrowserActivity.class);
		assertEquals("annie", profile.getStringExtra("username"));
		assertEquals(ann.publicId, profile.getStringExtra("user_id"));
		clickSpan(location, "33.890, 35.500");
		Intent map = nextStarted(detail, com.welletor.panoraman.ui.LocationEditActivity.class);
		// Reading with a default of true means a missing extra fails too: the map must be opened
		// read-only explicitly.
		assertFalse(map.getBooleanExtra("allow_edit", true));
		assertEquals(35.5, map.getDoubleExtra("extra_longitude", 0), 1e-9);

		// The context-menu handler is called directly with a fake item instead of opening the
		// menu.
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_online_copy_url));
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://short.panohost.example/" + epid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void voteCountsOnceAndIsWithdrawn() throws Exception {
		ImageDetailActivity detail = open(bob, false);
		final ImageView upvote = (ImageView) detail.findViewById(R.id.imageViewDetailFragmentUpvote);
		// The first tap adds the viewer's vote; the site total, the activity's own copy and the
		// icon are then all checked.
		tap(upvote);
		waitUntil("the vote", () -> upvote.isEnabled());
		assertEquals("Vote successful", ShadowToast.getTextOfLatestToast());
		assertEquals(1, sitePanorama(epid).getInt("sum_votes"));
		assertEquals(1, detail.onlinePanorama.getSumVotes());
		assertEquals(R.drawable.upok, shadowOf(upvote.getDrawable()).getCreatedFromResId());

		// Opened again, the voters line names bob and leads to his profile.
		final ImageDetailActivity again = open(bob, false);
		final TextView voters = (TextView) again.findViewById(R.id.textViewUpvotes);
		waitUntil("the voters", () -> voters.getVisibility() == View.VISIBLE);
		assertEquals("bobby", voters.getText().toString());
		clickSpan(voters, "bobby");
		assertEquals(bob.publicId, nextStarted(again, ProfileBrowserActivity.class).getStringExtra("user_id"));

		final ImageView upvoteAgain = (ImageView) again.findViewById(R.id.imageViewDetailFragmentUpvote);
		// Tapping on the screen that already shows the vote withdraws it, taking the site total
		// back from 1 to 0 and the icon back to the plain one.
		tap(upvoteAgain);
		waitUntil("the withdrawal", () -> upvoteAgain.isEnabled());
		assertEquals(0, sitePanorama(epid).getInt("sum_votes"));
		assertEquals(0, again.onlinePanorama.getSumVotes());
		assertEquals(R.drawable.up, shadowOf(upvoteAgain.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favouriteTogglesAndNeedsSignIn() throws Exception {
		ImageDetailActivity detail = open(bob, false);
		final ImageView favorite = (ImageView) detail.findViewById(R.id.imageViewDetailFragmentFavorite);
		tap(favorite);
		waitUntil("the favourite", () -> favorite.isEnabled());
		// The toast names the panorama, so a wrong item would show here.
		assertEquals("Harbour has been added to your favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(1, favouritesOf("bobby"));
		assertEquals(R.drawable.favok, shadowOf(favorite.getDrawable()).getCreatedFromResId());

		// A new screen loads the favouriters from the site; tapping its favourite control then
		// removes the favourite again.
		ImageDetailActivity again = open(bob, false);
		final TextView favoriters = (TextView) again.findViewById(R.id.textViewFavorites);
		waitUntil("the favouriters", () -> favoriters.getVisibility() == View.VISIBLE);
		assertEquals("bobby", favoriters.getText().toString());
		final ImageView favoriteAgain = (ImageView) again.findViewById(R.id.imageViewDetailFragmentFavorite);
		tap(favoriteAgain);
		waitUntil("the removal", () -> favoriteAgain.isEnabled());
		assertEquals(0, favouritesOf("bobby"));
		assertEquals(R.drawable.fav, shadowOf(favoriteAgain.getDrawable()).getCreatedFromResId());

		// Signed out, the tap asks to sign in and opens the account screen.
		ImageDetailActivity signedOut = open(null, false);
		tap(signedOut.findViewById(R.id.imageViewDetailFragmentFavorite));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work the click posts has run before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nextStarted(signedOut, AccountActivity.class).getBooleanExtra("started_for_result", false));
	}

	@Test
	public void ownerMakesItPrivateAndPublicAgain() throws Exception {
		// Opened by the owner with allow_edit true: the report control is hidden and the
		// public/private lock shows.
		ImageDetailActivity detail = open(ann, true);
		assertEquals(View.GONE, detail.findViewById(R.id.imageViewDetailFragmentReport).getVisibility());
		final ImageView lock = (ImageView) detail.findViewById(R.id.imageViewDetailFragmentPublic);
		assertEquals(View.VISIBLE, lock.getVisibility());
		tap(lock);
		waitUntil("the lock", () -> lock.isEnabled());
		// The fixture stores public as 0 or 1; each tap flips it, and the drawable follows the new
		// value.
		assertEquals(0, sitePanorama(epid).getInt("public"));
		assertEquals(R.drawable.locked, shadowOf(lock.getDrawable()).getCreatedFromResId());
		tap(lock);
		waitUntil("the unlock", () -> lock.isEnabled());
		assertEquals(1, sitePanorama(epid).getInt("public"));
		assertEquals(R.drawable.unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void reportNeedsAMessage() throws Exception {
		ImageDetailActivity detail = open(bob, false);
		detail.findViewById(R.id.imageViewDetailFragmentReport).performClick();
		Intent intent = nextStarted(detail, ReportActivity.class);
		assertEquals(epid, intent.getStringExtra("pano_id"));
		ActivityController<ReportActivity> screen = Robolectric.buildActivity(ReportActivity.class, intent).setup();
		ReportActivity report = screen.get();

		// Submitting with an empty message raises the details-required dialog and files nothing on
		// the site.
		shadowOf(report).clickMenuItem(R.id.menuReportSubmit);
		assertEquals(report.getString(R.string.details_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, new JSONObject(SiteFixture.state()).getJSONArray("reports").length());

		((EditText) report.findViewById(R.id.editTextReportActivityMessage)).setText("Not a panorama");
		report.findViewById(R.id.buttonReportActivityCopyright).performClick();
		shadowOf(report).clickMenuItem(R.id.menuReportSubmit);
		// The phone is turned while the report is sent: the screen then shown is the one marked posted.
		Configuration landscape = new Configuration(report.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity, so report is reassigned and every view read
		// afterwards comes from the new instance.
		report = screen.configurationChange(landscape).get();
		final EditText message = (EditText) report.findViewById(R.id.editTextReportActivityMessage);
		// The message field is disabled once the report is posted, and the recreated screen must
		// show that state.
		waitUntil("the report", () -> !message.isEnabled());
		assertEquals(report.getString(R.string.panorama_successfully_reported),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		JSONObject filed = new JSONObject(SiteFixture.state()).getJSONArray("reports").getJSONObject(0);
		assertEquals(epid, filed.getString("publicid"));
		assertEquals("Not a panorama", filed.getString("details"));
		assertEquals("bobby", filed.getString("reporter"));
	}

	@Test
	public void embedCodeForTwoSizesGoesToTheClipboard() throws Exception {
		ImageDetailActivity detail = open(bob, false);
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_online_embed_code));
		Intent intent = nextStarted(detail, GetEmbedCodeActivity.class);
		final GetEmbedCodeActivity embed = Robolectric.buildActivity(GetEmbedCodeActivity.class, intent).setup().get();
		final TextView result = (TextView) embed.findViewById(R.id.textViewEmbedCodeResult);
		ClipboardManager clipboard = (ClipboardManager) embed.getSystemService(Context.CLIPBOARD_SERVICE);

		// Picks the 640 size; the code asserted below carries width 640 and height 356.
		embed.findViewById(R.id.buttonEmbedCode640).performClick();
		embed.findViewById(R.id.buttonEmbedCodeGetCode).performClick();
		waitUntil("the embed code", () -> result.getText().length() > 0);
		String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertEquals(code, result.getText().toString());
		// The code itself is the assertion message, so a mismatch prints what was generated.
		assertTrue(code, code.contains("/embed/" + epid + "/\" width=\"640\" height=\"356\""));

		// Switches to the normal type with a custom width of 520, for which the expected code has
		// height 400.
		embed.findViewById(R.id.buttonEmbedCodeNormal).performClick();
		embed.findViewById(R.id.buttonEmbedCodeCustomSize).performClick();
		((EditText) embed.findViewById(R.id.editTextEmbedCodeWidth)).setText("520");
		// The result view is cleared so the wait below can only be met by the new code, not the
		// one left from the first request.
		result.setText("");
		embed.findViewById(R.id.buttonEmbedCodeGetCode).performClick();
		waitUntil("the custom embed code", () -> result.getText().length() > 0);
		assertTrue(result.getText().toString().contains("width=\"520\" height=\"400\""));
	}
}
