/*
 * A rotating image button that shows progress while waiting for a GPS fix. startLoading records a
 * start time and runs a timer every 500 ms whose task posts a message to a handler. The handler
 * checks the GPS device and blinks the icon while waiting; on a fix, or once maxLoadTimeSeconds
 * has passed, it stops the timer, notifies the GPSLoadListener and shows a final icon. The GPS
 * device and listener must be set before startLoading.
 */
package com.garretra.camera.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.garretra.middletier.ui.GPSDevice;
import com.garretra.middletier.ui.GPSLoadListener;
import com.garretra.middletier.ui.RotateImageButton2;
import com.garretra.timestampcamera.trial.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class GPSLoadImageButton2 extends RotateImageButton2 {
    private Timer timer;
    private GPSDevice gpsDevice;
    private int maxLoadTimeSeconds;
    private long startTime;
    private GPSLoadListener listener;
    private boolean started;
    private GPSStatusHandler statusHandler;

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

    public GPSLoadImageButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxLoadTimeSeconds =60;
        started=false;
    }

    public void setStart(boolean start){this.started=start;}

    /**
     * Guarded by started, so repeat calls do nothing; dropping queued messages keeps ticks that
     * were already posted from running after the stop.
     */
    public void stopLoading() {
        if(started) {
            statusHandler.removeCallbacksAndMessages(null);
            timer.cancel();
            started=false;
        }
    }

    public void startLoading() {
        // The handler binds to the looper of the calling thread, so startLoading must run on a
        // thread with a looper, such as the UI thread, where icon updates are allowed.
        statusHandler = new GPSStatusHandler(this);
        setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();

        timer = new Timer();
        timer.scheduleAtFixedRate(new GPSPollTask(), 0, 500);

        started=true;
    }

    static class GPSStatusHandler extends Handler {
        /**
         * Weak reference, so pending messages do not keep the button alive.
         */
        private final WeakReference<GPSLoadImageButton2 > buttonRef;
        int blinkCount = 0;

        GPSStatusHandler(GPSLoadImageButton2 gpsLoadImageButton) {
            buttonRef = new WeakReference<>(gpsLoadImageButton);
        }

        @Override
        public void handleMessage(Message msg) {
            GPSLoadImageButton2 button = buttonRef.get();
            // The timeout counts whole seconds: at 60,900 ms elapsed, 60 is not above the default
            // of 60, so the timeout comes at the first tick from 61,000 ms.
            if(button.gpsDevice.isGPSReady()) {
                // GPS On
                button.stopLoading();
                button.listener.onGPSLoaded();
                button.setImageResource(R.drawable.ic_gps_on);
            } else if((System.currentTimeMillis()-button.startTime)/1000 > button.maxLoadTimeSeconds) {
                // GPS Off
                button.stopLoading();
                button.listener.onGPSTimeout();
                button.setImageResource(R.drawable.ic_gps_off);
            } else {
                // Alternates the neutral and on icons on each 500 ms tick while waiting.
                if(blinkCount % 2 == 0)
                    button.setImageResource(R.drawable.ic_gps_neutral);
                else
                    button.setImageResource(R.drawable.ic_gps_on);
                blinkCount++;
            }
        }
    }

    private class GPSPollTask extends TimerTask {
        @Override
        public void run() {
            // Handle messages in UI thread
            Message msg = Message.obtain(statusHandler);
            // Runs on the timer's background thread; the message carries the handler as its
            // target, so handleMessage runs on the handler's thread.
            statusHandler.sendMessage(msg);
        }

    }
}
