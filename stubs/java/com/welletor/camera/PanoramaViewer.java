package com.welletor.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Stand-in for the panorama engine's viewer (a native OpenGL renderer that can't be had). It shows
 * the panorama's image in an ImageView and calls the listener back as the renderer does (a tap
 * asks for the full-screen view), so the screens run. A local panorama's image is its frames
 * (00NN+0.jpeg) side by side, or its preview.jpg when it has no frames. saveImage writes a real
 * JPEG scaled from that image.
 */
public class PanoramaViewer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PanoramaViewerListener listener;
	private File panoramaDir;

	public View createLocalView(Activity activity, PanoramaViewerListener listener, String assetsDir,
			String parentDir, String name, int rotation) {
		panoramaDir = new File(parentDir, name);
		return createView(activity, listener, loadImage(panoramaDir));
	}

	public View createOnlineView(Activity activity, PanoramaViewerListener listener, String assetsDir,
			String cacheDir, String publicId, int rotation, int flags) {
		return createView(activity, listener, null);
	}

	public View createView(Activity activity, PanoramaViewerListener listener, String assetsDir, String cacheDir,
			String tagUid, int flags, int rotation) {
		return createView(activity, listener, null);
	}

	private View createView(Activity activity, final PanoramaViewerListener listener, Bitmap image) {
		this.listener = listener;
		ImageView view = new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (image != null)
			view.setImageBitmap(image);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTap();
				listener.onRequestLandscape();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoaded();
				listener.onViewerReady();
			}
		});
		return view;
	}

	/** The frames of a local panorama side by side, or its preview when it has no frames. */
	static Bitmap loadImage(File dir) {
		int count = 0;
		while (new File(dir, frameName(count)).exists())
			count++;
		if (count == 0)
			return BitmapFactory.decodeFile(new File(dir, "preview.jpg").getPath());
		Bitmap[] frames = new Bitmap[count];
		int width = 0, height = 0;
		for (int i = 0; i < count; i++) {
			frames[i] = BitmapFactory.decodeFile(new File(dir, frameName(i)).getPath());
			if (frames[i] == null)
				return null;
			width += frames[i].getWidth();
			height = Math.max(height, frames[i].getHeight());
		}
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		int x = 0;
		for (Bitmap frame : frames) {
			canvas.drawBitmap(frame, x, 0, null);
			x += frame.getWidth();
		}
		return image;
	}

	static String frameName(int index) {
		return String.format(Locale.US, "00%02d+0.jpeg", index);
	}

	/**
	 * Scales source to width x height (height 0 keeps the source's proportions), cutting the middle
	 * out when the proportions differ, and writes it as a JPEG.
	 */
	static boolean writeJpeg(Bitmap source, String path, int width, int height) {
		if (source == null || width <= 0)
			return false;
		if (height <= 0)
			height = Math.max(1, Math.round((float) width * source.getHeight() / source.getWidth()));
		Rect crop = new Rect(0, 0, source.getWidth(), source.getHeight());
		if ((long) source.getWidth() * height > (long) source.getHeight() * width) {
			int w = (int) ((long) source.getHeight() * width / height);
			crop.left = (source.getWidth() - w) / 2;
			crop.right = crop.left + w;
		} else {
			int h = (int) ((long) source.getWidth() * height / width);
			crop.top = (source.getHeight() - h) / 2;
			crop.bottom = crop.top + h;
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(source, crop, new Rect(0, 0, width, height), null);
		try {
			OutputStream stream = new FileOutputStream(path);
			try {
				return out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the local panorama's image to path: the whole panorama size pixels wide when width is
	 * 0 (the flat export), otherwise a width x size view of it (the preview).
	 */
	public void saveImage(String path, int size, int width, int rotation) {
		if (panoramaDir != null) {
			if (width > 0)
				writeJpeg(loadImage(panoramaDir), path, width, size);
			else
				writeJpeg(loadImage(panoramaDir), path, size, 0);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onImageSaved();
			}
		});
	}

	public void close() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onViewerClosed();
				listener.onClose();
			}
		});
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

	public void setOrientation(int rotation) {
	}

	public void setCardboardMode(boolean cardboard) {
	}

	public void setInteractive(boolean interactive) {
	}

	public void setLandscapeNatural(boolean landscapeNatural) {
	}
}
