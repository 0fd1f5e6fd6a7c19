/*
 * Drives a photo export from the export screen to the file: a three-frame panorama folder is made
 * on storage with permissions granted, photo mode starts ExportActivity, and that screen writes a
 * flat JPEG of the chosen width into Pictures/Panoramas. The JPEG's path is also recorded in the
 * folder's link.txt, and the test checks that a second export is then refused.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Spinner;

import com.welletor.panoramaf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 15: the export screen's photo mode hands over to ExportActivity, which writes the flat JPEG. */
@RunWith(RobolectricTestRunner.class)
public class FlatExportTest {

	@Test
	public void photoExportWritesJpegOfChosenWidth() throws Exception {
		LocalFiles.grantStorage();
		// Creates the panorama folder with three frames of 400x300 each.
		File dir = LocalFiles.panorama("20240101_harbour", "Harbour", 1700000000000L, 3);

		Intent open = new Intent(RuntimeEnvironment.getApplication(), ExportPhotoVideoActivity.class)
				.putExtra("pano_path", dir.getPath());
		ExportPhotoVideoActivity exportScreen = Robolectric.buildActivity(ExportPhotoVideoActivity.class, open).setup().get();
		exportScreen.findViewById(R.id.buttonExportPhotoMode).performClick();
		exportScreen.findViewById(R.id.buttonExport).performClick();
		Intent photo = shadowOf(exportScreen).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), photo.getComponent().getClassName());

		ExportActivity export = Robolectric.buildActivity(ExportActivity.class, photo).setup().get();
		((Spinner) export.findViewById(R.id.spinnerExportPhotoSize)).setSelection(1);
		export.findViewById(R.id.buttonExportPhoto).performClick();
		ListScreens.waitUntil("the export", export::isFinishing);

		File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Panoramas/20240101_harbour_4096.jpg");
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the JPEG's dimensions, without decoding its pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), size);
		// three 400x300 frames side by side, scaled to 4096 wide
		assertEquals(4096, size.outWidth);
		// Three 400x300 frames make 1200x300; scaled to 4096 wide, the height is 300 * 4096 / 1200
		// = 1024.
		assertEquals(1024, size.outHeight);
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());

		// link.txt holds a Java-serialized Map from the folder path, with a trailing slash, to the
		// exported JPEG's path.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "link.txt")));
		Map<?, ?> links = (Map<?, ?>) in.readObject();
		in.close();
		assertEquals(jpeg.getPath(), links.get(dir.getPath() + "/"));

		// a second photo export is refused while that one exists
		exportScreen.findViewById(R.id.buttonExport).performClick();
		// The export screen starts no activity the second time.
		assertTrue(shadowOf(exportScreen).getNextStartedActivity() == null);
	}
}
