package com.galtetia.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.libresoft.apps.ARviewer.Location.ARLocationManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets one fix of the user's position from GPS or the network (GPS when it is on and chosen in the
 * location settings). run() listens for a fix and starts a time-out; on the fix, or on the time-out
 * with the last known position, the handler gets message 0. getGPSOn() tells whether a position
 * was found.
 */
public class UserLocation implements Runnable {

	/** How long run() waits for a fix. */
	private static final long TIMEOUT = 30000L;

	private final Context context;
	private final Handler handler;
	private final LocationManager lm;
	private Timer timer;
	private Location location;
	private boolean gpsOn;
	private boolean sent;

	private final LocationListener gpsListener = new FixListener();
	private final LocationListener wifiListener = new FixListener();

	public UserLocation(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean GPSEnabled() {
		return enabled(LocationManager.GPS_PROVIDER);
	}

	public boolean WIFIEnabled() {
		return enabled(LocationManager.NETWORK_PROVIDER);
	}

	private boolean enabled(String provider) {
		try {
			return lm != null && lm.isProviderEnabled(provider);
		} catch (RuntimeException e) {
			return false;
		}
	}

	public boolean getGPSOn() {
		return gpsOn;
	}

	/** The position found, else the last known one (GPS, network, the app's), or null. */
	public Location getUserLocation() {
		if (location != null)
			return location;
		Location l = lastKnown(LocationManager.GPS_PROVIDER);
		if (l == null)
			l = lastKnown(LocationManager.NETWORK_PROVIDER);
		if (l == null)
			l = ARLocationManager.getInstance(context).getLocation();
		return l;
	}

	private Location lastKnown(String provider) {
		try {
			return lm == null ? null : lm.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			sent = false;
			gpsOn = false;
		}
		final boolean gps = GPSEnabled() && ARLocationManager.getInstance(context).isGPSEnabled();
		// Updates come on the main looper: this runs on a plain thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					if (gps)
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
					else if (WIFIEnabled())
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, wifiListener);
				} catch (RuntimeException e) {
					// no permission or no such provider: the time-out answers
				}
			}
		});
		removeTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Location l = getUserLocation();
				finish(l);
			}
		}, TIMEOUT);
	}

	private synchronized void finish(Location l) {
		if (sent)
			return;
		sent = true;
		if (l != null) {
			location = l;
			gpsOn = true;
			ARLocationManager.getInstance(context).setLocation(l);
		}
		removeGPSListener();
		removeWIFIListener();
		handler.sendEmptyMessage(0);
	}

	public synchronized void removeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void removeGPSListener() {
		if (lm != null)
			lm.removeUpdates(gpsListener);
	}

	public void removeWIFIListener() {
		if (lm != null)
			lm.removeUpdates(wifiListener);
	}

	private class FixListener implements LocationListener {
		public void onLocationChanged(Location l) {
			removeTimer();
			finish(l);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}
