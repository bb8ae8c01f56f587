package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services map (no renderer): it keeps the markers, the camera and the
 * info-window listener it is given. It has no position source, so getMyLocation is null.
 */
public class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private OnInfoWindowClickListener infoWindowListener;

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	/**
	 * The update is stored at once, with no animation, unlike the real map, which moves over time.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Location getMyLocation() {
		return null;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowListener = listener;
	}

	/** What the map shows, for a run or test to read. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public CameraUpdate getCamera() {
		return camera;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** A tap on a marker's info window. */
	public void tapInfoWindow(Marker marker) {
		if (infoWindowListener != null) {
			infoWindowListener.onInfoWindowClick(marker);
		}
	}
}
