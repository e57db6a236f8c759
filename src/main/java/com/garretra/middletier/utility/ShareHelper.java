/*
 * Opens the system share sheet with a store link for a package, so the user can send it through
 * any app that takes text.
 */
package com.garretra.middletier.utility;

import android.app.Activity;
import android.content.Intent;

import com.garretra.timestampcamera.trial.R;

public class ShareHelper {

    /**
     * Offers the store link of the given package to any app that sends text.
     */
    public static void shareApp(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The link is built from packageName as given, with no check that such a package exists.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        // The chooser is always shown, with the app's own title, even when only one app can take
        // the text.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_via)));
    }
}
