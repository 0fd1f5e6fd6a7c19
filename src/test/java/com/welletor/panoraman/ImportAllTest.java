/*
 * Tests Settings' import all. JPEGs placed in external storage's Panoramas folder become panorama
 * folders under ".DMD_Pano", each holding one frame, a data file and a preview. Answering No
 * records the images then in the folder so they are not offered again. The helpers write test
 * JPEGs and drive the prompt screen until it finishes.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.welletor.panoraman.ui.ImportAllActivity;
import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings' import all: the Panoramas folder's images become panoramas of the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ImportAllTest {

	/**
	 * Writes a JPEG of the given width, 300 high, made by SiteFixture.jpeg.
	 */
	private static void image(File dir, String name, int width) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(SiteFixture.jpeg(width, 300, 0x3366cc));
		out.close();
	}

	private static ImportAllActivity prompt(Intent intent, int button) throws Exception {
		ImportAllActivity prompt = Robolectric.buildActivity(ImportAllActivity.class, intent).setup().get();
		prompt.findViewById(button).performClick();
		// The import completes asynchronously, so the test polls up to 200 times, 10 ms apart,
		// idling the main looper so its results reach the screen.
		for (int i = 0; i < 200 && !prompt.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(prompt.isFinishing());
		return prompt;
	}

	@Test
	public void yesImportsTheImagesNoMarksThemDone() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File panoramas = new File(Environment.getExternalStorageDirectory(), "Panoramas");
		panoramas.mkdirs();
		image(panoramas, "Harbour.jpg", 600);
		image(panoramas, "Old town.jpg", 800);
		MainActivity main = SettingsTest.openSettings().get();
		main.findViewById(R.id.buttonImportAllSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImportAllActivity.class.getName(), intent.getComponent().getClassName());

		prompt(intent, R.id.buttonImportAllYes);
		// Each panorama folder is named after its image without the extension.
		File harbour = new File(Environment.getExternalStorageDirectory(), ".DMD_Pano/Harbour");
		String[] files = harbour.list();
		Arrays.sort(files);
		// The sorted listing must hold exactly these three files and nothing else.
		assertArrayEquals(new String[] { "0000+0.jpeg", "data.txt", "preview.jpg" }, files);
		LocalPanorama imported = new LocalPanorama("Harbour", harbour.getPath());
		assertTrue(new File(imported.getImagePath()).length() > 0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".DMD_Pano/Old town/0000+0.jpeg").exists());

		// a new image declined with No is not offered again; Yes then has nothing to import
		image(panoramas, "Tower.jpg", 600);
		prompt(intent, R.id.buttonImportAllNo);
		prompt(intent, R.id.buttonImportAllYes);
		// After No then Yes, ".DMD_Pano" still holds only the two folders made by the first
		// import.
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), ".DMD_Pano").list().length);
	}
}
