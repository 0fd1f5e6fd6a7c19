/*
 * One end-to-end Robolectric test of the gallery's camera-roll tab, run with native graphics. It
 * writes two JPEGs into the device's picture folders, one tagged with panorama details in its EXIF
 * user comment, then starts the app from the splash screen and opens the tab through the drawer.
 * It checks the listing order and names, and that a tap first runs GenerateLinkedActivity and then
 * opens ImageDetailActivity in linked mode. It also checks that the projection toggle writes
 * data.txt, that each picture gets its own shape, and that a picture deleted after listing ends
 * the generation cancelled.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welletor.exif.NativeExif;
import com.welletor.panoraman.error.Base64Decoder;
import com.welletor.panoramaf.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Issue 8: the gallery's second tab, panoramas among the device's pictures (linked panoramas). */
@RunWith(RobolectricTestRunner.class)
public class DeviceGalleryTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsDevicePicturesAndOpensOneInLinkedMode() throws Exception {
		LocalFiles.grantStorage();
		File plain = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/wide.jpg");
		// A 1500x500 picture with no metadata, so its row shows the file name.
		LocalFiles.jpeg(plain, 1500, 500);
		File tagged = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Panoramas/square.jpg");
		LocalFiles.jpeg(tagged, 1024, 512);
		// The user comment holds JSON whose data_base64 field is the Base64 of another JSON
		// carrying dmd_details; the list shows that name instead of the file name.
		JSONObject comment = new JSONObject().put("dmd_details",
				new JSONObject().put("name", "Square").put("creationTime", 1700000000000L));
		// The native EXIF calls run in the order open, write, save, release, all on the same path.
		NativeExif.allocInit(tagged.getPath());
		NativeExif.writeUserComment(new JSONObject()
				.put("data_base64", Base64Decoder.encode(comment.toString().getBytes())).toString());
		NativeExif.saveJPEG(tagged.getPath());
		NativeExif.dealloc();

		// the app's start, the drawer's Gallery, its "Camera roll" tab
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Advances the main looper by 800 ms so the splash screen starts its next activity, whose
		// intent then builds MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().visible().get();
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerRecyclerView);
		// Adapter position 2 is the drawer's Gallery row. It is tapped as a down and an up touch,
		// 10 pixels inside its corner and 50 ms apart.
		View galleryRow = drawer.findViewHolderForAdapterPosition(2).itemView;
		float x = galleryRow.getLeft() + 10, y = galleryRow.getTop() + 10;
		long now = SystemClock.uptimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ListScreens.waitUntil("the gallery's tabs", () -> ListScreens.withText(main.getWindow().getDecorView(), "Camera roll") != null);
		ListScreens.withText(main.getWindow().getDecorView(), "Camera roll").performClick();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerViewDeviceGallery);
		// Waits for both pictures and for at least one laid-out row, since view holders exist only
		// for rows that are on screen.
		ListScreens.waitUntil("the device's pictures", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);

		// newest first: the plain picture has no date of its own, the tagged one is from 2023
		View first = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("wide.jpg", ((TextView) first.findViewById(R.id.textViewNameDeviceGalleryItem)).getText().toString());
		// Scrolling and then idling the looper lays out the second row so that its holder can be
		// found.
		list.scrollToPosition(1);
		shadowOf(Looper.getMainLooper()).idle();
		View second = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Square", ((TextView) second.findViewById(R.id.textViewNameDeviceGalleryItem)).getText().toString());

		// a tap builds the linked data first, then opens the detail screen in linked mode
		second.performClick();
		ShadowActivity.IntentForResult generate = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GenerateLinkedActivity.class.getName(), generate.intent.getComponent().getClassName());
		GenerateLinkedActivity generator = Robolectric.buildActivity(GenerateLinkedActivity.class, generate.intent).setup().get();
		ListScreens.waitUntil("the linked data", generator::isFinishing);
		// The generator's own result code is handed back, after which the main screen starts the
		// detail screen.
		shadowOf(main).receiveResult(generate.intent, shadowOf(generator).getResultCode(), null);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertTrue(detail.getBooleanExtra("is_linked", false));
		LinkedPanoramaItem item = (LinkedPanoramaItem) detail.getSerializableExtra("panorama_item");
		assertEquals(tagged.getPath(), item.getFilePath());

		ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
		assertEquals("Square", viewer.getSupportActionBar().getTitle().toString());
		// a tap on the viewer gives the full-screen view with the field-of-view control
		ViewGroup container = (ViewGroup) viewer.findViewById(R.id.frameLayoutDetail);
		// The viewer is tapped through the first child of each RelativeLayout inside the detail
		// frame.
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof RelativeLayout)
				((RelativeLayout) container.getChildAt(i)).getChildAt(0).performClick();
		Button fov = (Button) viewer.findViewById(R.id.btn_fov);
		assertEquals(View.VISIBLE, fov.getVisibility());
		// The tagged picture starts at Sph. One tap switches it to Cyl and writes type cyl into
		// data.txt in the linked directory.
		assertEquals("Sph", fov.getText().toString());
		fov.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cyl", fov.getText().toString());
		String data = new String(Files.readAllBytes(new File(item.getLinkedDirectory(), "data.txt").toPath()));
		assertTrue(data, data.contains("type\tcyl"));

		// the next picture gets its own shape, not the first one's: 3:1 is a cylinder of 180 degrees
		list.scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
		GenerateLinkedActivity cylinder = Robolectric.buildActivity(GenerateLinkedActivity.class, again).setup().get();
		ListScreens.waitUntil("the second picture's linked data", cylinder::isFinishing);
		// extra_data_path in the generator's intent names the linked directory that the generator
		// fills.
		File linked = new File(again.getStringExtra("extra_data_path"));
		data = new String(Files.readAllBytes(new File(linked, "data.txt").toPath()));
		assertTrue(data, data.contains("fovx\t180\ntype\tcyl"));
		// The generator also leaves the image file 0000+0.jpeg in that directory.
		assertTrue(new File(linked, "0000+0.jpeg").exists());

		// a picture deleted after the list showed it cannot load: the generation ends cancelled,
		// and no detail screen opens
		File gone = new File(plain.getParentFile(), "gone.jpg");
		LocalFiles.jpeg(gone, 1500, 500);
		// Switching to the Local tab and back lists the pictures again, so the new file appears.
		ListScreens.withText(main.getWindow().getDecorView(), "Local").performClick();
		ListScreens.withText(main.getWindow().getDecorView(), "Camera roll").performClick();
		ListScreens.waitUntil("the third picture", () -> list.getAdapter().getItemCount() == 3);
		// The row is found by its text, because the test does not assert where the new file is
		// listed.
		int goneRow = ListScreens.rowTexts(list, R.id.textViewNameDeviceGalleryItem).indexOf("gone.jpg");
		assertTrue(gone.delete());
		ListScreens.row(list, goneRow).performClick();
		Intent failing = shadowOf(main).getNextStartedActivityForResult().intent;
		GenerateLinkedActivity failed = Robolectric.buildActivity(GenerateLinkedActivity.class, failing).setup().get();
		ListScreens.waitUntil("the failed load", failed::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		shadowOf(main).receiveResult(failing, shadowOf(failed).getResultCode(), null);
		// Drains everything the main screen started: any further start may only be another
		// generation, which shows that no detail screen opened.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;)
			assertEquals(GenerateLinkedActivity.class.getName(), next.getComponent().getClassName());
	}
}
