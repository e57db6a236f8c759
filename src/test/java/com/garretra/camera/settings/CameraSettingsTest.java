/*
 * Exercises CameraSettings' time offset and its list of location options. The camera clock is
 * moved the way the photo settings screen moves it, reloaded from preferences, and then read by
 * the date and time picker fragments. The location options are kept as a pipe-separated list of
 * indexes, edited one index at a time.
 */
package com.garretra.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.garretra.camera.ui.DatePickerFragment;
import com.garretra.camera.ui.TimePickerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Settings are initialised before the activity is built, so every test reads through a
        // loaded CameraSettings.
        CameraSettings.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // What the photo settings screen does with a chosen date or time: old minus new is added to
    // the offset.
    private static void choose(Calendar chosen) {
        CameraSettings.setTimeOffset(CameraSettings.getTimeOffset()
                + CameraSettings.getCameraTime() - chosen.getTimeInMillis());
    }

    @Test
    public void cameraTimeFollowsTheChosenDateAndTimeAndResets() {
        Calendar chosen = Calendar.getInstance();
        chosen.set(2020, Calendar.FEBRUARY, 3, 10, 15, 0);
        choose(chosen);
        // A second choice, 22:15 on the same day, checks that the offset accumulates: the camera
        // time must equal the last choice and not drift by the first.
        chosen.set(Calendar.HOUR_OF_DAY, 22);
        choose(chosen);
        // The 2000 ms tolerance allows for the real clock ticking between calls.
        assertEquals(chosen.getTimeInMillis(), CameraSettings.getCameraTime(), 2000);

        // kept across restarts, and the pickers open on the camera time
        CameraSettings.init(RuntimeEnvironment.getApplication());
        new DatePickerFragment().show(activity.getFragmentManager(), "date");
        // executePendingTransactions runs the fragment show right away, so the dialog exists
        // before it is looked up.
        activity.getFragmentManager().executePendingTransactions();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(2020, picker.getYear());
        assertEquals(Calendar.FEBRUARY, picker.getMonth());
        assertEquals(3, picker.getDayOfMonth());
        new TimePickerFragment().show(activity.getFragmentManager(), "time");
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        CameraSettings.setTimeOffset(0L);
        assertEquals(System.currentTimeMillis(), CameraSettings.getCameraTime(), 2000);
    }

    @Test
    public void locationOptionsAreAListOfIndexes() {
        CameraSettings.setLocationOptions("");
        CameraSettings.setLocationOption(3, true);
        CameraSettings.setLocationOption(10, true);
        // Enabling 3 again adds no duplicate, and disabling 0, which was never set, leaves the
        // list unchanged.
        CameraSettings.setLocationOption(3, true);
        CameraSettings.setLocationOption(0, false);
        assertTrue(CameraSettings.isLocationOptionEnabled(10));
        assertFalse(CameraSettings.isLocationOptionEnabled(1));
        // sameValue accepts the two indexes in the stored list and rejects a list missing one of
        // them.
        assertTrue(CameraSettings.sameValue("10|3", CameraSettings.getLocationOptions()));
        assertFalse(CameraSettings.sameValue("10", CameraSettings.getLocationOptions()));
        CameraSettings.setLocationOption(10, false);
        // Removing 10 leaves exactly "3" with no stray separator, and an empty list selects no
        // field.
        assertEquals("3", CameraSettings.getLocationOptions());
        assertFalse(CameraSettings.isGpsFieldSelected(0, ""));
    }
}
