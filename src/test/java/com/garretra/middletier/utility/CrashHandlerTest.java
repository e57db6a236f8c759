/*
 * Drives CrashHandler with one uncaught exception under Robolectric and checks both of its
 * effects: the throwable reaches the next handler given to its constructor, and CrashReporter
 * leaves exactly one report file in the app's crash_reports folder, holding the version and the
 * exception. The reporter singleton is cleared by reflection first, so it binds to this test's
 * context.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void recordsTheCrashThenHandsItOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // AACameraApp made the reporter for an earlier test's files folder: start afresh
        java.lang.reflect.Field instance = CrashReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static field null, getInstance below builds a new reporter on this context.
        instance.set(null, null);
        // A one-slot array lets the lambda record the throwable, since a lambda can't assign a
        // local variable.
        Throwable[] handedOn = new Throwable[1];
        CrashHandler handler = new CrashHandler(480, null, "1.0", context.getPackageName(),
                (thread, throwable) -> handedOn[0] = throwable, CrashReporter.getInstance(context), context);
        IllegalStateException crash = new IllegalStateException("boom");

        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        File[] reports = new File(context.getFilesDir(), "crash_reports").listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.contains("Version: 1.0"));
        assertTrue(report.contains("IllegalStateException: boom"));
    }
}
