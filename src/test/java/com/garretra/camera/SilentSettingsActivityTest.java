/*
 * Robolectric tests of the silent settings screen. Checkboxes and the volume-key spinner write
 * through to CameraSettings, and the spinner's positions depend on which of exposure and zoom the
 * intent says the camera supports. A second test follows the photo folder row into
 * SelectFolderActivity, moves through folders by name and hands the picker's result back to the
 * settings screen. setUp reinitialises ResourceStrings and CameraSettings before each test, and
 * the tests set the stored volume-key flags before opening screens that read them.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.SelectFolderActivity;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SilentSettingsActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        CameraSettings.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The two extras decide which volume-key rows exist, and so what each spinner position means.
     */
    private static SilentSettingsActivity start(boolean exposure, boolean zoom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SilentSettingsActivity.class)
                .putExtra("supportExposure", exposure).putExtra("supportZoom", zoom);
        return Robolectric.buildActivity(SilentSettingsActivity.class, intent).setup().get();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Selection listeners run from the main looper, so it is idled before the caller reads the
        // stored setting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first row whose item equals the name, with a null view. A name that is not listed
     * fails, with the name as message.
     */
    private static void clickFolder(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void storesVibrationRotationAndVolumeKey() {
        SilentSettingsActivity activity = start(true, true);
        ((CheckBox) activity.findViewById(R.id.checkBoxVibration)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxRotatePhoto)).setChecked(true);
        Spinner spinner = activity.findViewById(R.id.spinnerVolumeKeyUsage);
        // With both modes supported, position 3 is zoom and position 2 is exposure.
        select(spinner, 3);

        CameraSettings.init(RuntimeEnvironment.getApplication());
        assertTrue(CameraSettings.isVibrateOnPictureTaken());
        assertTrue(CameraSettings.isRotatePhoto());
        assertTrue(CameraSettings.isVolumeKeyAsZoom());
        assertFalse(CameraSettings.isVolumeKeyAsShutter() || CameraSettings.isVolumeKeyAsExposure());

        // Checked without another reload, so the change must show at once.
        select(spinner, 2);
        assertTrue(CameraSettings.isVolumeKeyAsExposure());
        assertFalse(CameraSettings.isVolumeKeyAsZoom());

        // Without exposure support, position 2 is zoom, both when shown and when chosen.
        CameraSettings.setVolumeKeyAsExposure(false);
        CameraSettings.setVolumeKeyAsZoom(true);
        // With exposure unsupported, stored zoom sits at position 2, where exposure would be if
        // both were supported.
        Spinner zoomOnly = start(false, true).findViewById(R.id.spinnerVolumeKeyUsage);
        assertEquals(2, zoomOnly.getSelectedItemPosition());
        assertEquals("Volume key zooms", zoomOnly.getSelectedItem());
        // Position 1 is shutter, and choosing it clears zoom.
        select(zoomOnly, 1);
        assertTrue(CameraSettings.isVolumeKeyAsShutter());
        assertFalse(CameraSettings.isVolumeKeyAsZoom());

        // A mode that this camera lacks shows as none, not as another mode
        for (boolean exposureStored : new boolean[] {true, false}) {
            // Shutter is cleared so only the lacking mode is stored: exposure with a zoom-only
            // screen, zoom with an exposure-only one.
            CameraSettings.setVolumeKeyAsShutter(false);
            CameraSettings.setVolumeKeyAsExposure(exposureStored);
            CameraSettings.setVolumeKeyAsZoom(!exposureStored);
            Spinner lacking = start(!exposureStored, exposureStored).findViewById(R.id.spinnerVolumeKeyUsage);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, lacking.getSelectedItemPosition());
        }
    }

    @Test
    public void storesTheFolderChosenInTheFolderPicker() throws Exception {
        File root = temp.getRoot();
        // a and b sit side by side so the picker can go into a, back up and then into b.
        new File(root, "a").mkdir();
        File chosen = new File(root, "b");
        chosen.mkdir();
        // A photo folder that isn't there yet opens the picker at its nearest existing parent.
        CameraSettings.setPhotoDirectory(new File(root, "gone/photos").getPath());
        // A document tree chosen before is left for the plain folder picked here
        CameraSettings.setUsingDocumentTree(true);

        SilentSettingsActivity activity = start(false, false);
        activity.findViewById(R.id.relativeLayoutPhotoFolder).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectFolderActivity.class.getName(), request.intent.getComponent().getClassName());

        SelectFolderActivity picker = Robolectric.buildActivity(SelectFolderActivity.class, request.intent)
                .setup().get();
        TextView shown = picker.findViewById(R.id.textViewCurrentFolder);
        ListView folders = picker.findViewById(R.id.listViewFolders);
        // Neither gone/photos nor gone exists, so the picker opens at root.
        assertEquals(root.getAbsolutePath(), shown.getText().toString());
        clickFolder(folders, "a");
        assertEquals(new File(root, "a").getAbsolutePath(), shown.getText().toString());
        // Up goes from a back to root, where b is listed.
        picker.findViewById(R.id.buttonFolderUp).performClick();
        clickFolder(folders, "b");
        picker.findViewById(R.id.buttonSelectFolder).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed to the settings screen by hand, since the two
        // activities are built on their own.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(chosen.getAbsolutePath(), CameraSettings.getPhotoDirectory());
        // Picking a plain folder clears the earlier document-tree choice.
        assertFalse(CameraSettings.isUsingDocumentTree());
        assertEquals(chosen.getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.textViewPhotoDirectory)).getText().toString());
    }
}
