/*
 * UI tests of the Feed section's tabs against the fixture site, driven through ListScreens'
 * helpers (startApp, openTab, listed, row, pullDown, pageOn, tap, icon, waitUntil). Each test
 * resets the site and signs up two accounts; tearDown signs out so a session never carries into
 * the next test. Assertions check both the rows shown and the site's state after taps, reloads,
 * paging, votes and favourites.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Feed section's tabs (public feed, my feed, trending) against the replacement site. */
@RunWith(RobolectricTestRunner.class)
public class FeedSectionTest {

	/**
	 * Made afresh before each test; tests that need a third account sign it up themselves.
	 */
	private SiteFixture.Account ann, bob;

	@Before
	public void site() {
		SiteFixture.reset();
		ann = SiteFixture.signup("anna", "secret1");
		bob = SiteFixture.signup("bobby", "secret2");
	}

	@After
	public void tearDown() {
		signOut();
	}

	@Test
	public void publicFeedListsWhatHappenedNewestFirst() {
		String first = SiteFixture.upload(ann, "harbour", "sea", 0, 0, 1);
		SiteFixture.upload(bob, "market", "city", 0, 0, 1);
		SiteFixture.follow(ann, bob);
		// Bobby's favourite does not get a row of its own; it is shown on harbour's upload row,
		// which moves to the top, so four actions give three rows.
		SiteFixture.favorite(bob, first);

		MainActivity activity = startApp(null);
		RecyclerView list = listed(activity, 3);
		View harbour = row(list, 0);
		assertEquals("harbour", text(harbour, R.id.textViewNameFeedGalleryPano));
		assertEquals("By anna, favorited by bobby", text(harbour, R.id.textViewUsernameFeedGalleryPanoItem));
		assertEquals("anna followed", text(row(list, 1), R.id.textViewUsername1FeedGalleryUserItem));
		assertEquals("bobby", text(row(list, 1), R.id.textViewUsername2FeedGalleryUserItem));
		assertEquals("Uploaded by bobby", text(row(list, 2), R.id.textViewUsernameFeedGalleryPanoItem));
		// The newest item's id is kept for the update check.
		String newest = SiteFixture.get(null, "/api/browse/feed2/").replaceAll("(?s).*?\"id\":\"(\\d+)\".*", "$1");
		assertEquals(newest, activity.getSharedPreferences("DMDPref", Context.MODE_PRIVATE).getString("LastPublicFeedID", null));

		// A tap on the panorama opens its detail screen, one on the avatar its owner's profile.
		row(list, 0).findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first, ((PanoramaInfo) detail.getSerializableExtra("panorama_item")).getPublicId());
		row(list, 0).findViewById(R.id.circularImageViewFeedGalleryPanoItem).performClick();
		assertEquals("anna", shadowOf(activity).getNextStartedActivity().getStringExtra("username"));

		// Pulling down reloads: the new upload comes first.
		SiteFixture.upload(ann, "bridge", "city", 0, 0, 1);
		row(list, 0);
		pullDown(list);
		// The reload is asynchronous; four rows mean the new upload has arrived, and it must be
		// first.
		waitUntil("the reload", () -> list.getAdapter().getItemCount() == 4);
		assertEquals("bridge", text(row(list, 0), R.id.textViewNameFeedGalleryPano));
	}

	@Test
	public void myFeedListsFollowedUsersAndAsksToSignIn() {
		SiteFixture.Account carol = SiteFixture.signup("carol", "secret3");
		// Carol follows only anna, so her feed holds harbour but not bobby's market.
		SiteFixture.follow(carol, ann);
		SiteFixture.upload(ann, "harbour", "sea", 0, 0, 1);
		SiteFixture.upload(bob, "market", "city", 0, 0, 1);

		MainActivity signedOut = startApp(null);
		openTab(signedOut, "My feed");
		assertEquals("Please login to access your feed", ShadowToast.getTextOfLatestToast());
		// Signed out, My feed is refused with a toast and the pager stays on the first tab, index
		// 0.
		assertEquals(0, ((android.support.v4.view.ViewPager) signedOut.findViewById(R.id.pager)).getCurrentItem());

		MainActivity activity = startApp(carol);
		openTab(activity, "My feed");
		RecyclerView list = listed(activity, 1);
		assertEquals("harbour", text(row(list, 0), R.id.textViewNameFeedGalleryPano));
	}

	@Test
	public void trendingListsByVotesAndAppendsTheNextPage() {
		String[] ids = new String[13];
		for (int i = 0; i < ids.length; i++)
			ids[i] = SiteFixture.upload(ann, "pano" + i, "tag", 0, 0, 1);
		SiteFixture.vote(bob, ids[3], "p", 1);
		SiteFixture.vote(ann, ids[3], "p", 1);
		// pano3 has two votes and pano7 one; the others have none.
		SiteFixture.vote(bob, ids[7], "p", 1);

		MainActivity activity = startApp(null);
		openTab(activity, "Trending");
		RecyclerView list = listed(activity, 10);
		// Rows are ordered by votes: pano3 (2), pano7 (1), then pano12, the newest of the unvoted
		// ones.
		assertEquals(Arrays.asList("pano3", "pano7", "pano12"), rowTexts(list, R.id.textViewNameNearmeGallery).subList(0, 3));

		// At the end of the list, pulling up appends the next page, with no row twice.
		pageOn(list, 13);
		assertEquals("pano0", text(row(list, 12), R.id.textViewNameNearmeGallery));
		// Thirteen distinct names among thirteen rows show that no row was appended twice.
		assertEquals(13, new HashSet<>(rowTexts(list, R.id.textViewNameNearmeGallery)).size());

		// A favourite tapped on the last row, that fails once the reload below has shortened the list,
		// leaves the list as it is.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		tap(row(list, 12).findViewById(R.id.imageButtonFavoriteNearmeGalleryItem));
		ShadowPausedAsyncTask.overrideExecutor(null);

		// Once all were loaded, a reload from the top starts over and paging up works again.
		row(list, 0);
		pullDown(list);
		// After the reload the list is back to its first page of 10 rows, so the held favourite's
		// row, index 12, no longer exists.
		waitUntil("the reload", () -> list.getAdapter().getItemCount() == 10);
		// The held favourite now runs with the site unreachable, so it fails after the list was
		// shortened; idling the main looper delivers that failure.
		ListScreens.offline(background::runAll);
		shadowOf(Looper.getMainLooper()).idle();
		// Paging on to 13 rows again shows that the late failure left the list alone and that
		// paging restarted after the reload.
		pageOn(list, 13);
	}

	@Test
	public void voteFromARowCountsOnTheSite() {
		String[] ids = { SiteFixture.upload(ann, "harbour", "sea", 0, 0, 1), SiteFixture.upload(ann, "market", "city", 0, 0, 1),
				SiteFixture.upload(ann, "bridge", "city", 0, 0, 1) };
		SiteFixture.vote(ann, ids[0], "p", 1);

		MainActivity activity = startApp(bob);
		openTab(activity, "Trending");
		RecyclerView list = listed(activity, 3);
		// Harbour is first with one vote; bridge comes before market as the newer of the two
		// unvoted ones.
		assertEquals(Arrays.asList("harbour", "bridge", "market"), rowTexts(list, R.id.textViewNameNearmeGallery));

		View upvote = row(list, 2).findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
		// Before the vote the row shows R.drawable.up; after the site accepts the vote it shows
		// R.drawable.upok.
		assertEquals(R.drawable.up, icon(upvote));
		tap(upvote);
		waitUntil("the vote", () -> icon(row(list, 2).findViewById(R.id.imageButtonUpvoteNearmeGalleryItem)) == R.drawable.upok);

		// A reload shows the vote: market now ranks with harbour, before the older one.
		row(list, 0);
		pullDown(list);
		waitUntil("the reload", () -> "market".equals(text(row(list, 0), R.id.textViewNameNearmeGallery)));
		// Market and harbour now have one vote each and market, the newer, ranks first; the
		// reloaded row keeps the voted icon.
		assertEquals(Arrays.asList("market", "harbour", "bridge"), rowTexts(list, R.id.textViewNameNearmeGallery));
		assertEquals(R.drawable.upok, icon(row(list, 0).findViewById(R.id.imageButtonUpvoteNearmeGalleryItem)));
	}

	@Test
	public void favouriteFromARowToggles() {
		String id = SiteFixture.upload(ann, "harbour", "sea", 0, 0, 1);

		MainActivity activity = startApp(bob);
		openTab(activity, "Trending");
		RecyclerView list = listed(activity, 1);
		tap(row(list, 0).findViewById(R.id.imageButtonFavoriteNearmeGalleryItem));
		// The first tap adds the favourite: the icon turns to R.drawable.favok, a toast names the
		// panorama, and the site lists it among bobby's favourites.
		waitUntil("the favourite", () -> icon(row(list, 0).findViewById(R.id.imageButtonFavoriteNearmeGalleryItem)) == R.drawable.favok);
		assertEquals("harbour has been added to your favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(SiteFixture.get(bob, "/api/browse/user/bobby/favorite_panoramas/0/10").contains(id));

		tap(row(list, 0).findViewById(R.id.imageButtonFavoriteNearmeGalleryItem));
		// A second tap on the same row removes it again, back to R.drawable.fav.
		waitUntil("the removal", () -> icon(row(list, 0).findViewById(R.id.imageButtonFavoriteNearmeGalleryItem)) == R.drawable.fav);
		assertEquals("harbour has been removed from your favorites", ShadowToast.getTextOfLatestToast());
		assertFalse(SiteFixture.get(bob, "/api/browse/user/bobby/favorite_panoramas/0/10").contains(id));
	}

	/**
	 * Reads the text of a TextView found by id inside a row.
	 */
	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
