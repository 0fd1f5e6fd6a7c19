package com.nativesystem;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Stand-in for the panorama engine's native viewer (JNI into an OpenGL renderer that can't be
 * had), as PanoToVideo drives it. It opens the panorama's image, keeps the heading the way the
 * renderer does (a partial panorama stops a quarter turn's half from each end, a full 360 degree
 * one does not stop) and draw() only clears the current GL surface: no panorama is rendered.
 */
public class ViewerJNI {

	private static final double VIEW_FOV = Math.PI / 2;

	private static boolean ready;
	private static int errorCode;
	private static double fovx;
	private static double heading;

	public static void view(boolean offscreen, int memoryKb, String assetsDir, String resourcePath,
			String fileName, int width, int height, float density, int flags) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(resourcePath, fileName).getPath(), options);
		errorCode = options.outWidth > 0 ? 0 : 1;
		fovx = 2 * Math.PI;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(resourcePath, "data.txt")));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\t");
				if (parts.length == 2 && parts[0].equals("fovx"))
					fovx = Math.toRadians(Integer.parseInt(parts[1]));
			}
			reader.close();
		} catch (Exception e) {
		}
		ready = false;
		heading = 0;
	}

	public static void setDim(int width, int height, float scale) {
	}

	public static boolean isReady() {
		return ready;
	}

	public static void draw() {
		ready = errorCode == 0;
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	public static int getErrorCode() {
		return errorCode;
	}

	public static void start(double heading, double pitch) {
		setHeading(heading);
	}

	public static void setHeading(double value) {
		if (Math.abs(fovx - 2 * Math.PI) < 0.001)
			heading = value;
		else if (fovx <= VIEW_FOV)
			heading = fovx / 2;
		else
			heading = Math.max(VIEW_FOV / 2, Math.min(fovx - VIEW_FOV / 2, value));
	}

	public static double getHeading() {
		return heading;
	}

	public static double getFovx() {
		return fovx;
	}

	public static void release() {
		ready = false;
	}
}
