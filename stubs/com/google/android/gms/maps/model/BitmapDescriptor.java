// Stand-in for Google Play services Maps v2 BitmapDescriptor: a marker image (the map draws nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
