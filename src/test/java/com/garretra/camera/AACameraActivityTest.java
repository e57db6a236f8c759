/*
 * Runs the legacy-camera capture screen, AACameraActivity, under Robolectric against a shadow back
 * camera, with photos saved into a fresh temporary folder for each test. Tests hand JPEG bytes
 * straight to onPictureTaken, then check the saved files' pixels and EXIF, the views, the toast
 * and the intents the activity starts. Settings are static CameraSettings calls made before the
 * activity is built or between steps, so their order matters: a change made after setup only takes
 * effect when the code reads it again, as in the key handler or on the returned settings result.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretra.TestPhotos;
import com.garretra.autographcamera.AutographCameraActivity;
import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.ui.GalleryActivity;
import com.garretra.timestampcamera.TimestampCameraTrialActivity;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes bitmaps hold real pixels, which the white-pixel counts and colour
 * checks below read back from decoded JPEGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AACameraActivityTest {
    /**
     * A new folder per test, deleted afterwards, so photos saved by one test are never counted by
     * another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Camera id 0 is registered as back-facing with sensor orientation 90 before any activity
        // is built, so it is present from the activity's first lifecycle step.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        folder = temp.newFolder("photos");
        // The photo directory is a static setting, so each test points it at its own folder before
        // building the activity.
        CameraSettings.setPhotoDirectory(folder.getAbsolutePath());
    }

    // What the camera would hand over: a plain dark blue JPEG
    private static byte[] jpeg() {
        return TestPhotos.jpeg(640, 480, 0xFF203060);
    }

    private File[] photos() {
        // Only names ending in .jpg count as saved photos; setUp always creates the folder, so
        // listFiles does not return null here.
        return folder.listFiles((dir, name) -> name.endsWith(".jpg"));
    }

    @Test
    public void aPictureIsStampedAndSavedIntoThePhotoFolder() {
        // setup() drives the activity through create, start and resume, so its views exist for the
        // calls below.
        AACameraActivity activity = Robolectric.buildActivity(AACameraActivity.class).setup().get();
        activity.onPictureTaken(jpeg(), null);
        // A second picture in the same second is kept beside the first
        activity.onPictureTaken(jpeg(), null);

        File[] photos = photos();
        // Two files show that the second save in the same second took a name of its own instead of
        // overwriting the first.
        assertEquals(2, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getAbsolutePath());
        // The date is stamped in white at the lower right (the default position), nowhere else
        assertTrue(TestPhotos.whitePixels(photo, 320, 240, 640, 480) > 50);
        // For the 640x480 picture the two regions are its lower-right and upper-left quarters: the
        // stamp must put more than 50 white pixels in the first and none in the second.
        assertEquals(0, TestPhotos.whitePixels(photo, 0, 0, 320, 240));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonThumbnail).getVisibility());
    }

    @Test
    public void theCachedModeStampsTheLastKnownLocation() throws Exception {
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(48.5);
        known.setLongitude(11.25);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS fix is put in the shadow LocationManager before the activity is
        // built, so it is there when the photo is stamped.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        CameraSettings.setIncludeLocation(true);
        // Mode 0 is the cached mode named in the test, which reads the last known fix set above.
        CameraSettings.setLocationMode(0);
        AACameraActivity activity = Robolectric.buildActivity(AACameraActivity.class).setup().get();
        activity.onPictureTaken(jpeg(), null);

        float[] latLong = new float[2];
        // getLatLong returns false when the file has no GPS tags, so this proves they were
        // written; the 0.001 tolerance allows for rounding in EXIF's degree, minute and second
        // rationals.
        assertTrue(new ExifInterface(photos()[0].getAbsolutePath()).getLatLong(latLong));
        assertEquals(48.5, latLong[0], 0.001);
        assertEquals(11.25, latLong[1], 0.001);
    }

    @Test
    public void theVolumeKeysTakeAPictureOrSetTheExposureAsTheSettingsSay() {
        AACameraActivity activity = Robolectric.buildActivity(AACameraActivity.class).setup().get();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // With neither volume-key option set, onKeyDown returns false and leaves the key
        // unhandled.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));

        CameraSettings.setVolumeKeyAsExposure(true);
        // Although it is set after setup, the exposure option is read at key time; the key is
        // consumed, and the message shows one step up with its sign.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        // The shadow camera's exposure step is 0.5
        assertEquals("+0.5", ((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString());

        CameraSettings.setVolumeKeyAsExposure(false);
        CameraSettings.setVolumeKeyAsShutter(true);
        // The surface callback is called directly, with a null holder and a 640x480 size, before
        // the shutter key is pressed, since Robolectric creates no real preview surface.
        activity.surfaceCallback.surfaceChanged(null, 0, 640, 480);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        // The shadow camera hands over an empty JPEG, which can't be saved
        assertEquals(activity.getString(R.string.camera_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, photos().length);
    }

    @Test
    public void theTimestampScreensHoldTheCameraUpright() {
        Activity autograph = Robolectric.buildActivity(AutographCameraActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, autograph.getRequestedOrientation());
        assertFalse(AppConfig.isTrialVersion);
        // The trial screen last, so the process-wide flag is left at the trial build's value
        Activity trial = Robolectric.buildActivity(TimestampCameraTrialActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, trial.getRequestedOrientation());
        // The flag stays true when this test ends, the same value AboutUsActivityTest restores in
        // its tearDown.
        assertTrue(AppConfig.isTrialVersion);
    }

    @Test
    public void anImageCaptureRequestReturnsTheKeptPhotoOrCancels() throws Exception {
        // The caller's EXTRA_OUTPUT target; the shadow resolver writes whatever is opened on this
        // URI into stream.
        Uri output = Uri.parse("content://com.example.caller/photo.jpg");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
        AACameraActivity activity = Robolectric.buildActivity(AACameraActivity.class, request).setup().get();
        // Registered before the picture is taken, because the copy to the caller's URI is written
        // when the preview answers.
        shadowOf(activity.getContentResolver()).registerOutputStream(output, stream);
        activity.onPictureTaken(jpeg(), null);
        // The saved photo first goes to SavePhotoActivity for a result, with its path in the
        // photoPath extra; the caller gets nothing until that screen answers.
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SavePhotoActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(photos()[0].getAbsolutePath(), preview.intent.getStringExtra("photoPath"));
        // An OK answer makes the activity copy the photo to the caller's URI, return RESULT_OK
        // with that URI as data, and finish.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getData());
        byte[] copy = stream.toByteArray();
        // Bytes that decode as an image show that the photo itself was copied, not just a path.
        assertNotNull(BitmapFactory.decodeByteArray(copy, 0, copy.length));
        assertTrue(activity.isFinishing());

        // This request has no EXTRA_OUTPUT; a cancelled preview ends it with RESULT_CANCELED, and
        // the activity still finishes.
        AACameraActivity cancelled = Robolectric.buildActivity(AACameraActivity.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup().get();
        cancelled.onPictureTaken(jpeg(), null);
        preview = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(preview.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void theSettingsButtonOpensTheSettingsAndTheirChangesApply() {
        AACameraActivity activity = Robolectric.buildActivity(AACameraActivity.class).setup().get();
        // The settings button starts SettingsActivity for a result, passing what the camera
        // supports as boolean extras.
        activity.findViewById(R.id.imageButtonSettings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The shadow camera has exposure compensation and no zoom
        assertTrue(settings.intent.getBooleanExtra("supportExposure", false));
        assertFalse(settings.intent.getBooleanExtra("supportZoom", true));

        // The settings are written directly, as the settings screen would; the OK result then
        // makes the activity read them again and show the extra text.
        CameraSettings.setExtraText("Site 7");
        CameraSettings.setExtraTextEnabled(true);
        CameraSettings.setDisplayText(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        TextView text = activity.findViewById(R.id.textViewText);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Site 7", text.getText().toString());
    }

    @Test
    public void theThumbnailShowsTheLatestPhotoUprightAndOpensTheGallery() throws Exception {
        // A photo stored on its side (left half red, right half blue) that EXIF turns upright
        Bitmap sideways = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The canvas is filled red first; the clip then limits the blue fill to the right half, x
        // 200 to 400.
        Canvas canvas = new Canvas(sideways);
        canvas.drawColor(Color.RED);
        canvas.clipRect(200, 0, 400, 300);
        canvas.drawColor(Color.BLUE);
        File photo = new File(folder, "upright.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            sideways.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // ROTATE_90 means the stored 400x300 picture is shown turned 90 degrees clockwise, 300
        // wide and 400 high, so its red left half ends up on top.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // The activity reads the newest photo at setup, so it is built only after the file and its
        // EXIF are written.
        AACameraActivity activity = Robolectric.buildActivity(AACameraActivity.class).setup().get();
        // Turned a quarter clockwise, the red half is on top
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageButtonThumbnail))
                .getDrawable()).getBitmap();
        // Points near the top centre and lower left are checked within a tolerance of 16, allowing
        // for JPEG and scaling error.
        assertTrue(TestPhotos.near(Color.RED, thumbnail.getPixel(100, 20), 16));
        assertTrue(TestPhotos.near(Color.BLUE, thumbnail.getPixel(20, 108), 16));

        activity.findViewById(R.id.imageButtonThumbnail).performClick();
        // The gallery is started plainly, not for a result, with the photo folder in its directory
        // extra.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), gallery.getStringExtra("directory"));
    }
}
