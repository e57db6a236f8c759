package com.garretra.camera.ui;

/**
 * Receives the date chosen in DatePickerFragment's dialog.
 */
public interface DateSetListener {
    public void onDateChosen(int year,int month,int day); // month is from 0 to 11
}
