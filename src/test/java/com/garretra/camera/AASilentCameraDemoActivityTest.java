/*
 * Tests the silent-camera demo screen against a temporary picture folder. One test checks how the
 * screen picks, turns and frames the newest photo as its thumbnail. The other checks how a
 * burst-select message on the static uiHandler leads through a confirmation dialog to
 * BurstShotsSelectActivity, which deletes the photos left unticked. Photos are written to disk
 * with set modification times, and those times decide which photo is newest.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.garretra.TestPhotos;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.silentcamera.BurstShotsSelectActivity;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AASilentCameraDemoActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Strings and settings are initialised with the application before any setting is written,
        // since CameraSettings is static and shared by every test.
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        CameraSettings.init(RuntimeEnvironment.getApplication());
        CameraSettings.setPhotoDirectory(temp.getRoot().getAbsolutePath());
    }

    /** A 40 x 20 JPEG, left half red and right half blue. */
    private File photo(String name, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas right = new Canvas(bitmap);
        // The clip confines the blue fill to the right half, x 20 to 40, leaving the left half
        // red.
        right.clipRect(20, 0, 40, 20);
        right.drawColor(Color.BLUE);
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the colours close to pure red and blue for the checks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Times are in milliseconds; a later time makes the photo newer.
        file.setLastModified(modified);
        return file;
    }

    private static boolean near(int expected, int actual) {
        // The tolerance is wider than in the other camera tests, for a 40x20 JPEG enlarged into
        // the thumbnail.
        return TestPhotos.near(expected, actual, 60);
    }

    @Test
    public void showsTheNewestPhotoFramedAndHidesTheThumbnailForAnEmptyFolder() throws Exception {
        AASilentCameraDemoActivity demo = Robolectric.buildActivity(AASilentCameraDemoActivity.class).setup().get();
        // With no photos the thumbnail is made INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, demo.btnThumbnail.getVisibility());

        photo("older.jpg", 1_000_000L);
        File newest = photo("newest.jpg", 2_000_000L);
        // The newest photo was taken turned: its EXIF says to show it turned 90 degrees clockwise.
        ExifInterface exif = new ExifInterface(newest.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // saveAttributes rewrites the file and changes its modification time, so the intended time
        // is set again.
        newest.setLastModified(2_000_000L);

        // A new activity is built because the folder is read when the screen starts.
        demo = Robolectric.buildActivity(AASilentCameraDemoActivity.class).setup().get();
        assertEquals(View.VISIBLE, demo.btnThumbnail.getVisibility());
        Bitmap thumbnail = ((BitmapDrawable) demo.btnThumbnail.getDrawable()).getBitmap();
        // The thumbnail is 100 pixels wide; x 50 is its middle, and y 38 and 62 fall in the upper
        // and lower halves of the turned photo inside the white frame.
        assertEquals(100, thumbnail.getWidth());
        // The white frame round the photo; the photo turned, red on top and blue below.
        assertTrue(near(Color.WHITE, thumbnail.getPixel(3, 3)));
        assertTrue(near(Color.RED, thumbnail.getPixel(50, 38)));
        assertTrue(near(Color.BLUE, thumbnail.getPixel(50, 62)));
    }

    @Test
    public void burstMessageOpensTheBurstScreenWhichKeepsTheTickedPhotos() throws Exception {
        File a = photo("a.jpg", 1_000_000L);
        File b = photo("b.jpg", 2_000_000L);
        File c = photo("c.jpg", 3_000_000L);
        AASilentCameraDemoActivity demo = Robolectric.buildActivity(AASilentCameraDemoActivity.class).setup().get();
        // photoPaths is private, so reflection swaps in a list holding the three photos.
        Field paths = AASilentCameraDemoActivity.class.getDeclaredField("photoPaths");
        paths.setAccessible(true);
        // A name without a folder is taken in the picture folder.
        paths.set(demo, new ArrayList<>(Arrays.asList(a.getPath(), "b.jpg", c.getPath())));

        // The message is posted to the static handler; idling the main looper runs it and shows
        // the dialog.
        AASilentCameraDemoActivity.uiHandler.sendEmptyMessage(AASilentCameraDemoActivity.MSG_SHOW_BURST_SELECT);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled again so that what the positive click posts runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(demo).getNextStartedActivityForResult();
        assertEquals(AASilentCameraDemoActivity.REQUEST_CODE_BURST_SELECT, request.requestCode);

        // The burst screen is built from the exact intent the demo sent.
        BurstShotsSelectActivity burst = Robolectric.buildActivity(BurstShotsSelectActivity.class, request.intent)
                .setup().get();
        GridView grid = burst.findViewById(R.id.gridViewBurstShots);
        assertEquals(3, grid.getAdapter().getCount());
        ((CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkBoxKeep)).setChecked(false);
        // Row 1 holds b, unticked above; keeping the selection deletes only b, even though the
        // list named it without a folder.
        burst.findViewById(R.id.buttonKeepSelected).performClick();

        assertTrue(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertTrue(burst.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(burst).getResultCode());
    }
}
