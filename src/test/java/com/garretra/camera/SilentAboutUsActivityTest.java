/*
 * Robolectric test of the about screen's menu. It reads each row's title through the adapter,
 * clicks rows, and checks the intent each one starts, taking the inner intent out of a chooser.
 * Rating needs a confirmation dialog first, and once it is confirmed a stored rating_key flag
 * removes that row from the next screen.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SilentAboutUsActivityTest {

    @Before
    public void setUp() {
        // Set up with the application before each test, before the screen is created.
        ResourceStrings.init(RuntimeEnvironment.getApplication());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built through the adapter, not read from the list's children, so rows that
            // are not laid out still count.
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        }
        return titles;
    }

    private static Intent click(SilentAboutUsActivity activity, ListView list, int position) {
        // The row view is built new for the click. A chooser is unwrapped to its EXTRA_INTENT so
        // the caller checks the real target, not the chooser.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void listsItsEntriesAndOpensWhatEachNames() {
        SilentAboutUsActivity activity = Robolectric.buildActivity(SilentAboutUsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewMenus);
        assertEquals(Arrays.asList("Rate this app", "Like us", "Contact us", "Other apps",
                "examplestudio.example", "Share this app"), titles(list));
        assertEquals("Silent Camera 1.0",
                ((TextView) activity.findViewById(R.id.versionName)).getText().toString());

        // Row 0 is rating; it opens a dialog instead of starting an intent.
        list.performItemClick(null, 0, 0);
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the positive button run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.examplestudio.bestsilentcamera",
                shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals("http://www.facebook.com/examplestudio", click(activity, list, 1).getDataString());
        assertEquals("admin@examplestudio.example",
                click(activity, list, 2).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://search?q=pub:ExampleStudio", click(activity, list, 3).getDataString());
        assertEquals("http://www.examplestudio.example", click(activity, list, 4).getDataString());
        assertTrue(click(activity, list, 5).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("com.examplestudio.bestsilentcamera"));

        // Once rated, the screen no longer offers the rate entry.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rating_key", false));
        SilentAboutUsActivity again = Robolectric.buildActivity(SilentAboutUsActivity.class).setup().get();
        // With rating_key stored, the rows move up by one and Like us comes first.
        assertEquals("Like us", titles(again.findViewById(R.id.listViewMenus)).get(0));
    }
}
