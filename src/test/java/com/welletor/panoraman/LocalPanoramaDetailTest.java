/*
 * Tests the detail screen opened in local mode on a panorama written by LocalFiles, with
 * SiteFixture standing in for the site. setUp resets the site, signs out, places the Pictures
 * folder in external storage and starts ImageDetailActivity with the extras the gallery uses. Menu
 * actions are fired straight through onContextItemSelected, and their results are read from
 * started intents, dialogs, toasts, the clipboard, files on disk and the site's state.
 * sharedIntent waits for the chooser and unwraps the intent it carries.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.DetailTestSupport.signIn;
import static com.welletor.panoraman.DetailTestSupport.sitePanorama;
import static com.welletor.panoraman.ListScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 10, local mode: a panorama shot on the device, shared as a link or as a flat image. */
@RunWith(RobolectricTestRunner.class)
public class LocalPanoramaDetailTest {
	private LocalPanorama beach;
	private ImageDetailActivity detail;

	@Before
	public void setUp() throws Exception {
		SiteFixture.reset();
		signIn(null);
		// As on a device, the Pictures folder lies in external storage (the FileProvider shares from there).
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// The data carries no images line, because panorama() prepends one; the 2 frames are
		// 200x100.
		beach = LocalFiles.panorama("beach", "name\tBeach\ntags\tsand,sun\ndescription\tMorning tide\nlatitude\t43.3\nlongitude\t-1.9\n", 2, 200, 100);
		// As the local gallery opens it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		// These are the extras the local gallery sets when it opens a panorama.
		intent.putExtra("is_local", true);
		intent.putExtra("is_linked", false);
		intent.putExtra("show_user_picture", false);
		intent.putExtra("panorama_item", beach);
		detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
	}

	/** The intent that a share chooser was started with. */
	private Intent sharedIntent() throws Exception {
		// A one-element array lets the lambda store the intent it found, and
		// getNextStartedActivity consumes each intent it returns.
		final Intent[] chooser = new Intent[1];
		waitUntil("the share chooser", () -> (chooser[0] = shadowOf(detail).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT.
		return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareLinkUploadsFirstThenReusesTheLink() throws Exception {
		// The menu action is invoked directly with a RoboMenuItem, without showing the context
		// menu.
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share));
		// Signed out, the app offers an anonymous upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the dialog starts the upload, and idling runs what it posted before the test
		// waits for the chooser.
		shadowOf(Looper.getMainLooper()).idle();
		String link = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("http://short.panohost.example/"));

		// The publicid is the link's last path segment.
		JSONObject uploaded = sitePanorama(link.substring(link.lastIndexOf('/') + 1));
		assertEquals("Beach", uploaded.getString("name"));
		assertEquals("Morning tide", uploaded.getString("description"));
		assertEquals("[\"sand\",\"sun\"]", uploaded.getJSONArray("tags").toString());
		assertEquals(43.3, uploaded.getDouble("latitude"), 1e-9);
		assertEquals(2, uploaded.getInt("images"));
		// Because the upload was anonymous, the site records an empty owner.
		assertEquals("", uploaded.getString("owner_username"));

		// The link is kept with the panorama: copying it uploads nothing more.
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_copy_url));
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Exactly one panorama on the site shows that copying reused the kept link instead of
		// uploading again.
		assertEquals(1, new JSONObject(SiteFixture.state()).getJSONArray("panoramas").length());
	}

	@Test
	public void signedInShareUploadsToTheAccount() throws Exception {
		// Signing in happens after the screen was built, so this also checks that the share reads
		// the login state when it runs.
		signIn(SiteFixture.signup("annie", "secret1"));
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share));
		String link = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("annie", sitePanorama(link.substring(link.lastIndexOf('/') + 1)).getString("owner_username"));
	}

	@Test
	public void flatImageIsExportedAtTheAskedSizeAndShared() throws Exception {
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		// The export is started for a result, and that result is fed back at the end of this test.
		Intent exportIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(ExportActivity.class.getName(), exportIntent.getComponent().getClassName());
		final ExportActivity export = Robolectric.buildActivity(ExportActivity.class, exportIntent).setup().get();
		((Spinner) export.findViewById(R.id.spinnerExportPhotoSize)).setSelection(0);
		export.findViewById(R.id.buttonExportPhoto).performClick();
		waitUntil("the export", export::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());

		File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Panoramas/beach_2048.jpg");
		BitmapFactory.Options size = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the JPEG's size is read and no bitmap is decoded.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), size);
		assertEquals(2048, size.outWidth);
		assertEquals(512, size.outHeight);

		// The result is returned with no data, so the detail screen must already know which file
		// to share.
		shadowOf(detail).receiveResult(exportIntent, Activity.RESULT_OK, null);
		Intent shared = sharedIntent();
		assertEquals("image/jpeg", shared.getType());
		Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI ends under Pictures/Panoramas, which matches the public directory set in
		// setUp.
		assertTrue(stream.toString(), stream.toString().endsWith("/Pictures/Panoramas/beach_2048.jpg"));
	}

	@Test
	public void theGalleryCopyOfARegeneratedPreviewCountsAsTheFlatExport() throws Exception {
		// With "copy to gallery" on, opening a panorama whose preview is regenerated copies it to Panoramas/.
		detail.getSharedPreferences("DMDPref", Context.MODE_PRIVATE).edit().putBoolean("CopyToGallery", true).commit();
		// viewerRestartPending is a static field, so its value outlives this activity instance.
		ImageDetailActivity.viewerRestartPending = true;
		// A copy of the first screen's intent gives the new screen the same panorama and extras.
		Intent intent = new Intent(detail.getIntent());
		detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		// The gallery copy has finished when its toast text appears.
		waitUntil("the gallery copy", () -> detail.getString(R.string.equi_exported_msg).equals(ShadowToast.getTextOfLatestToast()));

		// A photo export then finds that copy and starts no second export.
		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_export));
		ExportPhotoVideoActivity exportScreen = Robolectric.buildActivity(ExportPhotoVideoActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		exportScreen.findViewById(R.id.buttonExportPhotoMode).performClick();
		exportScreen.findViewById(R.id.buttonExport).performClick();
		// No activity is started, and a toast says the export already exists.
		assertNull(shadowOf(exportScreen).getNextStartedActivity());
		assertEquals(detail.getString(R.string.export_exists_msg), ShadowToast.getTextOfLatestToast());
	}
}
