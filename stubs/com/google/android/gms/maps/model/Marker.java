// Stand-in for Google Maps' Marker: a pin's position, title and snippet. setPosition is
// what a drag does, so tests can drag a pin.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private String title;
	private String snippet;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latLng) {
		position = latLng;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
}
