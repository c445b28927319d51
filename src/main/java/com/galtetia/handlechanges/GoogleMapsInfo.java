package com.galtetia.handlechanges;

import android.os.Handler;

import com.google.android.maps.GeoPoint;

/**
 * State of a Google map kept across a configuration change: the loading thread and its flag, the
 * map type, zoom, centre and starting point, and the handler that closes the loading dialog.
 */
public class GoogleMapsInfo {

	private boolean changeState;
	private boolean sateliteMode;
	private Thread thread;
	private int zoom;
	private Handler handler;
	private GeoPoint center;
	private GeoPoint point;

	public GoogleMapsInfo(boolean changeState, boolean sateliteMode, Thread thread, int zoom, Handler handler,
			GeoPoint center, GeoPoint point) {
		this.changeState = changeState;
		this.sateliteMode = sateliteMode;
		this.thread = thread;
		this.zoom = zoom;
		this.handler = handler;
		this.center = center;
		this.point = point;
	}

	public boolean isChangeState() {
		return changeState;
	}

	public boolean isSateliteMode() {
		return sateliteMode;
	}

	public Thread getThread() {
		return thread;
	}

	public int getZoom() {
		return zoom;
	}

	public Handler getHandler() {
		return handler;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
