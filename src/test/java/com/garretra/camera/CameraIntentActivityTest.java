/*
 * Checks that the capture screen hands the photo straight to another camera app once it has been
 * created, started and resumed. The next activity it starts for a result must carry the
 * image-capture action and request code 100.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraIntentActivityTest {

    @Test
    public void handsTheCaptureToAnotherCameraApp() {
        CameraIntentActivity activity = Robolectric.buildActivity(CameraIntentActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(100, started.requestCode);
    }
}
