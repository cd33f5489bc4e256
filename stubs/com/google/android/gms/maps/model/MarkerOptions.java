// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	/**
	 * The flag is ignored; the real class stores it.
	 */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
