// Stand-in for the legacy AdMob SDK (6.x) com.google.ads.AdRequest: an ad request. No ad is loaded,
// so the location for targeting is not kept.
package com.google.ads;

import android.location.Location;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	public AdRequest setLocation(Location location) {
		return this;
	}
}
