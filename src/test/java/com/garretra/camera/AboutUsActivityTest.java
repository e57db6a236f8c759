package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.garretra.camera.config.AppConfig;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings.init(app);
        AppConfig.init(app);
    }

    @After
    public void tearDown() {
        AppConfig.isTrialVersion = true;
    }

    private String[] names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) adapter.getView(i, null, list).findViewById(R.id.textViewName)).getText().toString();
        }
        return names;
    }

    private Intent click(AboutUsActivity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void trialBuildListsEveryEntryAndEachOpensWhatItNames() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewMenus);
        assertEquals("[Upgrade, Rate this app, Contact us, Other apps, Share this app, SamplePublisher.example]",
                java.util.Arrays.toString(names(list)));
        assertTrue(((TextView) activity.findViewById(R.id.versionName)).getText().toString()
                .startsWith("Timestamp Camera Trial "));

        assertEquals("market://details?id=com.garretra.timestampcamera", click(activity, list, 0).getDataString());

        assertEquals(null, click(activity, list, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.garretra.timestampcamera.trial",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rating_key", false));

        Intent mail = click(activity, list, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("admin@samplepublisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("market://search?q=pub:SamplePublisher", click(activity, list, 3).getDataString());

        Intent share = click(activity, list, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.garretra.timestampcamera.trial"));

        assertEquals("http://www.samplepublisher.example", click(activity, list, 5).getDataString());
    }

    @Test
    public void fullBuildOnceRatedHasNoUpgradeOrRateEntry() {
        AppConfig.isTrialVersion = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rating_key", true).commit();
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("[Contact us, Other apps, Share this app, SamplePublisher.example]",
                java.util.Arrays.toString(names((ListView) activity.findViewById(R.id.listViewMenus))));
    }
}
