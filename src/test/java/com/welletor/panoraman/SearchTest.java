/*
 * Checks both searches against the fixture site: the user search in MainActivity's Search section
 * and the tag search of SearchActivity, with paging, pull-to-refresh and a failed search. Each
 * test starts from a site holding anna and bobby. It drives the toolbar's search view through
 * search and reads rows with ListScreens helpers.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Search: users by part of their name (Search section) and panoramas by tag (SearchActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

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

	/** Types the query into the toolbar's search view and submits it. */
	private static void search(Toolbar toolbar, String query) {
		// The toolbar is laid out before its menu is used; setQuery with true both sets the query
		// and submits it.
		layout(toolbar);
		toolbar.getMenu().findItem(R.id.search).expandActionView();
		((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
	}

	@Test
	public void findsUsersByPartOfTheirNameAndFollowsOne() {
		// joanna also contains "ann" and carol does not; anna's one upload is why her row reads
		// "anna (1)", while joanna, with none, shows the bare name.
		SiteFixture.signup("joanna", "secret3");
		SiteFixture.signup("carol", "secret4");
		SiteFixture.upload(ann, "harbour", "sea", 0, 0, 1);

		MainActivity activity = startApp(bob);
		openSection(activity, "Search");
		openTab(activity, "Users");
		search((Toolbar) activity.findViewById(R.id.toolbar), "ann");
		RecyclerView list = listed(activity, 2);
		assertEquals(Arrays.asList("anna (1)", "joanna"), rowTexts(list, R.id.textViewUserGalleryItemUsername));
		// The bar's title shows the query.
		assertEquals("ann", activity.getSupportActionBar().getTitle().toString());

		tap(row(list, 0).findViewById(R.id.imageButtonUserGalleryItemFollow));
		// The follow button's icon turns to favok once the site has taken the follow.
		waitUntil("the follow", () -> icon(row(list, 0).findViewById(R.id.imageButtonUserGalleryItemFollow)) == R.drawable.favok);
		assertTrue(SiteFixture.get(bob, "/api/browse/user/bobby/favorite_users/0/10").contains("\"username\":\"anna\""));

		// A tap on the name opens that user's profile.
		row(list, 1).findViewById(R.id.textViewUserGalleryItemUsername).performClick();
		assertEquals("joanna", shadowOf(activity).getNextStartedActivity().getStringExtra("username"));
	}

	@Test
	public void userSearchReloadsFromTheTopAndPagesOnAfterAOnePageQuery() {
		// "ann" matches only anna and joanna, one short page; the 17 walkers make a query that
		// needs a second page.
		SiteFixture.signup("joanna", "secret3");
		for (int i = 0; i < 17; i++)
			SiteFixture.signup("walker" + i, "secret1");

		MainActivity activity = startApp(bob);
		openSection(activity, "Search");
		openTab(activity, "Users");
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		search(toolbar, "ann");
		RecyclerView list = listed(activity, 2);
		row(list, 0);
		pullDown(list);
		waitUntil("the reload", () -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
		// Anna has no upload in this test, so her row has no count.
		assertEquals(Arrays.asList("anna", "joanna"), rowTexts(list, R.id.textViewUserGalleryItemUsername));

		// A new search leaves no row of the old one on screen while it runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		search(toolbar, "walker");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, list.getChildCount());
		// The default executor comes back before the held tasks run, so tasks they start are not
		// held too.
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();

		// The first page shows 15 of the 17 walkers, and paging on reaches all 17.
		listed(activity, 15);
		pageOn(list, 17);
	}

	@Test
	public void aFailedUserSearchLeavesTheListReadyForAnotherPull() {
		MainActivity activity = startApp(bob);
		openSection(activity, "Search");
		openTab(activity, "Users");
		// Taken before the failure, so the wait and the checks use this layout.
		SwipeRefreshLayout layout = (SwipeRefreshLayout) currentList(activity).getParent();
		// The site out of reach: a proxy that refuses.
		offline(() -> {
			search((Toolbar) activity.findViewById(R.id.toolbar), "ann");
			shadowOf(Looper.getMainLooper()).idle();
			waitUntil("the failed search", () -> !layout.isRefreshing());
		});
		// After the failure the layout must still accept a pull.
		assertTrue(layout.isEnabled());
		pullDown(currentList(activity));
		// Back online, the pull reruns the "ann" search; anna is the only match in this test.
		assertEquals(Arrays.asList("anna"), rowTexts(listed(activity, 1), R.id.textViewUserGalleryItemUsername));
	}

	@Test
	public void findsPanoramasByTheTappedTagAndByAnotherFromTheMenu() {
		// Three panoramas carry the sea tag, beach among two tags, and one carries city.
		SiteFixture.upload(ann, "harbour", "sea", 0, 0, 1);
		SiteFixture.upload(bob, "beach", "sea,sand", 0, 0, 1);
		SiteFixture.upload(ann, "cliff", "sea", 0, 0, 1);
		SiteFixture.upload(ann, "market", "city", 0, 0, 1);

		// What a tap on a tag of the detail screen starts.
		Intent tagTap = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("extra_query", "sea");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, tagTap).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewNearmeGallery);
		waitUntil("the sea panoramas", () -> list.getAdapter().getItemCount() == 3);
		// Newest first: the reverse of the upload order.
		assertEquals(Arrays.asList("cliff", "beach", "harbour"), rowTexts(list, R.id.textViewNameNearmeGallery));
		assertEquals("sea", activity.getSupportActionBar().getTitle().toString());

		search((Toolbar) activity.findViewById(R.id.app_bar10), "city");
		waitUntil("the city panoramas", () -> list.getAdapter().getItemCount() == 1);
		assertEquals(Arrays.asList("market"), rowTexts(list, R.id.textViewNameNearmeGallery));
		assertEquals("city", activity.getSupportActionBar().getTitle().toString());

		// A reload keeps the rows; after that one-page tag, a longer one pages on.
		for (int i = 0; i < 12; i++)
			SiteFixture.upload(bob, "trail " + i, "trail", 0, 0, 1);
		row(list, 0);
		pullDown(list);
		waitUntil("the reload", () -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
		// The twelve trail panoramas uploaded meanwhile do not show, since the reload repeats the
		// city search.
		assertEquals(Arrays.asList("market"), rowTexts(list, R.id.textViewNameNearmeGallery));
		search((Toolbar) activity.findViewById(R.id.app_bar10), "trail");
		// The tag search shows ten rows first, and paging on reaches all 12.
		waitUntil("the trail panoramas", () -> list.getAdapter().getItemCount() == 10);
		pageOn(list, 12);
	}
}
