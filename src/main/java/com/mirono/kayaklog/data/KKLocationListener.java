/*
 * Callback through which KKLocationProvider delivers each new or last known location.
 */
package com.mirono.kayaklog.data;

import android.location.Location;

import java.util.EventListener;

public interface KKLocationListener extends EventListener {

	public void locationChanged(Location location);

}
