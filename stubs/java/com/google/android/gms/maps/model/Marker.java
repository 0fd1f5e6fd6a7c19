// Stand-in for Google Play services maps (not served without AndroidX): a pin on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/** Nothing is drawn, so there is nothing to take off the map. */
	public void remove() {
	}
}
