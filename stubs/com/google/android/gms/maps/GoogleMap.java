// Stand-in for Google Maps' GoogleMap: keeps the markers, the last camera update and the
// listeners, with getters so that tests can fire the listeners. It draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapLoadedCallback {
		public void onMapLoaded();
	}

	public interface OnInfoWindowClickListener {
		public void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		public void onMapClick(LatLng latLng);
	}

	public interface OnMarkerDragListener {
		public void onMarkerDragStart(Marker marker);
		public void onMarkerDrag(Marker marker);
		public void onMarkerDragEnd(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerDragListener markerDragListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * Only stores the update; nothing is animated and no camera callbacks fire.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * Does nothing here, while the real map turns on the location layer and throws
	 * SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	// Nothing is rendered, so the map counts as loaded at once.
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		callback.onMapLoaded();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	/**
	 * Not in the real GoogleMap; tests read the added markers through it.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	public CameraUpdate getCamera() {
		return camera;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return infoWindowClickListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mapClickListener;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return markerDragListener;
	}
}
