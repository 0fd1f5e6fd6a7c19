/*
 * Tests the lists a profile opens, namely followers, followed users, favourites and upvoters, and
 * the actions on their rows, against the site fixture. Setup resets the fixture with three users:
 * two follow the first, the first follows one of them back, and the third upvotes the first. The
 * first user is then signed in, and teardown signs out. Lists are read through rows, which waits
 * for the first load, and row, which looks up a laid-out row; site state is checked through user.
 * Tests that catch a reload mid-flight swap the AsyncTask executor for a PausedExecutorService and
 * pull down. They check that the list is emptied, then restore the executor and run the queued
 * work.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.ListScreens.pageOn;
import static com.welletor.panoraman.ListScreens.pullDown;
import static com.welletor.panoraman.ListScreens.signOut;
import static com.welletor.panoraman.ListScreens.tap;
import static com.welletor.panoraman.ListScreens.waitUntil;
import static com.welletor.panoraman.ProfileTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The lists a profile opens: followers, followed users, upvoters and favourite panoramas. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest {

	private SiteFixture.Account alice, bobby, carol;

	@Before
	public void threeUsers() {
		SiteFixture.reset();
		alice = SiteFixture.signup("alice", "secret1");
		bobby = SiteFixture.signup("bobby", "secret2");
		carol = SiteFixture.signup("carol", "secret3");
		// follow takes the follower first, as the expected lists show: bobby and carol are alice's
		// fans, and alice follows only bobby.
		SiteFixture.follow(bobby, alice);
		SiteFixture.follow(carol, alice);
		SiteFixture.follow(alice, bobby);
		// carol's vote on alice is what makes carol the only upvoter listed later.
		SiteFixture.vote(carol, alice.publicId, "u", 1);
		signIn(alice);
	}


	@After
	public void tearDown() {
		signOut();
	}

	@Test
	public void eachListFromTheProfileLoadsItsItems() {
		// The favourite is set on the site before the profile opens, so the favourites count and
		// list include it.
		SiteFixture.favorite(alice, SiteFixture.upload(bobby, "Bridge", "city", 1, 2, 1));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileBrowserActivity.class);
		intent.putExtra("username", "alice");
		intent.putExtra("user_id", alice.publicId);
		Activity profile = Robolectric.buildActivity(ProfileBrowserActivity.class, intent).setup().get();

		assertEquals("[bobby (1), carol]", rows(open(profile, R.id.profileTextViewFans), R.id.textViewUserGalleryItemUsername));
		assertEquals("[bobby (1)]", rows(open(profile, R.id.profileTextViewFollowing), R.id.textViewUserGalleryItemUsername));
		Activity favorites = open(profile, R.id.profileTextViewFavorites);
		assertEquals("[Bridge]", rows(favorites, R.id.textViewNameNearmeGallery));

		// The upvoters list as a push notification opens it.
		Intent upvoters = new Intent(RuntimeEnvironment.getApplication(), UpvoteUsersActivity.class);
		upvoters.putExtra("user_public_id", alice.publicId);
		upvoters.putExtra("username", "alice");
		assertEquals("[carol]", rows(Robolectric.buildActivity(UpvoteUsersActivity.class, upvoters).setup().get(),
				R.id.textViewUserGalleryItemUsername));

		// A favourite panorama opens the detail screen.
		row(favorites, 0).findViewById(R.id.partialImageViewPanoNearmeGalleryItem).performClick();
		Intent detail = shadowOf(favorites).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Bridge", ((PanoramaInfo) detail.getSerializableExtra("panorama_item")).getName());
	}

	@Test
	public void followVoteAndOpenProfileFromAListRow() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowerUsersActivity.class);
		intent.putExtra("username", "alice");
		Activity fans = Robolectric.buildActivity(FollowerUsersActivity.class, intent).setup().get();
		rows(fans, R.id.textViewUserGalleryItemUsername);

		// Row 1 is carol, whom alice does not follow yet; success is seen as carol's fan count on
		// the site reaching 1.
		tap(row(fans, 1).findViewById(R.id.imageButtonUserGalleryItemFollow));
		waitUntil("the follow", () -> user("carol").optInt("num_fans") == 1);
		// The button is looked up again by position on each poll instead of being kept from before
		// the tap.
		waitUntil("the follow button", () -> row(fans, 1).findViewById(R.id.imageButtonUserGalleryItemFollow).isEnabled());
		assertEquals(R.drawable.favok, shadowOf(((android.widget.ImageButton) row(fans, 1)
				.findViewById(R.id.imageButtonUserGalleryItemFollow)).getDrawable()).getCreatedFromResId());

		// Row 0 is bobby; upvoting him takes his sum_votes to 1.
		tap(row(fans, 0).findViewById(R.id.imageButtonUserGalleryItemUpvote));
		waitUntil("the vote", () -> user("bobby").optInt("sum_votes") == 1);

		row(fans, 1).findViewById(R.id.textViewUserGalleryItemUsername).performClick();
		Intent profile = shadowOf(fans).getNextStartedActivity();
		assertEquals(ProfileBrowserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("carol", profile.getStringExtra("username"));
		assertEquals(carol.publicId, profile.getStringExtra("user_id"));

		// A follow tapped just before a reload still goes to that row's user.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		RecyclerView list = (RecyclerView) fans.findViewById(R.id.recyclerViewAbstractActivity);
		tap(row(fans, 0).findViewById(R.id.imageButtonUserGalleryItemFollow));
		pullDown(list);
		// The default executor is restored before runAll, so tasks started by the queued ones run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		waitUntil("the unfollow", () -> user("bobby").optInt("num_fans") == 0 && list.getAdapter().getItemCount() == 2);
	}

	@Test
	public void followersPageOnAndReloadFromTheTop() {
		// Ten more followers on top of bobby and carol make twelve, two beyond the ten-row first
		// page.
		for (int i = 1; i <= 10; i++)
			SiteFixture.follow(SiteFixture.signup("fan" + i, "secret4"), alice);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowerUsersActivity.class);
		intent.putExtra("username", "alice");
		Activity fans = Robolectric.buildActivity(FollowerUsersActivity.class, intent).setup().get();
		RecyclerView list = (RecyclerView) fans.findViewById(R.id.recyclerViewAbstractActivity);
		waitUntil("the first page", () -> list.getAdapter().getItemCount() == 10);
		pageOn(list, 12);
		// Rows 10 and 11, the second page, are expected to show fan9 and fan10.
		for (int i = 10; i <= 11; i++)
			assertEquals("fan" + (i - 1), ((TextView) ListScreens.row(list, i).findViewById(R.id.textViewUserGalleryItemUsername)).getText());

		// A reload empties the rows on screen at once, and pages on again after it.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ListScreens.row(list, 0);
		pullDown(list);
		// With the load held on the paused executor, the pull alone must have cleared the rows on
		// screen.
		assertEquals(0, list.getChildCount());
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		waitUntil("the reload", () -> list.getAdapter().getItemCount() == 10);
		pageOn(list, 12);
	}

	@Test
	public void favouritesPullUpForTheNextPage() {
		// Twelve favourites give a first page of ten and a second page of two.
		for (int i = 1; i <= 12; i++)
			SiteFixture.favorite(alice, SiteFixture.upload(bobby, "Pano " + i, "city", 1, 2, 1));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoriteGalleryActivity.class);
		intent.putExtra("username", "alice");
		Activity favorites = Robolectric.buildActivity(FavoriteGalleryActivity.class, intent).setup().get();
		RecyclerView list = (RecyclerView) favorites.findViewById(R.id.recyclerViewAbstractActivity);
		waitUntil("the first page", () -> list.getAdapter().getItemCount() == 10);

		// After scrolling to the last loaded row, a drag from y 400 up to y 100 in two moves is
		// the pull-up gesture that asks for the next page.
		list.scrollToPosition(9);
		shadowOf(Looper.getMainLooper()).idle();
		View layout = favorites.findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		long now = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 250, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 100, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 100, 0));
		waitUntil("the next page", () -> list.getAdapter().getItemCount() == 12);

		list.scrollToPosition(11);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 10; i <= 11; i++)
			assertEquals("Pano " + (12 - i), ((TextView) row(favorites, i).findViewById(R.id.textViewNameNearmeGallery)).getText());

		// With one more favourite since, a reload from the top leaves no old row to tap while it runs, and
		// a favourite tapped just before, that fails, leaves the emptied list alone.
		SiteFixture.favorite(alice, SiteFixture.upload(bobby, "Pano 13", "city", 1, 2, 1));
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The favourite tap on row 0 and the reload both queue; running them offline makes both
		// fail, and the test then checks that a later pull still loads ten rows and pages on to
		// thirteen.
		tap(ListScreens.row(list, 0).findViewById(R.id.imageButtonFavoriteNearmeGalleryItem));
		ListScreens.pullDown(list);
		assertEquals(0, list.getChildCount());
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListScreens.offline(background::runAll);
		shadowOf(Looper.getMainLooper()).idle();

		// Then a reload lists the first page, and the next one can be pulled up again.
		ListScreens.pullDown(list);
		waitUntil("the reload", () -> list.getAdapter().getItemCount() == 10);
		ListScreens.pageOn(list, 13);
	}

	@Test
	public void aFailedLoadLeavesTheListReadyForAnotherPull() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoriteGalleryActivity.class);
		// No user of that name exists on the site, so the first load fails with the connection
		// toast, and the swipe layout must be left enabled and not refreshing.
		intent.putExtra("username", "nobody");
		Activity favorites = Robolectric.buildActivity(FavoriteGalleryActivity.class, intent).setup().get();
		waitUntil("the failure", () -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		assertEquals("Could not refresh, check your internet connection", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		android.support.v4.widget.SwipeRefreshLayout layout =
				(android.support.v4.widget.SwipeRefreshLayout) favorites.findViewById(R.id.swipeRefreshLayoutAbstractActivity);
		assertTrue(layout.isEnabled());
		assertTrue(!layout.isRefreshing());

		// The upvoters list while the site is out of reach (a proxy that refuses), then back.
		Intent intent2 = new Intent(RuntimeEnvironment.getApplication(), UpvoteUsersActivity.class);
		intent2.putExtra("user_public_id", alice.publicId);
		// A one-element array lets the lambda below hand back the activity it builds.
		Activity[] upvoters = new Activity[1];
		ListScreens.offline(() -> {
			upvoters[0] = Robolectric.buildActivity(UpvoteUsersActivity.class, intent2).setup().get();
			// Two toasts in all: the favourites failure above and this upvoters failure.
			waitUntil("the failure", () -> org.robolectric.shadows.ShadowToast.shownToastCount() == 2);
		});
		RecyclerView list = (RecyclerView) upvoters[0].findViewById(R.id.recyclerViewAbstractActivity);
		pullDown(list);
		waitUntil("the upvoters", () -> list.getAdapter().getItemCount() == 1);

		// A reload empties the rows on screen at once.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		pullDown(list);
		assertEquals(0, list.getChildCount());
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		waitUntil("the reload", () -> list.getAdapter().getItemCount() == 1);
	}

	/** Clicks the profile's count and starts the screen it asks for. */
	private static Activity open(Activity profile, int countId) {
		waitUntil("the counts", () -> ((TextView) profile.findViewById(countId)).getText().length() > 0);
		profile.findViewById(countId).performClick();
		Intent next = shadowOf(profile).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the list's first load and gives the text of each row's view. */
	private static String rows(Activity list, int textId) {
		RecyclerView view = (RecyclerView) list.findViewById(R.id.recyclerViewAbstractActivity);
		// The wait holds until every item has a laid-out child, so each row read below exists; an
		// empty list never satisfies it and ends in the wait's failure.
		waitUntil("the list", () -> view.getAdapter().getItemCount() > 0 && view.getChildCount() == view.getAdapter().getItemCount());
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getItemCount(); i++)
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		return texts.toString();
	}

	private static View row(Activity list, int position) {
		RecyclerView view = (RecyclerView) list.findViewById(R.id.recyclerViewAbstractActivity);
		// findViewByPosition gives null for a position that is not laid out, so callers scroll or
		// wait first.
		return view.getLayoutManager().findViewByPosition(position);
	}

	/**
	 * An unknown name gives an empty object, so optInt reads 0 and the polls keep waiting instead
	 * of throwing; JSON errors become IllegalStateException.
	 */
	private static JSONObject user(String name) {
		try {
			org.json.JSONArray users = new JSONObject(SiteFixture.state()).getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
				if (name.equals(users.getJSONObject(i).getString("username")))
					return users.getJSONObject(i);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new JSONObject();
	}
}
