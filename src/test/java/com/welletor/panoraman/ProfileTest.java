/*
 * Checks the profile screen against the fixture site: the counts it shows, the list screen a count
 * opens, and how the follow and upvote buttons change the counts. threeUsers builds the same
 * accounts and links before each test and signs alice in. signIn and text are also used by other
 * tests in the package.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.ListScreens.signOut;
import static com.welletor.panoraman.ListScreens.tapRow;
import static com.welletor.panoraman.ListScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user's profile against the replacement site: counts, the lists it opens, follow and vote. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Fresh accounts from threeUsers for each test.
	 */
	private SiteFixture.Account alice, bob, carol;

	@Before
	public void threeUsers() {
		SiteFixture.reset();
		alice = SiteFixture.signup("alice", "secret1");
		bob = SiteFixture.signup("bobby", "secret2");
		carol = SiteFixture.signup("carol", "secret3");
		SiteFixture.follow(bob, alice);
		SiteFixture.follow(carol, alice);
		SiteFixture.follow(alice, bob);
		SiteFixture.vote(carol, alice.publicId, "u", 1);
		SiteFixture.upload(alice, "Harbour", "sea", 1, 2, 1);
		SiteFixture.upload(alice, "Hills", "land", 1, 2, 1);
		SiteFixture.favorite(alice, SiteFixture.upload(bob, "Bridge", "city", 1, 2, 1));
		signIn(alice);
	}

	@Test
	public void ownProfileFromTheDrawerShowsCounts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerRecyclerView);
		// Drawer row 3 opens one's own profile.
		tapRow(drawer.getLayoutManager().findViewByPosition(3));

		// The profile loads in the background; the wait checks for a null list first, since the
		// list view is not there until the profile screen is.
		waitUntil("the profile", () -> panoramas(main) != null && panoramas(main).getAdapter().getItemCount() == 2);
		assertEquals("alice", text(main, R.id.profileTextViewUsername));
		// Each count reads as the number, a line break, then its label.
		assertEquals("2\nFans", text(main, R.id.profileTextViewFans));
		assertEquals("1\nFollowing", text(main, R.id.profileTextViewFollowing));
		assertEquals("1\nFavorites", text(main, R.id.profileTextViewFavorites));
		assertEquals("2\nPanoramas", text(main, R.id.profileTextViewPanoramas));
		assertEquals("1\nVotes", text(main, R.id.profileTextViewVotes));
		// One's own profile hides the follow button.
		assertEquals(View.GONE, main.findViewById(R.id.profileImageButtonFollow).getVisibility());

		main.findViewById(R.id.profileTextViewFans).performClick();
		Intent fans = shadowOf(main).getNextStartedActivity();
		assertEquals(FollowerUsersActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals("alice", fans.getStringExtra("username"));
	}

	@Test
	public void followOnAnotherProfileTogglesTheFansCount() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileBrowserActivity.class);
		intent.putExtra("username", "carol");
		intent.putExtra("user_id", carol.publicId);
		ProfileBrowserActivity activity = Robolectric.buildActivity(ProfileBrowserActivity.class, intent).setup().get();
		// Carol starts with no fans, since nobody follows her in the set-up.
		waitUntil("the profile", () -> "0\nFans".equals(text(activity, R.id.profileTextViewFans)));

		activity.findViewById(R.id.profileImageButtonFollow).performClick();
		waitUntil("the follow", () -> "1\nFans".equals(text(activity, R.id.profileTextViewFans)));
		// The site now lists carol among alice's favorite users, the list of whom alice follows.
		assertTrue(SiteFixture.get(alice, "/api/browse/user/alice/favorite_users/").contains("\"carol\""));

		// A second tap on the same button unfollows.
		activity.findViewById(R.id.profileImageButtonFollow).performClick();
		waitUntil("the unfollow", () -> "0\nFans".equals(text(activity, R.id.profileTextViewFans)));

		activity.findViewById(R.id.profileImageButtonUpvote).performClick();
		waitUntil("the vote", () -> "1\nVotes".equals(text(activity, R.id.profileTextViewVotes)));
	}

	@After
	public void tearDown() {
		signOut();
	}

	/** Signs in the way the app keeps a session: the cookie in the preferences, then its own check. */
	static void signIn(SiteFixture.Account account) {
		DetailTestSupport.keepSession(account);
		// Cleared first, so the wait below ends on AuthTask's result and not on a flag left true
		// from before.
		AppConstants.isLoggedIn = false;
		new AuthTask(RuntimeEnvironment.getApplication(), null).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		waitUntil("signing in", () -> AppConstants.isLoggedIn);
	}

	static String text(android.app.Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Null while the view is not there yet, so a wait such as "0\nFans".equals(text(...))
		// stays false rather than throwing.
		return view == null ? null : view.getText().toString();
	}

	private static RecyclerView panoramas(android.app.Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.profileRecyclerViewPanoramas);
	}
}
