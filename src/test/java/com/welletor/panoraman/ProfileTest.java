package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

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
		tap(drawer, 3);

		waitFor(() -> panoramas(main) != null && panoramas(main).getAdapter().getItemCount() == 2);
		assertEquals("alice", text(main, R.id.profileTextViewUsername));
		assertEquals("2\nFans", text(main, R.id.profileTextViewFans));
		assertEquals("1\nFollowing", text(main, R.id.profileTextViewFollowing));
		assertEquals("1\nFavorites", text(main, R.id.profileTextViewFavorites));
		assertEquals("2\nPanoramas", text(main, R.id.profileTextViewPanoramas));
		assertEquals("1\nVotes", text(main, R.id.profileTextViewVotes));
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
		waitFor(() -> "0\nFans".equals(text(activity, R.id.profileTextViewFans)));

		activity.findViewById(R.id.profileImageButtonFollow).performClick();
		waitFor(() -> "1\nFans".equals(text(activity, R.id.profileTextViewFans)));
		assertTrue(SiteFixture.get(alice, "/api/browse/user/alice/favorite_users/").contains("\"carol\""));

		activity.findViewById(R.id.profileImageButtonFollow).performClick();
		waitFor(() -> "0\nFans".equals(text(activity, R.id.profileTextViewFans)));

		activity.findViewById(R.id.profileImageButtonUpvote).performClick();
		waitFor(() -> "1\nVotes".equals(text(activity, R.id.profileTextViewVotes)));
	}

	@After
	public void tearDown() {
		signOut();
	}

	/** The signed-in user is global state: later test classes start signed out. */
	static void signOut() {
		AppConstants.isLoggedIn = false;
		AppConstants.userName = "";
		AppConstants.publicId = "";
		AppConstants.ppeId = "";
	}

	/** Signs in the way the app keeps a session: the cookie in the preferences, then its own check. */
	static void signIn(SiteFixture.Account account) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putStringSet("dmdcookies", new HashSet<String>(Collections.singleton(account.cookie))).commit();
		AppConstants.isLoggedIn = false;
		new AuthTask(context, null).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor(() -> AppConstants.isLoggedIn);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A finger's tap on the list's row at position, as the drawer's touch listener reads it. */
	static void tap(RecyclerView list, int position) {
		View row = list.getLayoutManager().findViewByPosition(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static RecyclerView panoramas(android.app.Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.profileRecyclerViewPanoramas);
	}
}
