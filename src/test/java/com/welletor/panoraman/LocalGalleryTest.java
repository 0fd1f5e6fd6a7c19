/*
 * Tests the gallery's tab of panoramas shot on the device, from the app's start onwards. Each test
 * writes panorama folders through LocalFiles, then openGallery goes from the splash screen to
 * MainActivity, taps the drawer's Gallery row and waits for the expected row count, which fills
 * the main and list fields that the row helpers use. Rows are checked for order, tapped, deleted,
 * shared and uploaded against SiteFixture. Storage is granted before every test, and the login
 * fields are reset after it.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: the gallery's first tab, the panoramas shot on this device. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {

	/**
	 * These are set only by openGallery, so row and title must not be called before it.
	 */
	private MainActivity main;
	private RecyclerView list;

	@Before
	public void storage() {
		LocalFiles.grantStorage();
	}

	@After
	public void signOut() {
		// Only the two fields that the upload test sets are reset here.
		AppConstants.isLoggedIn = false;
		AppConstants.userName = "";
	}

	/** From the app's start: the splash screen, the main screen, the drawer's Gallery section. */
	private void openGallery(int rows) throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// 800 ms of looper time lets the splash screen start its next activity, and that intent is
		// captured rather than launched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// visible() attaches the window, so views get laid out and touches reach them.
		main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerRecyclerView);
		// The drawer row at adapter position 2 is the Gallery section. tapRow sends the touch
		// through the drawer list, which is where the drawer reacts.
		ListScreens.tapRow(drawer.findViewHolderForAdapterPosition(2).itemView);
		ListScreens.waitUntil("the gallery", () -> main.findViewById(R.id.recyclerViewLocalGallery) != null);
		list = (RecyclerView) main.findViewById(R.id.recyclerViewLocalGallery);
		// The child check is skipped when no rows are expected, because an empty list never gets
		// children. Otherwise it waits for laid-out children so findViewHolderForAdapterPosition
		// can return them.
		ListScreens.waitUntil(rows + " rows", () -> list.getAdapter().getItemCount() == rows && (rows == 0 || list.getChildCount() > 0));
	}

	/**
	 * The DOWN event is sent, a full second of looper time passes so the pending long-press
	 * callback fires, and then the UP event is sent at the same spot.
	 */
	private static void longPress(View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Unlike ListScreens.row, this does not measure first. It relies on the visible window's
	 * layout running during idle.
	 */
	private View row(int position) {
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.textViewNameLocalGalleryItem)).getText().toString();
	}

	private void confirm() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listsShotPanoramasNewestFirst() throws Exception {
		// The creation times make Harbour newer than Old town. The bare folder has no data.txt, so
		// its last-modified time is set to place it last.
		LocalFiles.panorama("20230301_old", "Old town", 1677600000000L, 2);
		LocalFiles.panorama("20240101_harbour", "Harbour", 1704100000000L, 3);
		File unnamed = LocalFiles.panorama("19990101_bare", null, 0, 1);
		unnamed.setLastModified(915148800000L);

		openGallery(3);

		assertEquals("Harbour", title(0));
		assertEquals("Old town", title(1));
		// a folder without data.txt is listed too, by its folder's date and without a title
		assertEquals("", title(2));
		String date = ((TextView) row(0).findViewById(R.id.textViewDateLocalGalleryItem)).getText().toString();
		// Only the year suffix of the row's date text is checked.
		assertTrue(date, date.endsWith("-2024"));

		// a tap opens the panorama in the detail screen's local mode
		row(0).findViewById(R.id.partialImageViewPanoLocalGalleryItem).performClick();
		// The detail screen is not started; its intent is captured so the extras can be checked.
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertTrue(detail.getBooleanExtra("is_local", false));
		assertEquals("Harbour", ((LocalPanorama) detail.getSerializableExtra("panorama_item")).getTitle());
	}

	@Test
	public void refusedStorageLeavesTheListReadyForAPull() throws Exception {
		LocalFiles.panorama("20240101_harbour", "Harbour", 1704100000000L, 1);
		// This overrides the grant made in @Before, for this test only.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openGallery(0);
		// The app asks for storage asynchronously, so the test waits for the request to appear.
		ListScreens.waitUntil("the storage request", () -> shadowOf(main).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Two results are given, matching the two permissions in requestedPermissions, in the same
		// order.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		// The list's parent is the SwipeRefreshLayout. After a refusal it must not be spinning and
		// must stay enabled, so the user can pull to retry.
		SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
		assertFalse(layout.isRefreshing());
		assertTrue(layout.isEnabled());
	}

	@Test
	public void deletesOneThenTheSelectedRows() throws Exception {
		File a = LocalFiles.panorama("a", "First", 1000L, 1);
		File b = LocalFiles.panorama("b", "Second", 2000L, 1);
		File c = LocalFiles.panorama("c", "Third", 3000L, 1);
		// Newest first means the rows are c (3000), b (2000) and a (1000), so row 1 below is b.
		openGallery(3);

		// the row's delete button, confirmed
		View delete = row(1).findViewById(R.id.imageButtonDeleteLocalGalleryItem);
		// The row's buttons act on touch, so tap is used here and performClick would not trigger
		// them.
		ListScreens.tap(delete);
		confirm();
		// The deletion runs asynchronously, so the test waits until the folder is gone.
		ListScreens.waitUntil("the deletion", () -> !b.exists());
		assertTrue(a.exists() && c.exists());
		assertEquals(2, list.getAdapter().getItemCount());

		// long-press selects a row, a tap adds the other, the action mode's delete removes both
		longPress(row(0).findViewById(R.id.partialImageViewPanoLocalGalleryItem));
		row(1).findViewById(R.id.partialImageViewPanoLocalGalleryItem).performClick();
		// The action mode's bar lives in the window's decor view, so its items are found by
		// walking that tree and the delete item is clicked by id.
		for (ActionMenuItemView item : actionItems(main.getWindow().getDecorView()))
			if (item.getItemData().getItemId() == R.id.content_delete)
				item.performClick();
		confirm();
		ListScreens.waitUntil("the deletions", () -> !a.exists() && !c.exists());
		assertEquals(0, list.getAdapter().getItemCount());
		// The path rebuilt from the parent and the name is a's folder itself, checked a second
		// time.
		assertFalse(new File(a.getParentFile(), "a").exists());
	}

	/** Opens the row's share menu and picks the item with that title. */
	private List<String> pickFromShareMenu(int position, String title) {
		View share = row(position).findViewById(R.id.imageButtonShareLocalGalleryItem);
		ListScreens.tap(share);
		shadowOf(Looper.getMainLooper()).idle();
		// The share menu is the latest dialog, and its entries are read before one is picked.
		android.app.Dialog menu = ShadowDialog.getLatestDialog();
		android.widget.ListView items = ((android.app.AlertDialog) menu).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(items.getAdapter().getItem(i).toString());
		// The titles returned are the menu as it stood before the pick.
		shadowOf(items).performItemClick(titles.indexOf(title));
		return titles;
	}

	@Test
	public void uploadSignedInReachesTheSiteAndKeepsTheLink() throws Exception {
		SiteFixture.reset();
		SiteFixture.Account ann = SiteFixture.signup("annie", "secret1");
		// The session is kept and the login fields are set before the app starts, so the upload
		// runs as annie.
		DetailTestSupport.keepSession(ann);
		AppConstants.isLoggedIn = true;
		AppConstants.userName = "annie";
		File dir = LocalFiles.panorama("20240101_harbour", "Harbour", 1704100000000L, 3);
		openGallery(1);

		List<String> before = pickFromShareMenu(0, "Upload");
		// Completion is detected by url.txt appearing in the panorama's folder.
		ListScreens.waitUntil("the upload", () -> new File(dir, "url.txt").exists());
		JSONObject pano = new JSONObject(SiteFixture.state()).getJSONArray("panoramas").getJSONObject(0);
		assertEquals("Harbour", pano.getString("name"));
		assertEquals("annie", pano.getString("owner_username"));
		assertEquals(3, pano.getInt("images"));
		assertEquals("sea", pano.getJSONArray("tags").getString(0));
		assertEquals(41.5, pano.getDouble("latitude"), 0);
		// The expected link is built from the site's publicid, and it must be what landed on the
		// clipboard.
		String link = "http://links.example/" + pano.getString("publicid");
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// once uploaded, the row's menu offers the link
		List<String> after = pickFromShareMenu(0, "Copy URL");
		assertFalse(before.contains("Copy URL"));
		// After the upload the menu has two more entries, one of them Copy URL.
		assertEquals(before.size() + 2, after.size());

		// signed out, Upload asks to sign in first
		AppConstants.isLoggedIn = false;
		pickFromShareMenu(0, "Upload");
		assertEquals(AccountActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private static List<ActionMenuItemView> actionItems(View view) {
		// Collects the action menu items depth-first in child order; a match is added without
		// searching inside it.
		List<ActionMenuItemView> found = new ArrayList<>();
		if (view instanceof ActionMenuItemView)
			found.add((ActionMenuItemView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(actionItems(((ViewGroup) view).getChildAt(i)));
		return found;
	}
}
