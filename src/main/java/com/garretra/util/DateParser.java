/*
 * Parses an EXIF date-time string once, at construction, and keeps the result, or null when
 * parsing fails.
 */
package com.garretra.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses a capture date in the EXIF form "yyyy:MM:dd HH:mm:ss", as written to DateTimeOriginal.
 */
public class DateParser {
    public static final String PATTERN = "yyyy:MM:dd HH:mm:ss";

    private Date date;

    public DateParser(String text) {
        try {
            // A new SimpleDateFormat for each parse, since that class is not thread-safe. It
            // parses leniently, so "2024:13:01 00:00:00" rolls over into the next year rather than
            // failing, and the time is read in the device's default time zone.
            date = new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            date = null;
        }
    }

    /**
     * The parsed date, or null when the text is not in the EXIF form.
     */
    public Date getDate() {
        return date;
    }
}
