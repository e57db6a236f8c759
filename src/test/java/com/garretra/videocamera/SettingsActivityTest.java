package com.garretra.videocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.garretra.camera.config.AppConfig;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.prefs.VideoPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        AppConfig.isTrialVersion = true;
    }

    /** Taps the on/off button of an OnOffSwitch. */
    public static void toggle(Activity activity, int switchId) {
        activity.findViewById(switchId).findViewById(R.id.imageButton).performClick();
    }

    /** Sets the open colour picker's red, green and blue sliders and presses its OK button. */
    public static void pickColor(int red, int green, int blue) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<SeekBar> sliders = new ArrayList<>();
        Button ok = null;
        for (View v : views) {
            if (v instanceof SeekBar) sliders.add((SeekBar) v);
            else if (v instanceof Button) ok = (Button) v;
        }
        int n = sliders.size();
        sliders.get(n - 3).setProgress(red);
        sliders.get(n - 2).setProgress(green);
        sliders.get(n - 1).setProgress(blue);
        ok.performClick();
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void storesEachSetting() {
        Application app = RuntimeEnvironment.getApplication();
        VideoPreferences.init(app);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        toggle(activity, R.id.switchExtraText);
        ((EditText) activity.findViewById(R.id.editTextExtraText)).setText("On the pier");
        activity.findViewById(R.id.checkboxDisplayText).performClick();
        toggle(activity, R.id.switchIncludeLocation);
        activity.findViewById(R.id.radioButtonSmallSize).performClick();
        activity.findViewById(R.id.radioButtonLocationDMS).performClick();
        activity.findViewById(R.id.radioButtonTextPositionUpperRight).performClick();
        activity.findViewById(R.id.relativeLayoutTextColor).performClick();
        pickColor(255, 0, 0);

        VideoPreferences.init(app);
        assertTrue(VideoPreferences.isIncludeExtraText());
        assertEquals("On the pier", VideoPreferences.getExtraText());
        assertTrue(VideoPreferences.isDisplayText());
        assertTrue(VideoPreferences.isIncludeLocation());
        assertEquals(2, VideoPreferences.getTextSize());
        assertEquals("3", VideoPreferences.getLocationOptions());
        assertEquals(3, VideoPreferences.getStampPosition());
        assertEquals(Color.RED, VideoPreferences.getTextColor());

        activity.findViewById(R.id.radioButtonLocationDecimal).performClick();
        VideoPreferences.init(app);
        assertEquals("0", VideoPreferences.getLocationOptions());
    }

    @Test
    public void upgradeButtonShowsOnlyInTheTrialBuild() {
        VideoPreferences.init(RuntimeEnvironment.getApplication());
        SettingsActivity trial = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View upgrade = trial.findViewById(R.id.buttonUpgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        assertEquals("market://details?id=com.garretra.timestampcamera",
                shadowOf(trial).getNextStartedActivity().getDataString());

        AppConfig.isTrialVersion = false;
        SettingsActivity full = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(full.findViewById(R.id.buttonUpgrade).isShown());
    }
}
