/*
 * Plain mutable bean with no logic: every setter stores its argument as given and every getter
 * hands it back. No value is checked, and paired fields, such as a flag and its text, are not kept
 * in step. An unset record holds Java defaults, so position 0 means lower left, text size mode 0
 * means large, and every object field starts null.
 */
package com.garretra.camera.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;

import androidx.documentfile.provider.DocumentFile;

/**
 * What DateUtility.stampPhoto draws on one photo and where it saves it, filled from the settings
 * when the picture is taken.
 */
public class PhotoRecord {
    private String filePath;
    /**
     * Kept as text, not as a parsed date, so a malformed value is noticed only where it is parsed.
     */
    private String captureDate;
    private int dateFormat;
    /**
     * Any int is accepted, and the default 0 is none of the four values listed, so this must be
     * set before stamping.
     */
    private int orientation;
    /**
     * Stays null until set; the record picks no fallback typeface.
     */
    private Typeface typeface;
    /**
     * Packed ARGB ints as android.graphics.Color uses, like strokeColor below. The default 0 is
     * fully transparent, so an unset colour draws nothing visible.
     */
    private int fontColor;
    private int textSizeMode;
    private int fontSize;
    private boolean autoFitText;
    private boolean autoMargin;
    private int margin;
    /**
     * Any int is accepted; values outside 0 to 5 are not rejected here.
     */
    private int position;
    private boolean strokeEnabled;
    private float strokeWidth;
    private int strokeColor;
    /**
     * Set apart from extraText: setting the text leaves this flag unchanged, and the flag supplies
     * no text of its own.
     */
    private boolean hasExtraText;
    private String extraText;
    /**
     * The flag and the field list are separate. A null or "" field list makes
     * CameraSettings.isGpsFieldSelected report every option as off.
     */
    private boolean gpsEnabled;
    private String gpsFields;
    /**
     * Null until set; the record never obtains a location on its own.
     */
    private Location location;
    private String address;
    private boolean qrCodeEnabled;
    private boolean logoEnabled;
    /**
     * Holds the reference it is given and neither copies nor recycles the bitmap, so the bitmap's
     * owner decides when it is freed.
     */
    private Bitmap logo;
    /**
     * Nothing here requires the output document or the resolver to be set when this flag is true,
     * so whoever fills the record supplies all three together.
     */
    private boolean saveToDocument;
    private DocumentFile outputDocument;
    /**
     * The resolver is what opens streams on a content Uri such as the output document's.
     */
    private ContentResolver contentResolver;

    /**
     * The JPEG file the stamped photo is written to.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Capture date in the EXIF form "yyyy:MM:dd HH:mm:ss" (see DateParser).
     */
    public String getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(String captureDate) {
        this.captureDate = captureDate;
    }

    public int getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(int dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * EXIF orientation: 1, 3, 6 or 8.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * 0 large, 1 medium, 2 small, any other value the fixed font size.
     */
    public int getTextSizeMode() {
        return textSizeMode;
    }

    public void setTextSizeMode(int textSizeMode) {
        this.textSizeMode = textSizeMode;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isAutoFitText() {
        return autoFitText;
    }

    public void setAutoFitText(boolean autoFitText) {
        this.autoFitText = autoFitText;
    }

    public boolean isAutoMargin() {
        return autoMargin;
    }

    public void setAutoMargin(boolean autoMargin) {
        this.autoMargin = autoMargin;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * 0 lower left, 1 lower right, 2 upper left, 3 upper right, 4 lower centre, 5 upper centre.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isStrokeEnabled() {
        return strokeEnabled;
    }

    public void setStrokeEnabled(boolean strokeEnabled) {
        this.strokeEnabled = strokeEnabled;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public boolean hasExtraText() {
        return hasExtraText;
    }

    public void setHasExtraText(boolean hasExtraText) {
        this.hasExtraText = hasExtraText;
    }

    /**
     * Lines separated by the line separator; stamping appends the location lines.
     */
    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    /**
     * The location options, as a "|" list (see CameraSettings.isGpsFieldSelected).
     */
    public String getGpsFields() {
        return gpsFields;
    }

    public void setGpsFields(String gpsFields) {
        this.gpsFields = gpsFields;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isQrCodeEnabled() {
        return qrCodeEnabled;
    }

    public void setQrCodeEnabled(boolean qrCodeEnabled) {
        this.qrCodeEnabled = qrCodeEnabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setLogoEnabled(boolean logoEnabled) {
        this.logoEnabled = logoEnabled;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * True to copy the finished file to the output document and delete the file.
     */
    public boolean isSaveToDocument() {
        return saveToDocument;
    }

    public void setSaveToDocument(boolean saveToDocument) {
        this.saveToDocument = saveToDocument;
    }

    public DocumentFile getOutputDocument() {
        return outputDocument;
    }

    public void setOutputDocument(DocumentFile outputDocument) {
        this.outputDocument = outputDocument;
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
}
