/*
 * Callback that receives a chosen time as an hour of day from 0 to 23 and a minute.
 */
package com.garretra.camera.ui;

public interface TimeSetListener {
    public void onTimeChosen(int hourOfDay,int minute);
}
