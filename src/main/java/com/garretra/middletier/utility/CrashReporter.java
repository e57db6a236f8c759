/*
 * Stores crash reports as UTF-8 text files in the app's private files folder, one file per report.
 * A single shared instance, made lazily under the class lock by getInstance, fixes the folder from
 * the application context, and saveReport makes the folder when needed before each write.
 */
package com.garretra.middletier.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps crash reports as text files in the app's files, folder "crash_reports".
 */
public class CrashReporter {

    /**
     * Made on the first getInstance call; later calls ignore the context they pass.
     */
    private static CrashReporter instance;

    private final File reportDir;

    private CrashReporter(Context context) {
        reportDir = new File(context.getApplicationContext().getFilesDir(), "crash_reports");
    }

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    /**
     * Writes the report to a new file named after the current time and returns it, or null when
     * it can't be written.
     */
    public File saveReport(String report) {
        // The result is ignored: if the folder can't be made, opening the file below fails and
        // null is returned.
        reportDir.mkdirs();
        // The name carries the time in milliseconds, so two reports in the same millisecond share
        // a name and the second replaces the first.
        File file = new File(reportDir, "crash_" + System.currentTimeMillis() + ".txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
