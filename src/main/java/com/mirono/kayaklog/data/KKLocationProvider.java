/*
 * Shares one GPS subscription among any number of KKLocationListener objects. The first
 * addListener starts updates through CustomLocationManager, and removing the last listener stops
 * them. Each new listener also gets the last known location at once if there is one. Fixes
 * arriving in onLocationChanged are forwarded to every registered listener.
 */
package com.mirono.kayaklog.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.mirono.kayaklog.houseofcode.tracking.CustomLocationManager;
import com.mirono.kayaklog.service.ManagersService;

import java.util.Vector;

public class KKLocationProvider implements LocationListener {

	private final Vector<KKLocationListener> listeners = new Vector<KKLocationListener>();
	CustomLocationManager locationManager = null;

	public KKLocationProvider() {
		Context c = ManagersService.getAppContext();
		locationManager = new CustomLocationManager(c);
	}

	public Location getLastLocation() {

		return locationManager
				.getLastKnownLocation(CustomLocationManager.UseProvider.GPS);

	}

	public void addListener(KKLocationListener loc) {
		// The size check comes before the add, so updates start only for the first listener.
		if (listeners.size() == 0) {

			start();

		}
		listeners.add(loc);
		// The last known location goes to all listeners, not only the new one.
		Location l = getLastLocation();
		if (l != null)
			announce(l);
	}

	public void removeListener(KKLocationListener loc) {
		listeners.remove(loc);

		if (listeners.size() == 0) {
			stop();

		}

	}

	public void removeAllListeners() {
		listeners.removeAllElements();

		// Stops updates even when no listeners were registered.
		stop();

	}

	public boolean start() {

		try {

			locationManager.requestLocationUpdates(
					CustomLocationManager.UseProvider.GPS, 6000, 20, 0, this,
					false);

			locationManager
					.getLastKnownLocation(CustomLocationManager.UseProvider.GPS);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void stop() {

		if (locationManager == null) {
			return;
		}
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		announce(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void announce(Location loc) {
		// Iterating a copy lets a listener add or remove listeners inside its callback without a
		// ConcurrentModificationException.
		@SuppressWarnings("unchecked")
		Vector<KKLocationListener> list = (Vector<KKLocationListener>) listeners
				.clone();
		for (KKLocationListener l : list) {
			l.locationChanged(loc);
		}

	}

}
