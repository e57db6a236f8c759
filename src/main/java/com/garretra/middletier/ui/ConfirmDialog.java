/*
 * Builds and shows a two-button AlertDialog on the held context; the short show takes the button
 * labels from the confirm_yes and confirm_no strings and passes everything to the full one.
 */
package com.garretra.middletier.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garretra.timestampcamera.trial.R;

/**
 * Asks a yes/no question. The listener runs only on yes; no just closes the dialog.
 */
public class ConfirmDialog {
    private Context context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message, DialogInterface.OnClickListener yesListener) {
        show(title, message, context.getString(R.string.confirm_yes),
                context.getString(R.string.confirm_no), yesListener);
    }

    public void show(String title, String message, String yesText, String noText,
                     DialogInterface.OnClickListener yesListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesText, yesListener);
        // With a null listener, the platform only dismisses the dialog when this button is
        // pressed.
        builder.setNegativeButton(noText, null);
        builder.show();
    }
}
