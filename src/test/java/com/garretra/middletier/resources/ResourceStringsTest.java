/*
 * Checks that ResourceStrings, once initialised with the application, resolves both the app's own
 * string ids and framework ids such as android.R.string.ok.
 */
package com.garretra.middletier.resources;

import static org.junit.Assert.assertEquals;

import com.garretra.timestampcamera.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceStringsTest {

    @Test
    public void givesAppAndFrameworkStrings() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        assertEquals("Timestamp Camera", ResourceStrings.getString(R.string.app_name));
        assertEquals("OK", ResourceStrings.getString(android.R.string.ok));
    }
}
