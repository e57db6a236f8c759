package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garretra.camera.date.DateFormatLoader;
import com.garretra.camera.model.DateFormatEntry;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Before
    public void setUp() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        CameraSettings.init(RuntimeEnvironment.getApplication());
    }

    private DialogActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), DialogActivity.class);
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void returnsTheChosenColourEffect() {
        DialogActivity activity = start(new Intent()
                .putExtra(DialogActivity.EXTRA_TYPE, DialogActivity.TYPE_COLOR_EFFECT)
                .putStringArrayListExtra(DialogActivity.EXTRA_SUPPORTED_COLOR_EFFECTS,
                        new ArrayList<>(Arrays.asList("none", "mono", "sepia")))
                .putExtra(DialogActivity.EXTRA_COLOR_EFFECT, "mono"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listViewMenu);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("sepia", shadowOf(activity).getResultIntent()
                .getStringExtra(DialogActivity.EXTRA_SELECTED_COLOR_EFFECT));
    }

    @Test
    public void storesTheDateFormatAndExtraText() {
        DateFormatLoader loader = new DateFormatLoader(RuntimeEnvironment.getApplication());
        DateFormatEntry custom = new DateFormatEntry();
        custom.setId(loader.getNextId());
        custom.setFormat("yyyy");
        loader.add(custom);
        CameraSettings.setDateFormat(custom.getId());
        CameraSettings.setExtraText("Old");

        DialogActivity activity = start(new Intent()
                .putExtra(DialogActivity.EXTRA_TYPE, DialogActivity.TYPE_EDIT_SETTINGS));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner formats = dialog.findViewById(R.id.spinnerDateFormat);
        EditText text = dialog.findViewById(R.id.editTextExtraText);
        // none, 14 presets, then the custom format
        assertEquals(16, formats.getCount());
        assertEquals(15, formats.getSelectedItemPosition());
        assertEquals("Old", text.getText().toString());

        formats.setSelection(3);
        text.setText("Hello");
        dialog.findViewById(R.id.switchExtraText).findViewById(R.id.imageButton).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, CameraSettings.getDateFormat());
        assertEquals("Hello", CameraSettings.getExtraText());
        assertTrue(CameraSettings.isExtraTextEnabled());
        assertTrue(activity.isFinishing());
    }
}
