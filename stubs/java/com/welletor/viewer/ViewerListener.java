package com.welletor.viewer;

/**
 * Stand-in for the callbacks of the older panorama engine's viewer (com.welletor.viewer, not
 * available): called on the main thread when the image has loaded and when it has been saved.
 */
public interface ViewerListener {

	void onLoadFinished(boolean done);

	void onSaveFinished(boolean done);
}
