/*
 * Static build flags and the saved application context, with no instances. isFullVersion reads
 * isTrialVersion on every call, so a later change to the flag shows at once. getStorePackageName
 * and getAppName take the trial choice as an argument instead of reading the flag, so either build
 * can ask for either build's name.
 */
package com.garretra.camera.config;

import android.content.Context;

import com.garretra.timestampcamera.trial.R;

/**
 * Process-wide flags and names of the build. The trial flag is set by the trial and full launch
 * activities before their camera screen is built; init gives the application context.
 */
public class AppConfig {
    private static final String TRIAL_PACKAGE_NAME = "com.garretra.timestampcamera.trial";
    private static final String FULL_PACKAGE_NAME = "com.garretra.timestampcamera";

    private static Context context;

    // The one trial flag; the full version is its negation (isFullVersion)
    public static boolean isTrialVersion = true;

    public static boolean showAds = true;

    public static boolean isProVersion = false;

    public static boolean isBaseVersion = false;

    // private folder of the app, e.g. for the copied logo
    public static String appDirectory;

    public static String dataDirectory;

    /**
     * Also fills appDirectory from the files directory. Until this runs, appDirectory is null and
     * getAppName throws NullPointerException on the null context.
     */
    public static void init(Context context0) {
        context = context0;
        appDirectory = context0.getFilesDir().getAbsolutePath();
    }

    public static boolean isFullVersion() {
        return !isTrialVersion;
    }

    /**
     * The store package of the trial build, or of the full one.
     */
    public static String getStorePackageName(boolean trial) {
        return trial ? TRIAL_PACKAGE_NAME : FULL_PACKAGE_NAME;
    }

    public static String getAppName(boolean trial) {
        return context.getString(trial ? R.string.app_name_trial : R.string.app_name);
    }
}
