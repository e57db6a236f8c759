/*
 * Static helpers that build an AlertDialog on the given context, add each optional part only when
 * it is given, show the dialog and return it, so callers can dismiss it later or reach its
 * buttons.
 */
package com.garretra.middletier.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogs {

    /**
     * Shows a dialog with one button. A null title, message or view is left out.
     */
    public static AlertDialog showDialog(Context context, String title, String message, View view,
                                         String buttonText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (view != null) {
            builder.setView(view);
        }
        // Pressing the button closes the dialog after the listener runs; a null listener just
        // closes it.
        builder.setPositiveButton(buttonText, listener);
        return builder.show();
    }

    /**
     * Shows a dialog with a positive and a negative button. A null title, message or view is left
     * out; iconId Integer.MIN_VALUE means no icon.
     */
    public static AlertDialog showDialog(Context context, String title, String message,
                                         String positiveText, String negativeText, View view, int iconId,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener,
                                         boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (view != null) {
            builder.setView(view);
        }
        if (iconId != Integer.MIN_VALUE) {
            builder.setIcon(iconId);
        }
        builder.setPositiveButton(positiveText, positiveListener);
        // As with the positive button, the dialog closes after the listener runs, whether or not
        // the listener is null.
        builder.setNegativeButton(negativeText, negativeListener);
        // With false, Back does not close the dialog; the builder's default is true.
        builder.setCancelable(cancelable);
        return builder.show();
    }
}
