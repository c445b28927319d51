// Stand-in for Google Play services Maps v2 GoogleMap: keeps the markers, camera and map type the
// app sets, and hands a marker tap (clickMarker) to the marker click listener. Draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	/** Tells of a tap on a marker; true when the listener consumed it. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private OnMarkerClickListener markerClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void clear() {
		markers.clear();
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A tap on one of the map's markers; without a consuming listener the camera centres on it. */
	public boolean clickMarker(Marker marker) {
		if (!markers.contains(marker)) return false;
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
		camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
		return false;
	}
}
