/*
 * Round-trips one string through PrefsStore on Robolectric's application context: before any write
 * the caller's default comes back, after putString the stored value does.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void keepsStringsAndGivesTheDefaultForAMissingKey() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("0", PrefsStore.getString(context, "CameraID", "0"));
        PrefsStore.putString(context, "CameraID", "1");
        assertEquals("1", PrefsStore.getString(context, "CameraID", "0"));
    }
}
