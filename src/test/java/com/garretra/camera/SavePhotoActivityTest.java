package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.garretra.timestampcamera.trial.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePhotoActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SavePhotoActivity preview(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePhotoActivity.class)
                .putExtra("photoPath", photo.getAbsolutePath());
        return Robolectric.buildActivity(SavePhotoActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePhotoUprightAndSaveReturnsOk() throws Exception {
        File photo = PhotoFixtures.jpeg(folder.getRoot(), "a.jpg", 40, 30, 0xFFFF0000);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        SavePhotoActivity activity = preview(photo);
        Drawable shown = ((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable();
        assertEquals(30, shown.getIntrinsicWidth());
        assertEquals(40, shown.getIntrinsicHeight());

        PhotoFixtures.tap(activity, "Save");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelAndBackReturnCanceled() throws Exception {
        File photo = PhotoFixtures.jpeg(folder.getRoot(), "a.jpg");
        SavePhotoActivity activity = preview(photo);
        PhotoFixtures.tap(activity, "Cancel");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = preview(photo);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
