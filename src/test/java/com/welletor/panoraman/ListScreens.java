/*
 * Drives the app's screens in Robolectric tests the way a user would, then hands the test the
 * views to check. waitUntil is the heartbeat: it runs the paused main looper while real time
 * passes, so network work on other threads can finish while the UI work it posts still runs. The
 * finders (withText, currentList, row) locate views, layout forces a synchronous measure and
 * layout, and the touch helpers build MotionEvents, dispatch them and idle the looper so handlers
 * have run before the caller asserts. Callers start the app first, then open a section or tab,
 * then wait for rows. The login fields in AppConstants and the https proxy system properties are
 * global state shared with every later test.
 */
package com.welletor.panoraman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welletor.site.SiteFixture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the list screens' tests do as a user: wait for the site, read rows, tap, pull. */
final class ListScreens {

	private ListScreens() {
	}

	/** Keeps the main thread running (and its clock going) until done holds; fails after 20 s. */
	static void waitUntil(String what, BooleanSupplier done) {
		// The deadline is measured on the wall clock, not the looper's clock, because idleFor only
		// advances Robolectric's shadow clock and a stuck condition would otherwise never time
		// out.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Each turn runs the due tasks and moves the app's clock on by 100 ms, so delayed
			// callbacks fire. The short real sleep gives background threads time to deliver their
			// results. Over the 20 s limit this is roughly a thousand turns, or about 100 s of app
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed and looping on.
				throw new AssertionError(e);
			}
		}
		// The tasks posted by whatever made the condition true are run, so the caller sees a
		// settled UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r with the network off: requests go to a proxy at a closed port and fail to connect. */
	static void offline(Runnable r) {
		// Only the https properties are set, so plain http requests are not redirected. The
		// finally block clears them even when r throws, which keeps later tests online.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		try {
			r.run();
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** The first view under root that shows exactly this text. */
	static View withText(View root, String text) {
		// The search is depth-first in child order and returns the first match, or null. openTab
		// and openSection use the result without a null check, so a title that is not on screen
		// fails there with a NullPointerException.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The list on the current tab of the main screen's section. */
	static RecyclerView currentList(MainActivity activity) {
		// The page fragment is found by the tag that the support library's FragmentPagerAdapter
		// gives each page: "android:switcher:" followed by the pager's id and the position. The
		// section fragment in content_frame must host those pages in its child fragment manager.
		ViewPager pager = (ViewPager) activity.findViewById(com.welletor.panoramaf.R.id.pager);
		android.support.v4.app.Fragment section = activity.getSupportFragmentManager()
				.findFragmentById(com.welletor.panoramaf.R.id.content_frame);
		android.support.v4.app.Fragment page = section.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
		return (RecyclerView) page.getView().findViewById(com.welletor.panoramaf.R.id.recyclerViewNearmeGallery);
	}

	/** Starts the app, signed in as account when it is not null (the app's own check of the kept session). */
	static MainActivity startApp(SiteFixture.Account account) {
		if (account != null)
			DetailTestSupport.keepSession(account);
		// setup() takes the activity through create, start and resume.
		MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		if (account != null)
			waitUntil("signing in", () -> AppConstants.isLoggedIn);
		return activity;
	}

	/** Taps the tab with this title in the section's tab strip. */
	static void openTab(MainActivity activity, String title) {
		withText(activity.findViewById(com.welletor.panoramaf.R.id.tabs), title).performClick();
		// One second of looper time lets the tab switch and its page start loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits until the current tab's list holds count rows. */
	static RecyclerView listed(MainActivity activity, int count) {
		// The list is looked up again on each check because the tab's page fragment and its
		// RecyclerView may be created only after the tap, so an earlier reference could be stale.
		waitUntil(count + " rows", () -> currentList(activity).getAdapter().getItemCount() == count);
		return currentList(activity);
	}

	/** The signed-in user is global state: later test classes start signed out. */
	static void signOut() {
		// These fields are static, so without this reset the next test class would start out
		// signed in.
		AppConstants.isLoggedIn = false;
		AppConstants.accountChecked = false;
		AppConstants.userName = "";
		AppConstants.publicId = "";
		AppConstants.ppeId = "";
	}

	/** The row at position, scrolled into view. */
	static View row(RecyclerView list, int position) {
		// The row is scrolled to and then laid out, because findViewHolderForAdapterPosition
		// returns null for a row that has not been laid out and the next line would throw.
		list.scrollToPosition(position);
		layout(list);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The text of the view textId in every row, top to bottom. */
	static List<String> rowTexts(RecyclerView list, int textId) {
		List<String> texts = new ArrayList<>();
		// Each row is scrolled into view in turn, so rows that start off screen are read too.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		return texts;
	}

	static void layout(View view) {
		View root = view.getRootView();
		// The root is measured at its current size with EXACTLY specs and laid out in place, so
		// layout happens now instead of waiting for a frame that Robolectric does not draw on its
		// own.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a section of the main screen from the drawer, as a finger on its row. */
	static void openSection(MainActivity activity, String title) {
		activity.openDrawer();
		RecyclerView drawer = (RecyclerView) activity.findViewById(com.welletor.panoramaf.R.id.drawerRecyclerView);
		layout(drawer);
		View row = withText(drawer, title);
		// withText finds the TextView inside a row, so the code climbs parents until it reaches
		// the drawer's direct child, which is the row's item view.
		while (row.getParent() != drawer)
			row = (View) row.getParent();
		tapRow(row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger's tap: the row buttons act on touch, not on click. */
	static void tap(View view) {
		tapAt(view, 1, 1);
	}

	/** A finger's tap on a row at its centre, sent through its list (the drawer acts on the list's touch). */
	static void tapRow(View row) {
		// The coordinates are in the list's space, namely the row's offset plus half its size. A
		// row at top 120 with height 48 is tapped at y = 120 + 24 = 144.
		tapAt((View) row.getParent(), row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
	}

	private static void tapAt(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// The looper is idled so that whatever the touch posts, such as a click or a fragment
		// change, has run on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource an image button shows. */
	static int icon(View button) {
		return shadowOf(((android.widget.ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	/** A finger drawn down the list from near its top: a reload. */
	static void pullDown(RecyclerView list) {
		// The list's parent receives the drag because it is the view that handles the pull. The
		// finger moves from 10 % to 90 % of its height, so for a height of 1000 it goes from 100
		// to 900.
		View layout = (View) list.getParent();
		drag(layout, layout.getHeight() * 0.1f, layout.getHeight() * 0.9f);
	}

	/** A finger drawn up the list from near its bottom: the next page, at the end of the list. */
	static void pullUp(RecyclerView list) {
		View layout = (View) list.getParent();
		drag(layout, layout.getHeight() * 0.9f, layout.getHeight() * 0.1f);
	}

	/** Pulls up at the end of the list and waits until it holds count rows. */
	static void pageOn(RecyclerView list, int count) {
		// The last row is scrolled into view first, so the list really is at its end when the
		// pull-up arrives.
		row(list, list.getAdapter().getItemCount() - 1);
		pullUp(list);
		waitUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
	}

	private static void drag(View view, float fromY, float toY) {
		float x = view.getWidth() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, fromY);
		// Ten MOVE events are sent in equal steps. From 100 to 900, step 3 lands at 100 + 800 × 3
		// / 10 = 340, and step 10 lands exactly on toY.
		for (int step = 1; step <= 10; step++)
			touch(view, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 10);
		touch(view, MotionEvent.ACTION_UP, x, toY);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both taken from uptimeMillis, and the meta state is 0.
		// Recycling the event after dispatch returns it to MotionEvent's pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
