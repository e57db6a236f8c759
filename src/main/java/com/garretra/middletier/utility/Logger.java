/*
 * Sends debug messages to Logcat, and only while a global switch is on.
 */
package com.garretra.middletier.utility;

import android.util.Log;

/**
 * Debug log that writes only while enabled is set (the application sets it for debuggable builds).
 */
public class Logger {

    /**
     * Off by default, so nothing is logged until something sets it.
     */
    public static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
