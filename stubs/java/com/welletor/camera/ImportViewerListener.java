package com.welletor.camera;

/**
 * Stand-in for the import viewer's callbacks (part of the renderer that can't be had). The detail
 * screen and GenerateLinkedActivity listen to different events, so each has a default body.
 */
public interface ImportViewerListener {

	default void onExportFinished() {
	}

	default void onRequestLandscape() {
	}

	default void onViewerClosed() {
	}

	default void onRenderStarted() {
	}

	default void onTypeChanged(char type) {
	}

	default void onCanMovePanoChanged(boolean canMovePano) {
	}

	default void onViewerReady(boolean ready) {
	}

	default void onStarted() {
	}

	default void onStopped() {
	}

	default void onCloseRequested() {
	}

	default void onClosed() {
	}

	default void onCommand(char command) {
	}

	default void onLoadFinished(boolean done) {
	}

	default void onSaveFinished(boolean done) {
	}
}
