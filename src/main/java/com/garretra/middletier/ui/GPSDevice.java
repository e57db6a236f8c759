/*
 * Implementations answer isGPSReady with true once their GPS can be used.
 */
package com.garretra.middletier.ui;

/**
 * Polled by the GPS buttons while they load.
 */
public interface GPSDevice {
    public boolean isGPSReady();
}
