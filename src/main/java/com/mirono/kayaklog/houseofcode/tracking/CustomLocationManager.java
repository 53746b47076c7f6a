package com.mirono.kayaklog.houseofcode.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Wraps the system LocationManager for the providers the app uses.
 */
public class CustomLocationManager {

	public enum UseProvider {
		/**
		 * GPS is the only provider offered.
		 */
		GPS(LocationManager.GPS_PROVIDER);

		final String name;

		UseProvider(String name) {
			this.name = name;
		}
	}

	private final LocationManager locationManager;

	public CustomLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastKnownLocation(UseProvider provider) {
		// Returns null when the provider has no fix yet.
		return locationManager.getLastKnownLocation(provider.name);
	}

	/**
	 * Fixes at least minTime ms and minDistance m apart; a minAccuracy of 0 filters none, and
	 * singleUpdate false keeps the updates coming.
	 */
	public void requestLocationUpdates(UseProvider provider, long minTime, float minDistance, int minAccuracy,
			LocationListener listener, boolean singleUpdate) {
		// Callbacks arrive on the calling thread's Looper, so this must be called from a thread
		// that has one.
		locationManager.requestLocationUpdates(provider.name, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		// Ends every update request made with this listener.
		locationManager.removeUpdates(listener);
	}
}
