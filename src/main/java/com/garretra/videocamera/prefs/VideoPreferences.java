/*
 * Holds the video stamp settings in static fields that the getters return directly, without
 * reading storage. Each persisting setter commits its value to the private SharedPreferences file
 * "VideoPreference" and then updates the field. init must run first: it keeps the context that
 * getPreferences needs and reloads every field from its key. Until then the getters return the
 * field initialisers, and the setters throw NullPointerException on the null context. Location
 * formats are kept in one pipe-separated string of numeric option codes. Several values, such as
 * the date format, camera time and volume-key modes, are read straight through from
 * CameraSettings.
 */
package com.garretra.videocamera.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;

import com.garretra.camera.settings.CameraSettings;

public class VideoPreferences {
    private static int textSize = 1; // 0 large, 1 medium, 2 small
    public static String getPhotoDirectory(){
        return CameraSettings.getPhotoDirectory();
    }
    public static int getTextSize() {
        return textSize;
    }

    /**
     * The value is committed with commit(), which writes to disk synchronously on the calling
     * thread, before the cached field is updated; the same order is used in every setter here.
     */
    public static void setTextSize(int textSize) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putInt("textSize", textSize);
        editor.commit();
        VideoPreferences.textSize = textSize;
    }

    private static int textColor = Color.WHITE;

    public static int getTextColor() {
        return textColor;
    }

    /**
     * Stored as a packed ARGB color int, as returned by the color picker.
     */
    public static void setTextColor(int textColor) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putInt("textColor", textColor);
        editor.commit();
        VideoPreferences.textColor = textColor;
    }

    private static boolean includeLocation = false;

    public static boolean isIncludeLocation() {
        return includeLocation;
    }

    public static void setIncludeLocation(boolean include) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putBoolean("includeLocation", include);
        editor.commit();
        VideoPreferences.includeLocation = include;
    }
    
    public static int getDateFormat(){
    	return CameraSettings.getDateFormat();
    }




    private static int textBorderWidth = 1;

    public static int getTextBorderWidth() {
        return textBorderWidth;
    }

    public static void setTextBorderWidth(int textBorderWidth) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putInt("textBorderWidth", textBorderWidth);
        editor.commit();
        VideoPreferences.textBorderWidth = textBorderWidth;
    }

    private static int textBorderColor = 0xFF322000;

    public static int getTextBorderColor() {
        return textBorderColor;
    }

    public static void setTextBorderColor(int textBorderColor) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putInt("textBorderColor", textBorderColor);
        editor.commit();
        VideoPreferences.textBorderColor = textBorderColor;
    }

    private static boolean useTextBorder = false;

    public static boolean isUseTextBorder() {
        return useTextBorder;
    }

    public static void setUseTextBorder(boolean useTextBorder) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        // This key, including its lowercase t, must match the key that init reads exactly, or the
        // saved flag would not be reloaded.
        editor.putBoolean("usetextBorder", useTextBorder);
        editor.commit();
        VideoPreferences.useTextBorder = useTextBorder;
    }

    private static int stampPosition = 0;

    public static int getStampPosition() {
        return stampPosition;
    }

    /**
     * Any int is stored unchanged; SettingsActivity writes only 0 to 3.
     */
    public static void setStampPosition(int stampPosition) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putInt("stampPosition", stampPosition);
        editor.commit();
        VideoPreferences.stampPosition = stampPosition;
    }

    private static boolean includeExtraText = false;

    public static boolean isIncludeExtraText() {
        return includeExtraText;
    }

    public static void setIncludeExtraText(boolean includeExtraText) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putBoolean("includeExtraText", includeExtraText);
        editor.commit();
        VideoPreferences.includeExtraText = includeExtraText;
    }

    private static String extraText = "";

    public static String getExtraText() {
        return extraText;
    }

    /**
     * Replaces the cached text only after the commit, so getExtraText returns the previous text
     * until this method finishes writing.
     */
    public static void setExtraText(String extraText) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putString("extraText", extraText);
        editor.commit();
        VideoPreferences.extraText = extraText;
    }

    // text size as a fraction, depending on the selected size
    public static float getTextSizeRatio() {
        // For example, textSize 0 gives about 0.0588, 1 gives 0.05, and 2 or any other value, such
        // as 7, falls through to 0.04.
        if (textSize == 0) {
            return 0.05882353F;
        }
        if (textSize == 1) {
            return 0.05F;
        }
        return 0.04F;
    }

    private static boolean silent = false;

    /**
     * Kept statically so that getPreferences can reach SharedPreferences from any static call
     * after init.
     */
    private static Context context;

    private static boolean backCameraVideoSizeSelected = false;
    private static boolean frontCameraVideoSizeSelected = false;

    private static int keyFrameDuration = 1;

    private static int bitRate = 500000;

    /**
     * Every field is overwritten from storage, so values set in memory before init are lost, and
     * keys that were never written fall back to the defaults passed here.
     */
    public static void init(Context context) {
        VideoPreferences.context = context;
        SharedPreferences preferences = getPreferences();
        textSize = preferences.getInt("textSize", 1);
        textColor = preferences.getInt("textColor", Color.WHITE);

        includeLocation = preferences.getBoolean("includeLocation", false);
        textBorderWidth = preferences.getInt("textBorderWidth", 1);
        textBorderColor = preferences.getInt("textBorderColor", 0xFF322000);
        useTextBorder = preferences.getBoolean("usetextBorder", false);
        stampPosition = preferences.getInt("stampPosition", 0);
        includeExtraText = preferences.getBoolean("includeExtraText", false);
        extraText = preferences.getString("extraText", "");
        silent = preferences.getBoolean("silent", false);
        backCameraVideoSizeSelected = preferences.getBoolean("backCameraVideoSizeSelected", false);
        frontCameraVideoSizeSelected = preferences.getBoolean("frontCameraVideoSizeSelected", false);
        bitRate = preferences.getInt("bitRate", 0);
        // The default of "0" means that on a fresh install option 0 counts as set, so the settings
        // screen starts with the decimal format selected.
        locationOptions = preferences.getString("locationOptions", "0");
        keyFrameDuration = preferences.getInt("keyFrameDuration", 1);
        displayText=preferences.getBoolean("displayText", false);
    }

    /**
     * Looked up again on every setter call; it depends on init having stored a non-null context.
     */
    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences("VideoPreference", Context.MODE_PRIVATE);
    }


    /**
     * @return the silent
     */
    public static boolean isSilent() {
        return silent;
    }

    /**
     * @param silent the silent to set
     */
    public static void setSilent(boolean silent) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putBoolean("silent", silent);
        editor.commit();
        VideoPreferences.silent = silent;
    }

    public static void setBackCameraVideoSizeSelected(boolean selected) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putBoolean("backCameraVideoSizeSelected", selected);
        editor.commit();
        VideoPreferences.backCameraVideoSizeSelected = selected;
    }

    public static void setFrontCameraVideoSizeSelected(boolean selected) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putBoolean("frontCameraVideoSizeSelected", selected);
        editor.commit();
        VideoPreferences.frontCameraVideoSizeSelected = selected;
    }

    /**
     * Camera id 0 reads the back-camera flag; any other id, not just 1, reads the front-camera
     * flag.
     */
    public static boolean isVideoSizeSelected(int cameraId) {
        if (cameraId == 0) {
            return backCameraVideoSizeSelected;
        } else {
            return frontCameraVideoSizeSelected;
        }

    }

    /**
     * Routes the same way as isVideoSizeSelected, so each flag is written through its own setter
     * and committed.
     */
    public static void setVideoSizeSelected(int cameraId, boolean selected) {
        if (cameraId == 0) {
            setBackCameraVideoSizeSelected(selected);
        } else {
            setFrontCameraVideoSizeSelected(selected);
        }
    }

    public static long getCameraTime() {
        return CameraSettings.getCameraTime();
    }


    private static boolean displayText=false;

    public static boolean isDisplayText() {
        return displayText;
    }

    public static void setDisplayText(boolean displayText) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putBoolean("displayText", displayText);
        editor.commit();
        VideoPreferences.displayText = displayText;
    }

    public static boolean isVolumeKeyAsShutter(){
       return CameraSettings.isVolumeKeyAsShutter();
    }


    public static boolean isVolumeKeyAsZoom(){
        return CameraSettings.isVolumeKeyAsZoom();
    }

    public static boolean isVolumeKeyAsExposure(){
        return CameraSettings.isVolumeKeyAsExposure();
    }

    // options are stored as numbers separated by "|"
    private static String locationOptions = "";

    public static void setLocationOptions(String locationFormats) {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();
        editor.putString("locationOptions", locationFormats);
        editor.commit();
        locationOptions = locationFormats;
    }

    public static String getLocationOptions() {
        return locationOptions;

    }

    /**
     * The empty check is needed because "".split returns one empty entry, and Integer.parseInt("")
     * would throw NumberFormatException.
     */
    public static boolean isLocationOptionSet(int option) {
        if (locationOptions.equals("")) {
            return false;
        }

        // The pipe is escaped because split takes a regular expression, where a bare | means
        // alternation and would split between every character.
        String[] options = locationOptions.split("\\|");
        for (int i = 0; i < options.length; i++) {
            // An entry that is not a number throws NumberFormatException here. For example, with
            // "0|3" and option 3, the second entry matches and the method returns true.
            if (Integer.parseInt(options[i]) == option) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same parsing as isLocationOptionSet, but on a list passed in by the caller rather
     * than on the stored one.
     */
    public static boolean containsLocationOption(int option, String optionList) {
        if (optionList.equals("")) {
            return false;
        }

        String[] options = optionList.split("\\|");
        for (int i = 0; i < options.length; i++) {
            if (Integer.parseInt(options[i]) == option) {
                return true;
            }
        }

        return false;
    }

    /**
     * Setting on "" gives "5" for option 5, and setting 3 on "0" gives "0|3"; an option already
     * present is not added twice.
     */
    public static void setLocationOption(int option, boolean set) {
        if (set) {
            if (locationOptions.equals("")) {
                locationOptions = option + "";

            } else {
                if (!containsLocationOption(option, locationOptions)) {
                    locationOptions += "|" + option;
                }
            }
            // The list is committed even when the option was already present, so a repeated set
            // still writes to storage.
            setLocationOptions(locationOptions);
        } else {
            // Clearing an option that is not in the list does nothing and writes nothing.
            if (containsLocationOption(option, locationOptions)) {
                String[] options = locationOptions.split("\\|");
                String newLocationOptions = "";
                for (int i = 0; i < options.length; i++) {
                    // Rebuilds the list without the cleared option while keeping the order of the
                    // rest: clearing 0 from "0|3" gives "3".
                    if (Integer.parseInt(options[i]) != option) {
                        if (newLocationOptions.equals("")) {
                            newLocationOptions = options[i];
                        } else {
                            newLocationOptions += "|" + options[i];
                        }
                    }
                }

                // Clearing the only entry leaves "", which is stored as is; isLocationOptionSet
                // then reports every option as unset.
                setLocationOptions(newLocationOptions);
            }
        }

    }
}
