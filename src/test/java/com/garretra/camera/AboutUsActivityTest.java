/*
 * Checks the about screen's menu for trial and full builds: which entries are listed, and what
 * each one starts when tapped. start() builds the activity and joins the row names with "|";
 * click() taps a row and returns the next started intent, or null. AppConfig.isTrialVersion is
 * static, so a test that changes it must restore it.
 */
package com.garretra.camera;

import static com.garretra.videocamera.SettingsActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.preference.PreferenceManager;
import android.widget.*;

import com.garretra.camera.config.AppConfig;
import com.garretra.timestampcamera.trial.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    private AboutUsActivity activity;
    private ListView list;

    @After
    public void tearDown() {
        // Restores the trial flag, which the first test and the other camera tests expect to be
        // true.
        AppConfig.isTrialVersion = true;
    }

    private String start() {
        activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        list = activity.findViewById(R.id.listViewMenus);
        StringBuilder names = new StringBuilder();
        // Each row is built through getView with no view to reuse, so the names are read without a
        // layout pass.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewName)).getText()).append('|');
        }
        return names.toString();
    }

    private Intent click(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void trialBuildListsEveryEntryAndEachOpensWhatItNames() {
        assertEquals("Upgrade|Rate this app|Contact us|Other apps|Share this app|SamplePublisher.example|", start());
        assertTrue(((TextView) activity.findViewById(R.id.versionName)).getText().toString().startsWith("Timestamp Camera Trial "));
        assertEquals("market://details?id=com.garretra.timestampcamera", click(0).getDataString());

        // The rate entry opens a dialog first instead of starting anything.
        assertNull(click(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the dialog click before the intent is read.
        idle();
        assertEquals("market://details?id=com.garretra.timestampcamera.trial", shadowOf(activity).getNextStartedActivity().getDataString());
        // Confirming also stores rating_key as true, which the second test shows hides the rate
        // entry.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rating_key", false));

        // Mail and share go through a chooser, so the real intent is in the chooser's
        // EXTRA_INTENT.
        Intent mail = click(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("admin@samplepublisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://search?q=pub:SamplePublisher", click(3).getDataString());
        Intent share = click(4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.garretra.timestampcamera.trial"));
        assertEquals("http://www.samplepublisher.example", click(5).getDataString());
    }

    @Test
    public void fullBuildOnceRatedHasNoUpgradeOrRateEntry() {
        AppConfig.isTrialVersion = false;
        // The preference is committed before the activity is built, so the list sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rating_key", true).commit();
        assertEquals("Contact us|Other apps|Share this app|SamplePublisher.example|", start());
    }
}
