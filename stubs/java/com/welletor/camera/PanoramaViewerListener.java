package com.welletor.camera;

/**
 * Stand-in for the panorama engine's viewer callbacks (part of the renderer that can't be had).
 * The detail screen and the tag viewer listen to different events, so each has a default body.
 */
public interface PanoramaViewerListener {

	default void onRequestLandscape() {
	}

	default void onProgress(int progress) {
	}

	default void onTouchStateChanged(boolean touched) {
	}

	default void onViewerClosed() {
	}

	default void onImageSaved() {
	}

	default void onViewerReady() {
	}

	default void onTap() {
	}

	default void onStatus(int code) {
	}

	default void onLoaded() {
	}

	default void onClose() {
	}

	default void onDone() {
	}

	default void onKeepScreenOn(boolean keepOn) {
	}
}
