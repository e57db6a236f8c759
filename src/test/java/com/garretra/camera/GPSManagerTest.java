/*
 * Checks that the GPS service cleans up even when GPS was disabled at creation: create must still
 * register exactly one listener with the location manager, and destroy must remove it.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSManagerTest {

    @Test
    public void destroyRemovesTheUpdatesEvenWhenGpsWasOffAtCreation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Only create is run, so the listener count reflects what onCreate alone registers.
        ServiceController<GPSManager> gps = Robolectric.buildService(GPSManager.class).create();
        assertEquals(1, locations.getLocationUpdateListeners().size());
        gps.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
