/*
 * Mutable holder for an OpenStreetMap screen's saved state, filled through setters one field at a
 * time with no constructor; no setter checks its value, and any field never set reads as false, 0
 * or null.
 */
package com.galtetia.handlechanges;

import android.os.Handler;

import org.osmdroid.util.GeoPoint;

/**
 * State of an OpenStreetMap map kept across a configuration change (the same data as
 * GoogleMapsInfo, with osmdroid points).
 */
public class OSMInfo {

	private boolean changeState;
	private boolean sateliteMode;
	/**
	 * Holding the thread here neither starts, stops nor joins it; the getter returns the same
	 * reference that was set.
	 */
	private Thread thread;
	private int zoom;
	private Handler handler;
	private GeoPoint center;
	private GeoPoint point;

	public boolean isChangeState() {
		return changeState;
	}

	public void setChangeState(boolean changeState) {
		this.changeState = changeState;
	}

	public boolean isSateliteMode() {
		return sateliteMode;
	}

	public void setSateliteMode(boolean sateliteMode) {
		this.sateliteMode = sateliteMode;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	/**
	 * Reads 0 until setZoom is called.
	 */
	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}
}
