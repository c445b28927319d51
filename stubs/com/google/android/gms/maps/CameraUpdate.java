// Stand-in for Google Play services Maps v2 CameraUpdate: a change of camera (a whole position or
// a zoom) that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition position;
	private final float zoom;

	CameraUpdate(CameraPosition position, float zoom) {
		this.position = position;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (position != null) return position;
		return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
	}
}
