/*
 * Keeps the application Context in a static field so getString can look up string resources from
 * code that has none; calling getString before init throws NullPointerException on that field.
 */
package com.garretra.middletier.resources;

import android.content.Context;

/**
 * Strings of the app (and of android.R.string) for code that holds no Context. init must run
 * first; the application does it in onCreate.
 */
public class ResourceStrings {

    private static Context context;

    public static void init(Context context) {
        ResourceStrings.context = context.getApplicationContext();
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }
}
