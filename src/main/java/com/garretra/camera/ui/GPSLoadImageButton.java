/*
 * A rotating image button that holds GPS loading settings and state: a timer, a GPS device, a
 * listener, a start time, a started flag and a load limit in seconds, each set through a setter.
 * The constructor sets the limit to 60 seconds and clears the flag.
 */
package com.garretra.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.garretra.middletier.ui.GPSDevice;
import com.garretra.middletier.ui.GPSLoadListener;
import com.garretra.middletier.ui.RotateImageButton2;

import java.util.Timer;

public class GPSLoadImageButton extends RotateImageButton2 {
    private Timer timer;
    private GPSDevice gpsDevice;
    private int maxLoadTimeSeconds;
    private long startTime;
    private GPSLoadListener listener;
    private boolean started;

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public GPSDevice getGPSDevice() {
        return gpsDevice;
    }

    public void setGPSDevice(GPSDevice gpsDevice) {
        this.gpsDevice = gpsDevice;
    }

    public int getMaxLoadTimeSeconds() {
        return maxLoadTimeSeconds;
    }

    public void setMaxLoadTimeSeconds(int maxLoadTimeSeconds) {
        this.maxLoadTimeSeconds = maxLoadTimeSeconds;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public GPSLoadListener getListener() {
        return listener;
    }

    public void setListener(GPSLoadListener listener) {
        this.listener = listener;
    }

    public GPSLoadImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default load limit of 60 seconds, replaceable through setMaxLoadTimeSeconds.
        maxLoadTimeSeconds =60;
        started=false;
    }

    /**
     * Only writes the started flag; it starts no timer or polling.
     */
    public void setStart(boolean start){
        this.started=start;
    }
}
