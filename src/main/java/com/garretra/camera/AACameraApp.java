/*
 * Sets up process-wide state once at application start. Resource strings, camera settings, app
 * config and video preferences each get the application context first. Logging is then switched on
 * or off, and a crash handler is installed that wraps the previous default handler and receives
 * the screen density, version name and package name.
 */
package com.garretra.camera;

import android.app.Application;
import android.content.pm.PackageManager;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.security.AppSecurity;
import com.garretra.middletier.utility.CrashHandler;
import com.garretra.middletier.utility.CrashReporter;
import com.garretra.middletier.utility.Logger;
import com.garretra.videocamera.prefs.VideoPreferences;

public class AACameraApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Set the application context before getting strings
        ResourceStrings.init(this);

        // Set the application context before use
        CameraSettings.init(this);

        AppConfig.init(this);
        VideoPreferences.init(this);

        // Initialize Logger class
        Logger.enabled= AppSecurity.isDebuggable(this);

        // Crash report
        final int dpi = this.getResources().getDisplayMetrics().densityDpi;

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty version name lets the crash handler still be built when the package lookup
            // fails.
            versionName = "";
        }
        // Thread.getDefaultUncaughtExceptionHandler is read before the new handler is set, so
        // CrashHandler receives the previous handler rather than itself.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                dpi, null, versionName, getPackageName(),
                Thread.getDefaultUncaughtExceptionHandler(), CrashReporter.getInstance(this),this));


    }
}
