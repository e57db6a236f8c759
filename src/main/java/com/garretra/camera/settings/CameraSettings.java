/*
 * Mirrors each camera setting in a static field and under a preferences key named like the field,
 * and every getter reads only the field. init loads all keys in one pass and also fills
 * DateUtility's custom date formats. Each setter commits its key and then updates the field, so
 * the file and the cache agree after every set. Location options live as a "|" list of numbers,
 * read and edited through the helpers in the middle. There are no instances: all state is static
 * and shared across the process.
 */
package com.garretra.camera.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Environment;

import com.garretra.camera.date.DateFormatLoader;
import com.garretra.camera.date.DateUtility;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Static cache of the photo camera settings, backed by the "CameraPreference" shared preferences.
 * init must run before any setter, because getPreferences dereferences the saved context. Getters
 * called before init return the field initializers.
 */
public class CameraSettings {
    /**
     * Holds the application context rather than the caller's, so this static never holds an
     * activity. It is null before init.
     */
    private static Context context;

    // -1 is no date, 0 to 13 the preset formats, 1000 and up the ids of custom formats
    private static int dateFormat = 0;
    /**
     * Computed when the class loads, so a path is available even before init.
     */
    private static String photoDirectory = defaultPhotoDirectory();
    /**
     * The flag and the URI string are stored separately and never checked against each other; the
     * URI stays "" until one is set.
     */
    private static boolean usingDocumentTree = false;
    private static String documentTreeUri = "";
    private static boolean folderSelected = false;
    // old minus new camera time, summed over every date and time chosen in the settings
    private static long timeOffset = 0L;
    private static String extraText = "";
    private static boolean extraTextEnabled = false;
    private static boolean displayText = false;
    private static int textSizeMode = 1; // 0 large, 1 medium, 2 small, 3 the fixed text size
    private static int textSize = 60;
    private static boolean autoMargin = true;
    private static int textMargin = 20;
    // 0 lower left, 1 lower right, 2 upper left, 3 upper right, 4 lower centre, 5 upper centre
    private static int textPosition = 1;
    /**
     * Packed ARGB colour ints, as android.graphics.Color uses.
     */
    private static int textColor = Color.WHITE;
    private static boolean textBorder = false;
    private static int textBorderWidth = 1;
    private static int textBorderColor = 0xFF322000;
    private static String font = "";
    private static boolean shrinkTextToFit = true;
    private static boolean includeLocation = false;
    private static int locationMode = 1; // 0 cached, 1 current location
    // options are stored as numbers separated by "|"
    private static String locationOptions = "0";
    private static boolean addLogo = false;
    private static String logoPath = "";
    private static boolean addQrCode = false;
    private static boolean backgroundProcessing = false;
    private static boolean rotatePhoto = false;
    private static boolean fullScreenMode = false;
    private static boolean viewPhotoWithDefaultApp = false;
    private static boolean vibrateOnPictureTaken = false;
    private static boolean volumeKeyAsShutter = false;
    private static boolean volumeKeyAsExposure = false;
    private static boolean volumeKeyAsZoom = false;
    /**
     * Read only in init. This class has no setter for it, so nothing here changes it after
     * loading.
     */
    private static boolean useCamera2 = false;

    /**
     * Replaces every cached field with its stored value. A key that was never written yields the
     * default given in its own call here. The custom date formats are loaded too, so that a stored
     * custom date format id can be formatted.
     */
    public static void init(Context context) {
        // Set first, because getPreferences on the next line reads this field.
        CameraSettings.context = context.getApplicationContext();
        SharedPreferences preferences = getPreferences();
        // Each default here equals its field initializer, so a key that was never written reads
        // the same before and after init.
        dateFormat = preferences.getInt("dateFormat", 0);
        photoDirectory = preferences.getString("photoDirectory", defaultPhotoDirectory());
        usingDocumentTree = preferences.getBoolean("usingDocumentTree", false);
        documentTreeUri = preferences.getString("documentTreeUri", "");
        folderSelected = preferences.getBoolean("folderSelected", false);
        timeOffset = preferences.getLong("timeOffset", 0L);
        extraText = preferences.getString("extraText", "");
        extraTextEnabled = preferences.getBoolean("extraTextEnabled", false);
        displayText = preferences.getBoolean("displayText", false);
        textSizeMode = preferences.getInt("textSizeMode", 1);
        textSize = preferences.getInt("textSize", 60);
        autoMargin = preferences.getBoolean("autoMargin", true);
        textMargin = preferences.getInt("textMargin", 20);
        textPosition = preferences.getInt("textPosition", 1);
        textColor = preferences.getInt("textColor", Color.WHITE);
        textBorder = preferences.getBoolean("textBorder", false);
        textBorderWidth = preferences.getInt("textBorderWidth", 1);
        textBorderColor = preferences.getInt("textBorderColor", 0xFF322000);
        font = preferences.getString("font", "");
        shrinkTextToFit = preferences.getBoolean("shrinkTextToFit", true);
        includeLocation = preferences.getBoolean("includeLocation", false);
        locationMode = preferences.getInt("locationMode", 1);
        locationOptions = preferences.getString("locationOptions", "0");
        addLogo = preferences.getBoolean("addLogo", false);
        logoPath = preferences.getString("logoPath", "");
        addQrCode = preferences.getBoolean("addQrCode", false);
        backgroundProcessing = preferences.getBoolean("backgroundProcessing", false);
        rotatePhoto = preferences.getBoolean("rotatePhoto", false);
        fullScreenMode = preferences.getBoolean("fullScreenMode", false);
        viewPhotoWithDefaultApp = preferences.getBoolean("viewPhotoWithDefaultApp", false);
        vibrateOnPictureTaken = preferences.getBoolean("vibrateOnPictureTaken", false);
        volumeKeyAsShutter = preferences.getBoolean("volumeKeyAsShutter", false);
        volumeKeyAsExposure = preferences.getBoolean("volumeKeyAsExposure", false);
        volumeKeyAsZoom = preferences.getBoolean("volumeKeyAsZoom", false);
        useCamera2 = preferences.getBoolean("useCamera2", false);
        // Replaces DateUtility's list outright; DateFormatLoader.save later swaps in its own list
        // the same way.
        DateUtility.customFormats = new DateFormatLoader(context).getAll();
    }

    /**
     * Looked up again on every call rather than kept in a field, so it depends only on context
     * having been set.
     */
    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences("CameraPreference", Context.MODE_PRIVATE);
    }

    /**
     * The public Pictures directory of external storage; the path is returned even if that folder
     * does not exist yet.
     */
    private static String defaultPhotoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * commit writes synchronously before returning, so every setter blocks its thread on storage.
     * The setters store first and only then update their field.
     */
    private static void putInt(String key, int value) {
        Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static void putLong(String key, long value) {
        Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private static void putBoolean(String key, boolean value) {
        Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static void putString(String key, String value) {
        Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static int getDateFormat() {
        return dateFormat;
    }

    /**
     * No range check: any int is stored, so an unknown id is kept as it is.
     */
    public static void setDateFormat(int dateFormat) {
        putInt("dateFormat", dateFormat);
        CameraSettings.dateFormat = dateFormat;
    }

    /**
     * The folder photos are saved in; with a document tree chosen, the folder path shown for it.
     */
    public static String getPhotoDirectory() {
        return photoDirectory;
    }

    public static void setPhotoDirectory(String photoDirectory) {
        putString("photoDirectory", photoDirectory);
        CameraSettings.photoDirectory = photoDirectory;
    }

    public static boolean isUsingDocumentTree() {
        return usingDocumentTree;
    }

    /**
     * Changing the flag does not clear documentTreeUri, so the old URI stays stored.
     */
    public static void setUsingDocumentTree(boolean usingDocumentTree) {
        putBoolean("usingDocumentTree", usingDocumentTree);
        CameraSettings.usingDocumentTree = usingDocumentTree;
    }

    public static String getDocumentTreeUri() {
        return documentTreeUri;
    }

    public static void setDocumentTreeUri(String documentTreeUri) {
        putString("documentTreeUri", documentTreeUri);
        CameraSettings.documentTreeUri = documentTreeUri;
    }

    public static boolean isFolderSelected() {
        return folderSelected;
    }

    public static void setFolderSelected(boolean folderSelected) {
        putBoolean("folderSelected", folderSelected);
        CameraSettings.folderSelected = folderSelected;
    }

    /**
     * In milliseconds, since getCameraTime subtracts it from System.currentTimeMillis.
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    /**
     * Replaces the offset. Summing over several chosen times is left to the caller, since nothing
     * here adds to the old value.
     */
    public static void setTimeOffset(long timeOffset) {
        putLong("timeOffset", timeOffset);
        CameraSettings.timeOffset = timeOffset;
    }

    /**
     * The device clock corrected by the offset: a date or time chosen one day later stores an
     * offset of minus one day, which moves the camera time one day ahead. An offset of 0 gives the
     * device clock.
     */
    public static long getCameraTime() {
        // With an offset of -86,400,000 and a device clock of 1,000,000 ms, this returns
        // 87,400,000.
        return System.currentTimeMillis() - timeOffset;
    }

    /**
     * The extra text stamped on the photo, and written to its EXIF description.
     */
    public static String getExtraText() {
        return extraText;
    }

    public static void setExtraText(String extraText) {
        putString("extraText", extraText);
        CameraSettings.extraText = extraText;
    }

    public static boolean isExtraTextEnabled() {
        return extraTextEnabled;
    }

    /**
     * Turning this off keeps the text stored.
     */
    public static void setExtraTextEnabled(boolean extraTextEnabled) {
        putBoolean("extraTextEnabled", extraTextEnabled);
        CameraSettings.extraTextEnabled = extraTextEnabled;
    }

    public static boolean isDisplayText() {
        return displayText;
    }

    public static void setDisplayText(boolean displayText) {
        putBoolean("displayText", displayText);
        CameraSettings.displayText = displayText;
    }

    public static int getTextSizeMode() {
        return textSizeMode;
    }

    public static void setTextSizeMode(int textSizeMode) {
        // Any int is stored; values outside 0 to 3 are not rejected here.
        putInt("textSizeMode", textSizeMode);
        CameraSettings.textSizeMode = textSizeMode;
    }

    public static int getTextSize() {
        return textSize;
    }

    public static void setTextSize(int textSize) {
        putInt("textSize", textSize);
        CameraSettings.textSize = textSize;
    }

    public static boolean isAutoMargin() {
        return autoMargin;
    }

    public static void setAutoMargin(boolean autoMargin) {
        putBoolean("autoMargin", autoMargin);
        CameraSettings.autoMargin = autoMargin;
    }

    public static int getTextMargin() {
        return textMargin;
    }

    public static void setTextMargin(int textMargin) {
        putInt("textMargin", textMargin);
        CameraSettings.textMargin = textMargin;
    }

    public static int getTextPosition() {
        return textPosition;
    }

    /**
     * Not checked against the six positions listed at the field.
     */
    public static void setTextPosition(int textPosition) {
        putInt("textPosition", textPosition);
        CameraSettings.textPosition = textPosition;
    }

    public static int getTextColor() {
        return textColor;
    }

    public static void setTextColor(int textColor) {
        putInt("textColor", textColor);
        CameraSettings.textColor = textColor;
    }

    public static boolean isTextBorder() {
        return textBorder;
    }

    /**
     * The width and colour stay stored while this is false.
     */
    public static void setTextBorder(boolean textBorder) {
        putBoolean("textBorder", textBorder);
        CameraSettings.textBorder = textBorder;
    }

    public static int getTextBorderWidth() {
        return textBorderWidth;
    }

    public static void setTextBorderWidth(int textBorderWidth) {
        putInt("textBorderWidth", textBorderWidth);
        CameraSettings.textBorderWidth = textBorderWidth;
    }

    public static int getTextBorderColor() {
        return textBorderColor;
    }

    public static void setTextBorderColor(int textBorderColor) {
        putInt("textBorderColor", textBorderColor);
        CameraSettings.textBorderColor = textBorderColor;
    }

    /**
     * The font's file name in assets/fonts without extension, "" for the system font.
     */
    public static String getFont() {
        return font;
    }

    public static void setFont(String font) {
        putString("font", font);
        CameraSettings.font = font;
    }

    public static boolean isShrinkTextToFit() {
        return shrinkTextToFit;
    }

    public static void setShrinkTextToFit(boolean shrinkTextToFit) {
        putBoolean("shrinkTextToFit", shrinkTextToFit);
        CameraSettings.shrinkTextToFit = shrinkTextToFit;
    }

    public static boolean isIncludeLocation() {
        return includeLocation;
    }

    /**
     * Independent of the option list; turning this off keeps the selected options stored.
     */
    public static void setIncludeLocation(boolean includeLocation) {
        putBoolean("includeLocation", includeLocation);
        CameraSettings.includeLocation = includeLocation;
    }

    public static int getLocationMode() {
        return locationMode;
    }

    /**
     * Any int is stored, not only 0 or 1.
     */
    public static void setLocationMode(int locationMode) {
        putInt("locationMode", locationMode);
        CameraSettings.locationMode = locationMode;
    }

    /**
     * The location options as stored, for example "0|3".
     */
    public static String getLocationOptions() {
        return locationOptions;
    }

    /**
     * Stores the string as given, without checking its pieces, so a bad list fails only later, in
     * isGpsFieldSelected or setLocationOption.
     */
    public static void setLocationOptions(String locationOptions) {
        putString("locationOptions", locationOptions);
        CameraSettings.locationOptions = locationOptions;
    }

    public static boolean isLocationOptionEnabled(int option) {
        // Tests the cached list, so it reflects the last set or init.
        return isGpsFieldSelected(option, locationOptions);
    }

    /**
     * Tests one option in a "|" list such as a PhotoRecord's GPS fields: "0|3" with 3 gives true.
     */
    public static boolean isGpsFieldSelected(int option, String fields) {
        // Null or "" means no option is selected.
        if (fields == null || fields.equals("")) {
            return false;
        }
        // Splits on a literal "|", escaped because split takes a regex. The pieces are parsed in
        // order until a match, so for option 3 both "x|3" and the empty piece in "0||3" make
        // Integer.parseInt throw NumberFormatException.
        String[] options = fields.split("\\|");
        // Returns at the first match, so the pieces after it are never parsed.
        for (int i = 0; i < options.length; i++) {
            if (Integer.parseInt(options[i]) == option) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or removes one option in the stored "|" list: "0" plus 3 gives "0|3", "0|3" minus 0
     * gives "3".
     */
    public static void setLocationOption(int option, boolean set) {
        // Rebuilds the list without the option, dropping every copy of it, then appends the option
        // at the end when set. "3|0" set to 3 gives "0|3", and removing the only option gives "".
        String newOptions = "";
        // An empty stored list skips the split, which would otherwise give one empty piece that
        // fails to parse.
        if (!locationOptions.equals("")) {
            String[] options = locationOptions.split("\\|");
            for (int i = 0; i < options.length; i++) {
                // The comparison is numeric, so a stored "03" is also removed for option 3.
                if (Integer.parseInt(options[i]) != option) {
                    newOptions += (newOptions.equals("") ? "" : "|") + options[i];
                }
            }
        }
        if (set) {
            newOptions += (newOptions.equals("") ? "" : "|") + option;
        }
        // Goes through setLocationOptions, so the new list is committed before the cache changes.
        setLocationOptions(newOptions);
    }

    /**
     * Compares two "|" lists as sets: "0|3" and "3|0" are the same value.
     */
    public static boolean sameValue(String options1, String options2) {
        // Splitting "" yields one empty piece, so "" equals "" but differs from "0". Duplicates
        // collapse, so "0|0" equals "0". Pieces compare as strings, so "03" differs from "3". A
        // null argument throws NullPointerException.
        return new HashSet<String>(Arrays.asList(options1.split("\\|")))
                .equals(new HashSet<String>(Arrays.asList(options2.split("\\|"))));
    }

    public static boolean isAddLogo() {
        return addLogo;
    }

    /**
     * Independent of logoPath, so this flag can be true while the path is still "".
     */
    public static void setAddLogo(boolean addLogo) {
        putBoolean("addLogo", addLogo);
        CameraSettings.addLogo = addLogo;
    }

    public static String getLogoPath() {
        return logoPath;
    }

    /**
     * Stores the path text only; the file itself is not checked or copied here.
     */
    public static void setLogoPath(String logoPath) {
        putString("logoPath", logoPath);
        CameraSettings.logoPath = logoPath;
    }

    public static boolean isAddQrCode() {
        return addQrCode;
    }

    public static void setAddQrCode(boolean addQrCode) {
        putBoolean("addQrCode", addQrCode);
        CameraSettings.addQrCode = addQrCode;
    }

    public static boolean isBackgroundProcessing() {
        return backgroundProcessing;
    }

    public static void setBackgroundProcessing(boolean backgroundProcessing) {
        putBoolean("backgroundProcessing", backgroundProcessing);
        CameraSettings.backgroundProcessing = backgroundProcessing;
    }

    public static boolean isRotatePhoto() {
        return rotatePhoto;
    }

    public static void setRotatePhoto(boolean rotatePhoto) {
        putBoolean("rotatePhoto", rotatePhoto);
        CameraSettings.rotatePhoto = rotatePhoto;
    }

    public static boolean isFullScreenMode() {
        return fullScreenMode;
    }

    public static void setFullScreenMode(boolean fullScreenMode) {
        putBoolean("fullScreenMode", fullScreenMode);
        CameraSettings.fullScreenMode = fullScreenMode;
    }

    public static boolean isViewPhotoWithDefaultApp() {
        return viewPhotoWithDefaultApp;
    }

    public static void setViewPhotoWithDefaultApp(boolean viewPhotoWithDefaultApp) {
        putBoolean("viewPhotoWithDefaultApp", viewPhotoWithDefaultApp);
        CameraSettings.viewPhotoWithDefaultApp = viewPhotoWithDefaultApp;
    }

    public static boolean isVibrateOnPictureTaken() {
        return vibrateOnPictureTaken;
    }

    public static void setVibrateOnPictureTaken(boolean vibrateOnPictureTaken) {
        putBoolean("vibrateOnPictureTaken", vibrateOnPictureTaken);
        CameraSettings.vibrateOnPictureTaken = vibrateOnPictureTaken;
    }

    public static boolean isVolumeKeyAsShutter() {
        return volumeKeyAsShutter;
    }

    public static void setVolumeKeyAsShutter(boolean volumeKeyAsShutter) {
        putBoolean("volumeKeyAsShutter", volumeKeyAsShutter);
        CameraSettings.volumeKeyAsShutter = volumeKeyAsShutter;
    }

    public static boolean isVolumeKeyAsExposure() {
        return volumeKeyAsExposure;
    }

    public static void setVolumeKeyAsExposure(boolean volumeKeyAsExposure) {
        putBoolean("volumeKeyAsExposure", volumeKeyAsExposure);
        CameraSettings.volumeKeyAsExposure = volumeKeyAsExposure;
    }

    public static boolean isVolumeKeyAsZoom() {
        return volumeKeyAsZoom;
    }

    public static void setVolumeKeyAsZoom(boolean volumeKeyAsZoom) {
        putBoolean("volumeKeyAsZoom", volumeKeyAsZoom);
        CameraSettings.volumeKeyAsZoom = volumeKeyAsZoom;
    }

    /**
     * True to open the Camera2 screen instead of the Camera1 one.
     */
    public static boolean useCamera2() {
        return useCamera2;
    }
}
