/*
 * Checks the screen that waits for a GPS fix before opening the camera. setUp grants fine location
 * and turns the GPS provider on in the shadow location manager; the tests then inject a fix or let
 * time pass on the main looper's fake clock. With a fix, the camera opens with the incoming
 * extras, the screen finishes and its location listener is gone. With no fix, the camera stays
 * closed and a dialog is shown instead.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GPSLoadingActivityTest {
    /**
     * Shadow of the system location manager, set anew in setUp; tests use it to inject fixes and
     * to inspect the registered listeners.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        // With the permission granted and the provider on, updates the screen registers for
        // receive what simulateLocation injects.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void aFixOpensTheCameraWithTheExtras() {
        GPSLoadingActivity activity = Robolectric.buildActivity(GPSLoadingActivity.class,
                new Intent().putExtra("origin", "widget")).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        locationManager.simulateLocation(fix);
        // Advances the fake clock 1 s so that work posted after the fix runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(AACameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("widget", camera.getStringExtra("origin"));
        assertTrue(activity.isFinishing());
        // An empty listener list shows the screen unregistered once it had its fix.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noFixShowsTheMessage() {
        GPSLoadingActivity activity = Robolectric.buildActivity(GPSLoadingActivity.class).setup().get();
        // Advances the fake clock 61 s with no fix delivered; the test depends on the screen
        // giving up within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        // The test expects the dialog's message text to equal the platform OK string.
        assertEquals(activity.getString(android.R.string.ok), shadowOf(message).getMessage().toString());
    }
}
