/*
 * Drives SettingsActivity through its on/off switches, check boxes, radio buttons, text field and
 * colour picker, then reloads VideoPreferences from the application to check what each control
 * stored. The public static helpers find views by resource id or by shown text and walk the colour
 * dialog's view tree. tearDown restores the static trial flag that the upgrade test changes.
 */
package com.garretra.videocamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Color;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.garretra.camera.config.AppConfig;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.prefs.VideoPreferences;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static and shared by all tests, so it returns to the trial value.
        AppConfig.isTrialVersion = true;
    }

    public static void idle() {
        // Runs the main looper's pending tasks so posted click effects happen before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the on/off button of an OnOffSwitch. */
    public static void toggle(Activity activity, int switchId) {
        activity.findViewById(switchId).findViewById(R.id.imageButton).performClick();
    }

    /** Clicks the button that shows the string. */
    public static void clickText(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        // Only Buttons are clicked, so a caption with the same text is passed over; if several
        // buttons show the string, each is clicked.
        for (View v : found) if (v instanceof Button) v.performClick();
        idle();
    }

    /** Whether the screen shows a text that reads the string alone, as a caption does. */
    public static boolean showsCaption(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any text that contains the string, ignoring case, so the
        // equality check keeps only views reading the string alone, and isShown drops hidden ones.
        for (View v : found) if (v.isShown() && ((TextView) v).getText().toString().equals(activity.getString(stringId))) return true;
        return false;
    }

    /** Sets the open colour picker's red, green and blue sliders and presses its OK button. */
    public static void pickColor(int red, int green, int blue) {
        ArrayList<View> views = new ArrayList<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ArrayList<SeekBar> sliders = new ArrayList<>();
        // Breadth-first walk: the list grows while it is scanned, since each ViewGroup appends its
        // children, so it ends holding every view of the dialog in level order.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof SeekBar) sliders.add((SeekBar) v);
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
        }
        // The last three sliders found are taken as red, green and blue in that order; any earlier
        // slider in the dialog is left alone.
        int n = sliders.size();
        sliders.get(n - 3).setProgress(red);
        sliders.get(n - 2).setProgress(green);
        sliders.get(n - 1).setProgress(blue);
        // Clicks every Button the walk found, the OK button among them.
        for (View v : views) if (v instanceof Button) v.performClick();
    }

    @Test
    public void storesEachSetting() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The text colour caption shows on the screen before any change is made.
        assertTrue(showsCaption(activity, R.string.text_color));
        toggle(activity, R.id.switchExtraText);
        ((EditText) activity.findViewById(R.id.editTextExtraText)).setText("On the pier");
        activity.findViewById(R.id.checkboxDisplayText).performClick();
        toggle(activity, R.id.switchIncludeLocation);
        activity.findViewById(R.id.radioButtonSmallSize).performClick();
        activity.findViewById(R.id.radioButtonLocationDMS).performClick();
        activity.findViewById(R.id.radioButtonTextPositionUpperRight).performClick();
        activity.findViewById(R.id.relativeLayoutTextColor).performClick();
        pickColor(255, 0, 0);

        // init reads the stored preferences again, so the checks see what the controls wrote.
        VideoPreferences.init(app);
        assertTrue(VideoPreferences.isIncludeExtraText() && VideoPreferences.isDisplayText() && VideoPreferences.isIncludeLocation());
        assertEquals("On the pier", VideoPreferences.getExtraText());
        // Small size stores 2, the DMS format stores "3", upper right stores position 3, and the
        // picked 255, 0, 0 reads back as Color.RED.
        assertEquals(2, VideoPreferences.getTextSize());
        assertEquals("3", VideoPreferences.getLocationOptions());
        assertEquals(3, VideoPreferences.getStampPosition());
        assertEquals(Color.RED, VideoPreferences.getTextColor());
        activity.findViewById(R.id.radioButtonLocationDecimal).performClick();
        VideoPreferences.init(app);
        // Switching to decimal stores "0", which is read after another init.
        assertEquals("0", VideoPreferences.getLocationOptions());
    }

    @Test
    public void upgradeButtonShowsOnlyInTheTrialBuild() {
        SettingsActivity trial = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View upgrade = trial.findViewById(R.id.buttonUpgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        // The upgrade button opens the store page of the package without the trial suffix.
        assertEquals("market://details?id=com.garretra.timestampcamera", shadowOf(trial).getNextStartedActivity().getDataString());
        // The flag is read when the screen is built, so a new activity is needed to see the button
        // gone.
        AppConfig.isTrialVersion = false;
        assertEquals(View.GONE, Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.buttonUpgrade).getVisibility());
    }
}
