package com.garretra.middletier.ui;

/**
 * A screen that gives the GPS buttons both their device and their listener.
 */
public interface GpsStatusListener extends GPSDevice, GPSLoadListener {
}
