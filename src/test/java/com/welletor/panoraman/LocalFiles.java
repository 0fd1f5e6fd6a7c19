/*
 * Puts fixture files on the emulated device for the gallery, export and detail tests. grantStorage
 * must run first: it grants the storage permissions and places the public folders under external
 * storage. panorama writes a folder under .DMD_Pano holding a tab-separated key/value data.txt,
 * JPEG frames and a preview, all drawn with java.awt and written by ImageIO, and then loads it
 * through LocalPanorama.
 */
package com.welletor.panoraman;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests of the gallery, the exports and the detail screen put on the device. */
final class LocalFiles {

	private LocalFiles() {
	}

	/** Storage as on a device: granted, and the public folders (Pictures, DCIM) inside it. */
	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The public directory is set to the external storage root, so Pictures and DCIM resolve
		// inside the same tree the app writes to.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	/**
	 * A shot panorama as the gallery reads it: .DMD_Pano/name/ with data.txt, frames 400x300 and a
	 * preview. A null title leaves data.txt out.
	 */
	static File panorama(String name, String title, long creationTime, int frames) throws IOException {
		// The data.txt body is built as "key\tvalue\n" lines, with frames of 400x300. The returned
		// File is built from the LocalPanorama's path, so tests can check the folder on disk.
		return new File(panorama(name, title == null ? null : "fovx\t360\ntype\tsph\nname\t" + title + "\ndescription\tA test\n"
				+ "tags\tsea,boats\nlatitude\t41.5\nlongitude\t2.25\ncreation_time\t" + creationTime + "\n", frames, 400, 300).getPath());
	}

	/**
	 * A panorama shot on the device, as the app loads it: .DMD_Pano/name/ with data.txt (the number
	 * of frames, then data; a null data leaves the file out), frames of width x height and a preview.
	 */
	static LocalPanorama panorama(String name, String data, int frames, int width, int height) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), ".DMD_Pano/" + name);
		dir.mkdirs();
		if (data != null) {
			Writer out = new FileWriter(new File(dir, "data.txt"));
			// "images\t<frames>" always comes first, so callers' data never carries it. For
			// example, frames 2 gives "images\t2\n" followed by the data.
			out.write("images\t" + frames + "\n" + data);
			out.close();
		}
		for (int i = 0; i < frames; i++)
			jpeg(new File(dir, String.format(Locale.US, "00%02d+0.jpeg", i)), width, height);
		// The preview is always 1000x400, whatever the frame size.
		jpeg(new File(dir, "preview.jpg"), 1000, 400);
		LocalPanorama panorama = new LocalPanorama(name, dir.getPath());
		// loadInfo is called here so the returned object has already read data.txt.
		panorama.loadInfo();
		return panorama;
	}

	static void jpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 120, 200));
		// Only the top half is painted and the rest stays black, which gives the JPEG some
		// content.
		g.fillRect(0, 0, width, height / 2);
		g.dispose();
		ImageIO.write(image, "jpg", file);
	}
}
