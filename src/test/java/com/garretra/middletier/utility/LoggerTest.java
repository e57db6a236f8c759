/*
 * Checks that Logger writes to the Android log only while its static enabled flag is on, reading
 * the output back through Robolectric's ShadowLog.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void disable() {
        // The flag is static and outlives the test, so it is switched off again for the tests that
        // follow.
        Logger.enabled = false;
    }

    @Test
    public void writesOnlyWhenEnabled() {
        Logger.log("LoggerTest", "hidden");
        Logger.enabled = true;
        Logger.log("LoggerTest", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("LoggerTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("LoggerTest").get(0).msg);
    }
}
