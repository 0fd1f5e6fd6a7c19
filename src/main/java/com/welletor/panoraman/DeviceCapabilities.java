/*
 * Each method compares the running SDK_INT with one API level and returns true at that level or
 * above, so callers can guard calls the device might lack.
 */
package com.welletor.panoraman;

import android.os.Build;

/**
 * Checks of the Android version that the screens branch on.
 */
public class DeviceCapabilities {

	/** API 16: Notification.BigTextStyle, View.setBackground. */
	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** API 18: MediaMuxer and the encoder input surface that the video export needs. */
	public static boolean supportsVideoExport() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** API 21: activity transitions. */
	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
