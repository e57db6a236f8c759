/*
 * Drives the text border dialog end to end in Robolectric. It shows the dialog against a label,
 * ticks the border checkbox, moves the width slider and presses OK. It then reloads CameraSettings
 * to confirm the choice reached storage and the label. The color is read beforehand because the
 * dialog is never asked to change it, so it must come back unchanged.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TextBorderDialogTest {

    @Test
    public void okStoresTheBorderAndUpdatesTheLabel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraSettings.init(activity);
        int color = CameraSettings.getTextBorderColor();
        TextView label = new TextView(activity);

        // The dialog is opened through its own show(), and ShadowAlertDialog then hands back the
        // AlertDialog that is showing.
        new TextBorderDialog(activity, label, false).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBoxTextBorder)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.seekBarBorderWidth)).setProgress(4);
        // Slider progress 4 reads as width 5, so the label shows progress plus one, and 5 is the
        // value the test expects in storage.
        assertEquals("Border width: 5", ((TextView) dialog.findViewById(R.id.textViewBorderWidth)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-looper work lets the OK handling finish before the settings are
        // reloaded.
        shadowOf(Looper.getMainLooper()).idle();

        // Read back from the stored preferences, not the cached fields.
        CameraSettings.init(activity);
        assertTrue(CameraSettings.isTextBorder());
        assertEquals(5, CameraSettings.getTextBorderWidth());
        assertEquals(color, CameraSettings.getTextBorderColor());
        assertEquals("Add text border? Yes", label.getText().toString());
    }
}
