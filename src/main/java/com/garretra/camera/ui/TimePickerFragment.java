/*
 * A time picker dialog fragment that reads the hour and minute from the stored camera time in the
 * default time zone and passes the confirmed choice on unchanged.
 */
package com.garretra.camera.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.garretra.camera.settings.CameraSettings;

import java.util.Calendar;

/**
 * Time dialog preset from CameraSettings.getCameraTime(). The choice goes to the TimeSetListener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private TimeSetListener callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(CameraSettings.getCameraTime());

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The clock style follows the device's 24-hour setting, but the hour passed in and
        // returned is always 0 to 23.
        TimePickerDialog dialog=new TimePickerDialog(getActivity(),this,hour,minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle("");
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The callback must be set through setTimeSetListener before the user confirms.
        callback.onTimeChosen(hourOfDay,minute);
    }

    public void setTimeSetListener(TimeSetListener listener){
        this.callback=listener;
    }
}
