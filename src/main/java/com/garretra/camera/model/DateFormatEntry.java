/*
 * Mutable holder with no checks, filled by DateFormatLoader from JSON objects with the keys id and
 * pattern and written back the same way.
 */
package com.garretra.camera.model;

/**
 * A custom date format: its id (1000 and up) and its SimpleDateFormat pattern.
 */
public class DateFormatEntry {
    private int id;
    private String pattern;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
