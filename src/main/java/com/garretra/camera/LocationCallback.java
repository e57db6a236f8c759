package com.garretra.camera;

import android.location.Location;

/**
 * Listener for location updates, the satellite count and the loss of the fix.
 */
public interface LocationCallback {
	public void onLocationChanged(final Location location);
	public void onSatelliteCount(int satelliteCount);
	public void onFixLost();
}
