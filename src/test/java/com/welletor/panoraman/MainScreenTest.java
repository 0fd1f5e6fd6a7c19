/*
 * Tests the app's start and the drawer's sections. It covers the splash screen handing off to
 * MainActivity with the public feed's tabs and rows, a deep link opening the web viewer, and back
 * navigation from another section returning to Feed before the app finishes. Every test starts
 * from an empty SiteFixture and signed-out flags. The static helpers open the drawer through the
 * toolbar, fetch drawer rows and the content fragment, and find the pager page on screen.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (splash screen to the main screen) and the drawer's sections (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		SiteFixture.reset();
		// These are static fields, so they are reset here, before each test, or a previous test's
		// login could change what the screens show.
		AppConstants.isLoggedIn = false;
		AppConstants.accountChecked = false;
	}

	@Test
	public void launcherOpensMainScreenWithPublicFeed() {
		SiteFixture.Account alice = SiteFixture.signup("alice", "secret1");
		// One uploaded panorama gives the public feed a row to wait for.
		SiteFixture.upload(alice, "Harbour at dawn", "sea", 48.1, 2.2, 2);

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ScreenRun.runFor(750);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("Feed", main.getSupportActionBar().getTitle());
		assertEquals("Public feed | My feed | Trending", ScreenRun.texts(main.findViewById(R.id.tabs)));
		// The feed loads asynchronously, so the test waits until the visible page shows the
		// upload's name.
		ListScreens.waitUntil("the public feed's rows", () -> ScreenRun.texts(visibleList(main)).contains("Harbour at dawn"));
	}

	@Test
	public void uidQueryOpensViewer() {
		// The query value p123 is expected to arrive at WebViewActivity as the "tag_uid" extra.
		Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("https://short.panohost.example/?p123"));
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, start).setup().get();
		ScreenRun.runFor(750);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("p123", next.getStringExtra("tag_uid"));
	}

	@Test
	public void backFromAnotherSectionReturnsToFeed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openDrawer(main);
		// Drawer row 4 is the Search section.
		ListScreens.tapRow(drawerRow(main, 4));
		ScreenRun.runFor(500);
		assertEquals("Search", main.getSupportActionBar().getTitle());
		assertTrue(content(main) instanceof PanoramaTabsFragment);

		// The first back press leaves Search for Feed without finishing. Only the second, made
		// from Feed, finishes the activity.
		main.onBackPressed();
		ScreenRun.runFor(100);
		assertEquals("Feed", main.getSupportActionBar().getTitle());
		assertTrue(content(main) instanceof FeedFragment);
		assertTrue(!main.isFinishing());

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** Opens the drawer with the toolbar's navigation button, as a user does. */
	static void openDrawer(MainActivity main) {
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		// Every ImageButton child of the toolbar is clicked; the navigation button is one of them.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof android.widget.ImageButton)
				toolbar.getChildAt(i).performClick();
		ScreenRun.runFor(1000);
	}

	static View drawerRow(MainActivity main, int position) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.drawerRecyclerView);
		// findViewByPosition returns only a row that is laid out, so the drawer must be open and
		// laid out first.
		return list.getLayoutManager().findViewByPosition(position);
	}

	static android.support.v4.app.Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The list on the pager's current page. */
	static View visibleList(MainActivity main) {
		ViewPager pager = (ViewPager) content(main).getView().findViewById(R.id.pager);
		View page = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// The page on screen is the child whose left edge equals the pager's scroll offset.
			// With a width of 1080 and item 1 current, scrollX is 1080 and the page at left 1080
			// matches. If nothing matches, the method returns null.
			if (child.getLeft() == pager.getScrollX())
				page = child;
		}
		return page;
	}
}
