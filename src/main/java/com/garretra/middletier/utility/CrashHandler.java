/*
 * Records a text report of an uncaught exception, then lets the earlier default handler finish the
 * crash. The constructor fixes the app and device details once, and they are only read afterwards.
 * uncaughtException builds the report from those details, the thread name and the full stack
 * trace, passes it to CrashReporter.saveReport, and then chains to previousHandler.
 */
package com.garretra.middletier.utility;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default handler for uncaught exceptions: records a crash report through the CrashReporter, then
 * hands the throwable on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Screen density in dpi, taken from the caller and printed as given in the "Density" line.
     */
    private final int dpi;
    private final String extraInfo;
    private final String versionName;
    private final String packageName;
    /**
     * May be null, in which case the crash ends after the report is saved.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final CrashReporter reporter;
    private final Context context;

    /**
     * extraInfo, when not null, is added to each report.
     */
    public CrashHandler(int dpi, String extraInfo, String versionName, String packageName,
                        Thread.UncaughtExceptionHandler previousHandler, CrashReporter reporter,
                        Context context) {
        this.dpi = dpi;
        this.extraInfo = extraInfo;
        this.versionName = versionName;
        this.packageName = packageName;
        this.previousHandler = previousHandler;
        this.reporter = reporter;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A failure while building or saving the report is only printed, so the chaining below
        // still runs and the throwable is never swallowed here.
        try {
            reporter.saveReport(buildReport(thread, throwable));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Chaining after saving keeps the usual crash behaviour of the earlier handler, and the
        // report file exists before that handler runs.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private String buildReport(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace includes the "Caused by" chain, so nested causes reach the report too.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        StringBuilder report = new StringBuilder();
        // Locale.US keeps digits and layout the same on every device, and Z adds the zone offset,
        // as in "2024-01-15 09:41:00 +0100".
        report.append("Time: ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()))
                .append('\n');
        report.append("Package: ").append(packageName).append('\n');
        report.append("Version: ").append(versionName).append('\n');
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("Density: ").append(dpi).append(" dpi\n");
        // The locale read from the app's current resource configuration, not the JVM default.
        report.append("Locale: ").append(context.getResources().getConfiguration().locale).append('\n');
        if (extraInfo != null) {
            report.append(extraInfo).append('\n');
        }
        report.append("Thread: ").append(thread.getName()).append('\n');
        // The stack trace goes last because it is the only part spanning many lines.
        report.append(stackTrace);
        return report.toString();
    }
}
