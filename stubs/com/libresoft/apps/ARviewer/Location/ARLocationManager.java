// Stand-in for LibreGeoSocial ARviewer's ARLocationManager: the user's location, from Android's
// LocationManager (last known fix, then live updates) through GPS or the network as chosen (the
// choice is kept in the shared preferences LocationPreferences edits), or as set by the app.
// Listeners added by the app hear each new fix.
package com.libresoft.apps.ARviewer.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ARLocationManager {

	/** Shared-preferences key: true for GPS, false for the network. */
	public static final String KEY_GPS = "ar_location_gps";

	private static ARLocationManager instance;

	private final Context context;
	private final LocationManager locationManager;
	private Location location;
	private String listeningTo;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			location = l;
			for (LocationListener each : new ArrayList<LocationListener>(listeners))
				each.onLocationChanged(l);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private ARLocationManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		listen();
	}

	public static synchronized ARLocationManager getInstance(Context context) {
		if (instance == null) instance = new ARLocationManager(context);
		return instance;
	}

	public boolean isGPSEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_GPS, true);
	}

	public void setGPSEnabled() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_GPS, true).commit();
		listen();
	}

	public void setNetworkEnabled() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_GPS, false).commit();
		listen();
	}

	private String provider() {
		return isGPSEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	/** Follows the chosen provider; without it (or the permission) only set locations are known. */
	private void listen() {
		String provider = provider();
		if (locationManager == null || provider.equals(listeningTo)) return;
		try {
			locationManager.removeUpdates(listener);
			listeningTo = null;
			locationManager.requestLocationUpdates(provider, 60000L, 50f, listener, Looper.getMainLooper());
			listeningTo = provider;
		} catch (SecurityException e) {
			// no location permission
		} catch (IllegalArgumentException e) {
			// the device lacks this provider
		}
	}

	/** The listener hears each new fix until it is removed. */
	public void addLocationListener(LocationListener l) {
		listeners.add(l);
		listen();
	}

	public void removeLocationListener(LocationListener l) {
		listeners.remove(l);
	}

	/** The newest known location, or null. */
	public Location getLocation() {
		if (location == null && locationManager != null) {
			try {
				location = locationManager.getLastKnownLocation(provider());
			} catch (SecurityException e) {
				// no location permission
			} catch (IllegalArgumentException e) {
				// the device lacks this provider
			}
		}
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setLocation(double latitude, double longitude) {
		Location l = new Location("user");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		location = l;
	}
}
