/*
 * Loads a typeface from the app's assets/fonts folder and hands back the caller's fallback when no
 * name is given or the font can't be created, so callers never see an exception.
 */
package com.garretra.middletier.utility;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontUtils {

    /**
     * The font file of that name in assets/fonts, or fallback when the name is empty or the file
     * can't be loaded.
     */
    public static Typeface getTypeface(AssetManager assets, String fileName, Typeface fallback) {
        if (StringUtils.isNullOrEmpty(fileName)) {
            return fallback;
        }
        try {
            // createFromAsset throws a RuntimeException for a missing or unreadable asset, and the
            // catch below handles it.
            return Typeface.createFromAsset(assets, "fonts/" + fileName);
        } catch (RuntimeException e) {
            Logger.log("FontUtils", "No font " + fileName);
            return fallback;
        }
    }
}
