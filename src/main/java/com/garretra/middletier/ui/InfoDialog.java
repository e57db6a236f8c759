/*
 * Set up through setters, then displayed with show(), which first reads prefKey from the default
 * SharedPreferences and returns at once if it is true. Otherwise it inflates info_dialog, fills in
 * the message and the checkbox's starting state, and builds an AlertDialog with a single OK
 * button. That button's handler writes prefKey = true only if the box is ticked at the moment of
 * the click.
 */
package com.garretra.middletier.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garretra.timestampcamera.trial.R;

/**
 * A notice with a "don't show again" box. Closed with the box ticked, it stores true under its
 * preference key in the default preferences, and show() does nothing from then on.
 */
public class InfoDialog {
    private String prefKey;
    private Context context;
    private String title;
    private String message;
    /**
     * Defaults to true, so Back closes the dialog unless setCancelable(false) is called.
     */
    private boolean cancelable = true;
    private boolean dontShowAgainChecked;

    /**
     * dontShowAgainChecked is how the box starts.
     */
    public InfoDialog(String prefKey, Context context, boolean dontShowAgainChecked) {
        this.prefKey = prefKey;
        this.context = context;
        this.dontShowAgainChecked = dontShowAgainChecked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        // The default is false, so a key that was never written means the notice still shows.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, false)) {
            return;
        }
        View view = View.inflate(context, R.layout.info_dialog, null);
        ((TextView) view.findViewById(R.id.textViewInfoMessage)).setText(message);
        final CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.checkBoxDontShowAgain);
        dontShowAgain.setChecked(dontShowAgainChecked);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(cancelable);
        // Only the OK button saves the choice; closing the dialog with Back while it is cancelable
        // writes nothing, even when the box is ticked.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontShowAgain.isChecked()) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a show() straight afterwards already returns early.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(prefKey, true).apply();
                }
            }
        });
        builder.show();
    }
}
