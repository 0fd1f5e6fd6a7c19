// Stand-in for Google Play services maps (not served without AndroidX): no tiles are drawn; it
// keeps the markers, the camera and the map type, and moves the camera at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private OnMarkerDragListener markerDragListener;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Returns a new Marker without keeping it or drawing it on the map.
	 */
	public Marker addMarker(MarkerOptions options) {
		return new Marker(options);
	}

	/**
	 * The listener is stored but never called, since nothing drags markers here.
	 */
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Applies the move at once and calls onFinish before returning; the real map animates and
	 * calls back later.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		camera = update.applyTo(camera);
		if (callback != null)
			callback.onFinish();
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}
}
