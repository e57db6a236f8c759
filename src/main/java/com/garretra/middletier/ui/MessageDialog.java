/*
 * The three show overloads all lead to the four-argument one, supplying a null title, the platform
 * OK label and a null listener as needed; that method builds a single-button AlertDialog.
 */
package com.garretra.middletier.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one button that closes it. A null title shows none.
 */
public class MessageDialog {
    private Context context;

    public MessageDialog(Context context) {
        this.context = context;
    }

    /**
     * The message with the platform's OK button.
     */
    public void show(String message) {
        show(null, message, context.getString(android.R.string.ok));
    }

    public void show(String title, String message, String buttonText) {
        show(title, message, buttonText, null);
    }

    /**
     * The listener, if any, runs when the button is pressed; the dialog closes either way.
     */
    public void show(String title, String message, String buttonText,
                     DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable: Back does nothing, so the button is the only way to close the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(buttonText, listener);
        builder.show();
    }
}
