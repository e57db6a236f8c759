package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.garretra.camera.ui.ExtendedViewPager;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImagesActivityTest {

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private File[] photos = new File[8];
    private ViewImagesActivity activity;
    private ExtendedViewPager pager;

    @Before
    public void setUp() throws Exception {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Cam");
        for (int i = 0; i < photos.length; i++) {
            photos[i] = PhotoFixtures.jpeg(dir, "p" + i + ".jpg", 40, 30, COLORS[i % 3]);
            photos[i].setLastModified(1_000_000_000_000L - i * 60_000L);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImagesActivity.class)
                .putExtra("directory", dir.getAbsolutePath())
                .putExtra("currentItem", "1");
        activity = Robolectric.buildActivity(ViewImagesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.viewPager);
    }

    /** Lets the pager's scroll run to its end, frame by frame as drawing would. */
    private void settle() {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** The page the pager shows. */
    private ImageView shownPage() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return (ImageView) page;
            }
        }
        throw new AssertionError("No page shown");
    }

    /** The colour of the photo on the page the pager shows. */
    private int shownColor() {
        return ((BitmapDrawable) shownPage().getDrawable()).getBitmap().getPixel(20, 15);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    @Test
    public void showsThePhotoItWasOpenedAtAndSwipesWithTheStrip() {
        assertEquals(1, pager.getCurrentItem());
        assertTrue(near(Color.GREEN, shownColor()));
        View taskBar = activity.findViewById(R.id.layoutTaskBar);
        TwoWayView strip = activity.findViewById(R.id.listViewGallery);
        assertEquals(View.GONE, taskBar.getVisibility());

        // A tap on the photo brings the task bar and the strip
        shownPage().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(near(Color.BLUE, shownColor()));
        assertEquals(View.VISIBLE, taskBar.getVisibility());
        // The strip has scrolled to the photo shown
        assertEquals(2, strip.getFirstVisiblePosition());
    }

    @Test
    public void deletesAndSharesTheCurrentPhoto() {
        shownPage().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PhotoFixtures.tap(activity, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.garretra.timestampcamera.trial.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Cam/p1.jpg"));

        PhotoFixtures.tap(activity, "Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(photos[1].exists());
        assertTrue(photos[0].exists() && photos[2].exists());
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(near(Color.RED, shownColor()));
    }
}
