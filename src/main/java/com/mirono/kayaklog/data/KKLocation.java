/*
 * Holds one latitude and longitude pair, set from raw values or copied from an Android Location
 * fix.
 */
package com.mirono.kayaklog.data;

import android.location.Location;

public class KKLocation {

	public double latitude;
	public double longitude;

	public KKLocation(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}

	public KKLocation(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
	}
}
