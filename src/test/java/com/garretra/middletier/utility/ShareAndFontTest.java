/*
 * Runs ShareHelper and FontUtils against a plain Robolectric activity. The share call is caught as
 * the next started activity and its nested send intent is read back. The font lookup is checked to
 * hand back the caller's fallback typeface object itself.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screens' share entry and the stamp font, both taken from a screen's context. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndFontTest {

    @Test
    public void sharesTheStoreLinkOfThePackage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper.shareApp(activity, "com.example.app");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text is the store link
        // built from the package name passed in.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMissingFontFallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty name and an asset that doesn't exist both give the very fallback object,
        // checked by identity.
        assertSame(Typeface.SERIF, FontUtils.getTypeface(activity.getAssets(), "", Typeface.SERIF));
        assertSame(Typeface.SERIF, FontUtils.getTypeface(activity.getAssets(), "None.ttf", Typeface.SERIF));
    }
}
