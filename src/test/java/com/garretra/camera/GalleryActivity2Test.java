package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.garretra.timestampcamera.trial.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivity2Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsThePhotoWithThePagerOfItsFolder() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaStore mediaStore = FakeMediaStore.install();
        File dir = folder.newFolder("Cam");
        mediaStore.add(PhotoFixtures.jpeg(dir, "a.jpg"));
        File opened = PhotoFixtures.jpeg(dir, "b.jpg", 40, 30, Color.BLUE);
        mediaStore.add(opened);
        mediaStore.add(PhotoFixtures.jpeg(folder.newFolder("Other"), "c.jpg"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity2.class)
                .putExtra("photoPath", opened.getAbsolutePath());
        GalleryActivity2 activity = Robolectric.buildActivity(GalleryActivity2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        ImageView photo = activity.findViewById(R.id.imageViewPhoto);
        assertNotNull(photo.getDrawable());
        int pixel = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 15);
        assertEquals(255, Color.blue(pixel), 16);
    }
}
