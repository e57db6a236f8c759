/*
 * Plain holder for one list row, with no logic. Nothing ties deletable to the id, so whoever
 * builds the row sets both; unset fields stay null, 0 and false.
 */
package com.garretra.camera.model;

/**
 * One row of the date format list: the sample text, the format id and whether it can be deleted.
 */
public class TimeFormatItem {
    private String text;
    private int id;
    private boolean deletable;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
