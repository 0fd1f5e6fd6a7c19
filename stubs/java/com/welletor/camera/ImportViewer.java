package com.welletor.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the panorama engine's import viewer (a native OpenGL renderer that can't be had).
 * It shows a JPEG panorama from the device in an ImageView and calls the listener back as the
 * renderer does (a tap asks for the full-screen view). The projection is a sphere ('s', 360
 * degrees) for a 2:1 image, otherwise a cylinder ('c') whose field of view is the image's width
 * over its height times 60 degrees, unless the viewer's data.txt in its folder says otherwise. The
 * viewer keeps its data.txt there ("images", "fovx", "type" lines), with source.txt naming the
 * picture it describes, so a folder used for several pictures gives each its own shape; exporting
 * writes these and the image as frame 0000+0.jpeg.
 */
public class ImportViewer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ImportViewerListener listener;
	private Bitmap image;
	private String dir;
	private String imagePath;
	private char type = 's';
	private float fov = 360;

	public View createView(Activity activity, final ImportViewerListener listener, String imagePath,
			String assetsDir, String dir, boolean interactive) {
		this.listener = listener;
		this.dir = dir;
		this.imagePath = imagePath;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / options.inSampleSize > 4096)
			options.inSampleSize *= 2;
		image = BitmapFactory.decodeFile(imagePath, options);
		if (image != null) {
			float aspect = (float) image.getWidth() / image.getHeight();
			type = Math.abs(aspect - 2) < 0.02 ? 's' : 'c';
			fov = type == 's' ? 360 : Math.min(360, Math.round(aspect * 60));
		}
		if (!readData())
			writeData(dir);

		RelativeLayout layout = new RelativeLayout(activity);
		ImageView view = new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageBitmap(image);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRequestLandscape();
			}
		});
		layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStarted();
				listener.onRenderStarted();
				listener.onViewerReady(image != null);
				listener.onLoadFinished(image != null);
			}
		});
		return layout;
	}

	/** Takes type and fovx from the data.txt in the viewer's folder, if it has one for this picture. */
	private boolean readData() {
		try {
			BufferedReader source = new BufferedReader(new FileReader(new File(dir, "source.txt")));
			try {
				if (!imagePath.equals(source.readLine()))
					return false;
			} finally {
				source.close();
			}
			BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "data.txt")));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split("\t");
					if (parts.length == 2 && parts[0].equals("fovx"))
						fov = Integer.parseInt(parts[1]);
					if (parts.length == 2 && parts[0].equals("type"))
						type = parts[1].charAt(0);
				}
			} finally {
				reader.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void writeData(String folder) {
		if (folder == null || !new File(folder).isDirectory())
			return;
		try {
			Writer writer = new FileWriter(new File(folder, "data.txt"));
			writer.write("images\t1\nfovx\t" + Math.round(fov) + "\ntype\t" + (type == 's' ? "sph" : "cyl") + "\n");
			writer.close();
			writer = new FileWriter(new File(folder, "source.txt"));
			writer.write(imagePath + "\n");
			writer.close();
		} catch (IOException e) {
		}
	}

	/** Writes data.txt and the image as the only frame into folder. */
	private void writeFrames(String folder) {
		new File(folder).mkdirs();
		writeData(folder);
		if (image != null)
			PanoramaViewer.writeJpeg(image, new File(folder, PanoramaViewer.frameName(0)).getPath(),
					image.getWidth(), image.getHeight());
	}

	public void exportFrames(String folder) {
		writeFrames(folder);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onExportFinished();
			}
		});
	}

	/** Exports like exportFrames, then asks its host to close it. */
	public void export(String folder) {
		writeFrames(folder);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSaveFinished(true);
				listener.onCloseRequested();
			}
		});
	}

	public void close() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onViewerClosed();
				listener.onClosed();
			}
		});
	}

	public char getType() {
		return type;
	}

	public char getMode() {
		return type;
	}

	public void setType(final char type) {
		this.type = type;
		writeData(dir);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onTypeChanged(type);
			}
		});
	}

	public float getFov() {
		return fov;
	}

	public void setFov(float fov) {
		this.fov = fov;
		writeData(dir);
	}

	public void waitGL() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void setCompactMode(boolean compact) {
	}

	public void setLandscapeMode(boolean landscape) {
	}

	public void setDisplayRotation(int rotation) {
	}

	public void setCardboardMode(boolean cardboard) {
	}

	public void setInteractive(boolean interactive) {
	}

	public void setLandscapeNatural(boolean landscapeNatural) {
	}
}
