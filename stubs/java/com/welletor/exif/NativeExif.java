package com.welletor.exif;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Stand-in for the native EXIF library (a JNI library that is not available). It keeps one open
 * file, as the native handle did, and does the reading and writing through
 * android.media.ExifInterface.
 */
public class NativeExif {

	private static ExifInterface exif;

	public static void allocInit(String path) {
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			exif = null;
		}
	}

	public static boolean isValid() {
		return exif != null;
	}

	public static void dealloc() {
		exif = null;
	}

	/** The native buffer grew to hold long comments; ExifInterface needs no such limit. */
	public static void setMaxBufferSize(int size) {
	}

	public static String readUserComment() {
		return exif == null ? null : exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
	}

	public static void writeUserComment(String comment) {
		exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
	}

	public static double readGPSImageDirectionRaw() {
		return exif == null ? -1 : exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, -1);
	}

	public static void writeGPSImageDirection(float direction) {
		exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, Math.round(direction * 100) + "/100");
	}

	public static void writeGPSImageDirectionRef(char ref) {
		exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, String.valueOf(ref));
	}

	/** Writes the tags set since allocInit into the file that was opened (path names that file). */
	public static void saveJPEG(String path) throws IOException {
		exif.saveAttributes();
	}
}
