package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewSingleImageActivityTest {

    @Test
    public void showsAPhotoAtScreenSizeAndDeletesIt() throws Exception {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        FakeMediaStore mediaStore = FakeMediaStore.install();
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Halved, it would be a screen wide but not a screen high, so it is decoded whole.
        File photo = PhotoFixtures.jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures"),
                "tall.jpg", 2 * screen.widthPixels, 2 * screen.heightPixels - 2, Color.GRAY);
        mediaStore.add(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewSingleImageActivity.class)
                .putExtra("photoPath", photo.getAbsolutePath());
        ViewSingleImageActivity activity =
                Robolectric.buildActivity(ViewSingleImageActivity.class, intent).setup().get();

        Drawable shown = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        assertEquals(2 * screen.widthPixels, shown.getIntrinsicWidth());

        PhotoFixtures.tap(activity, "Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
        assertEquals(0, mediaStore.count());
        assertTrue(activity.isFinishing());
    }
}
