/*
 * Checks how GPSLoadImageButton2 polls. One test object acts as both the GPS device and the status
 * listener, the button starts loading, and the test pumps the main looper until the button
 * reports. A ready device must give one loaded event and the on icon. A device that is never
 * ready, with the start time moved back, must give one timeout and the off icon.
 */
package com.garretra.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garretra.middletier.ui.GpsStatusListener;
import com.garretra.timestampcamera.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSLoadImageButton2Test {
    /**
     * Events are recorded in order so each test can assert exactly one report.
     */
    private final List<String> events = new ArrayList<>();

    /** A screen handing itself to the button as both its device and its listener. */
    private GPSLoadImageButton2 startLoading(final boolean ready) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GPSLoadImageButton2 button = new GPSLoadImageButton2(activity, null);
        GpsStatusListener screen = new GpsStatusListener() {
            @Override
            public boolean isGPSReady() {
                return ready;
            }

            @Override
            public void onGPSLoaded() {
                events.add("loaded");
            }

            @Override
            public void onGPSTimeout() {
                events.add("timeout");
            }
        };
        button.setGPSDevice(screen);
        button.setListener(screen);
        button.startLoading();
        return button;
    }

    /** Runs the polls that the button's timer posts on the main looper until one reports. */
    private void runPolls() throws InterruptedException {
        // Sleeps in real time so the timer can fire, then idles the main looper to run what it
        // posted. It stops at the first event or after about 5 seconds (100 × 50 ms).
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reportsLoadedOnceTheDeviceIsReady() throws InterruptedException {
        GPSLoadImageButton2 button = startLoading(true);
        runPolls();
        assertEquals(List.of("loaded"), events);
        assertEquals(R.drawable.ic_gps_on, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reportsTimeoutAfterTheMaximumLoadTime() throws InterruptedException {
        GPSLoadImageButton2 button = startLoading(false);
        // Moving the start 61 seconds back makes the first poll treat the load as overdue without
        // any waiting.
        button.setStartTime(System.currentTimeMillis() - 61_000);
        runPolls();
        assertEquals(List.of("timeout"), events);
        assertEquals(R.drawable.ic_gps_off, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
