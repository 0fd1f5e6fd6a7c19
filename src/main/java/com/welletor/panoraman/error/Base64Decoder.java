/*
 * Wraps Android's Base64: encoding gives one unwrapped line, and decoding turns malformed input
 * into a PanoramaException that carries the library's message.
 */
package com.welletor.panoraman.error;

import android.util.Base64;

/**
 * Base64 for the "data_base64" field of the panorama metadata.
 */
public class Base64Decoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws PanoramaException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new PanoramaException(e.getMessage());
		}
	}
}
