/*
 * show builds an AlertDialog from the rating_* strings. Its positive handler first writes prefKey
 * = true, then tries a market view intent for packageName and, if no activity handles it, tries
 * again with the store's web address.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garretra.timestampcamera.trial.R;

/**
 * Asks the user to rate the app. "Rate now" opens the app's store page (the web page when no
 * store app takes it) and stores true under the preference key in the default preferences, which
 * the about screens read to drop their rate entry. "Later" only closes the dialog.
 */
public class RatingDialog {
    private Activity activity;
    private String packageName;
    private String prefKey;

    public RatingDialog(Activity activity, String packageName, String prefKey) {
        this.activity = activity;
        this.packageName = packageName;
        this.prefKey = prefKey;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rating_title);
        builder.setMessage(R.string.rating_message);
        builder.setPositiveButton(R.string.rating_rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is written before either launch, so it stays set even if no store page
                // opens.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean(prefKey, true).apply();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException ex) {
                    // This second start is not inside a try, so on a device with neither a store
                    // app nor a browser, ActivityNotFoundException escapes from the click.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        builder.setNegativeButton(R.string.rating_later, null);
        builder.show();
    }
}
