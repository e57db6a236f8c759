/*
 * A date picker dialog fragment that splits the stored camera time, given in epoch milliseconds,
 * into calendar fields in the device's default time zone and passes the confirmed selection on
 * unchanged.
 */
package com.garretra.camera.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.garretra.camera.settings.CameraSettings;

import java.util.Calendar;

/**
 * Date dialog preset from CameraSettings.getCameraTime(). The choice goes to the DateSetListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private DateSetListener callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(CameraSettings.getCameraTime());
        int year = c.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, the same range the dialog takes and returns.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog dialog=new DatePickerDialog(getActivity(),this,year,month,day);
        dialog.setTitle("");
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Forwards the date straight to the callback, which must be set through setDateSetListener
        // before the user confirms.
        callback.onDateChosen(year,month,day);
    }

    public void setDateSetListener(DateSetListener listener){
        this.callback=listener;
    }
}
