package com.garretra.camera;

import android.location.Location;

/**
 * Listener for location updates, progress values and a final completion signal.
 */
public interface LocationCallback {
	public void onLocationChanged(final Location location);
	public void onProgress(int progress);
	public void onCompleted();
}
