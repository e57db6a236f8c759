/*
 * Splits a signed decimal degree value into whole degrees, minutes and the milliseconds within the
 * minute. The sign survives only as a direction letter, and the two factories choose the letter
 * pair.
 */
package com.garretra.camera.date;

/**
 * One axis of a location in degrees, minutes and the seconds in milliseconds, with its direction
 * (N/S for latitude, E/W for longitude).
 */
public class Coordinate {
    private int degrees;
    private int minutes;
    private int milliSeconds;
    private String direction;

    private Coordinate(double value, String positive, String negative) {
        // rounded once to whole milliseconds, so 59.9996 seconds carry into the next minute
        long total = Math.round(Math.abs(value) * 3600000);
        // One degree is 3,600,000 ms and one minute is 60,000 ms: -12.5 gives a total of
        // 45,000,000, so 12 degrees, 30 minutes, 0 ms and, for latitude, S.
        degrees = (int) (total / 3600000);
        minutes = (int) (total % 3600000 / 60000);
        milliSeconds = (int) (total % 60000);
        // Only a strictly negative value takes the negative letter, so 0 gives N or E.
        direction = value < 0 ? negative : positive;
    }

    public static Coordinate fromLatitude(double latitude) {
        return new Coordinate(latitude, "N", "S");
    }

    public static Coordinate fromLongitude(double longitude) {
        return new Coordinate(longitude, "E", "W");
    }

    public int getDegrees() {
        return degrees;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getMilliSeconds() {
        return milliSeconds;
    }

    public String getDirection() {
        return direction;
    }
}
