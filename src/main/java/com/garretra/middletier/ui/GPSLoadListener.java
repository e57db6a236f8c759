/*
 * Two callbacks, one for each way a GPS load can end.
 */
package com.garretra.middletier.ui;

/**
 * Told by the GPS buttons whether the GPS became ready or the loading timed out.
 */
public interface GPSLoadListener {
    public void onGPSLoaded();

    public void onGPSTimeout();
}
