package com.welletor.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the older panorama engine's viewer (com.welletor.viewer, a native renderer that
 * can't be had). It shows the panorama image in an ImageView and saves it into a panorama folder
 * as the app's gallery reads it: data.txt ("images", "fovx", "type" lines), the image as the only
 * frame 0000+0.jpeg, and preview.jpg. A 2:1 image is a sphere, any other a cylinder of 60 degrees
 * per image height.
 */
public class ViewerController {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ViewerListener listener;
	private Bitmap image;

	public View createView(Activity activity, final ViewerListener listener, String panoPath, String assetsDir,
			String workDir, boolean interactive) {
		this.listener = listener;
		image = BitmapFactory.decodeFile(panoPath);
		ImageView view = new ImageView(activity);
		view.setImageBitmap(image);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadFinished(image != null);
			}
		});
		return view;
	}

	public void saveImage(String dir) {
		boolean done = false;
		if (image != null) {
			new File(dir).mkdirs();
			float aspect = (float) image.getWidth() / image.getHeight();
			boolean sphere = Math.abs(aspect - 2) < 0.02;
			try {
				FileWriter writer = new FileWriter(new File(dir, "data.txt"));
				writer.write("images\t1\nfovx\t" + (sphere ? 360 : Math.min(360, Math.round(aspect * 60))) + "\ntype\t"
						+ (sphere ? "sph" : "cyl") + "\n");
				writer.close();
				done = writeJpeg(new File(dir, "0000+0.jpeg")) && writeJpeg(new File(dir, "preview.jpg"));
			} catch (IOException e) {
			}
		}
		final boolean saved = done;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSaveFinished(saved);
			}
		});
	}

	private boolean writeJpeg(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			return image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	public void close() {
		image = null;
	}
}
