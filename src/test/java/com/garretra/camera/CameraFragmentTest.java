/*
 * Tests the camera2 capture screen: the CameraFragment in Camera2Activity's container queues JPEG
 * bytes for a worker that stamps and saves them, while the tests wait on its queue. A shadow
 * capture session records every single capture the screen asks for. openCamera registers a fake
 * back camera, then idles the camera thread to drive the opening steps. Settings are static, so
 * setUp resets the photo folder and the recorded captures for each test; openCamera needs start()
 * first, and awaitSaved must follow queuePhoto before any saved file is read.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.garretra.TestPhotos;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.ui.AutoFitView;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config line installs RecordingSession as the shadow for the platform's capture session in
 * every test of this class, and NATIVE graphics gives decoded bitmaps real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraFragmentTest.RecordingSession.class)
public class CameraFragmentTest {

    /** The capture session's shadow, which records each single capture the screen asks for. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * The list is static, so it is shared by every session and read by tests without reaching
         * a session object; setUp clears it so each test sees only its own requests.
         */
        static final List<CaptureRequest> captures = new ArrayList<CaptureRequest>();

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                              Handler handler) {
            captures.add(request);
            // Returns a fixed sequence id and never calls the callback, so no recorded capture
            // ever completes.
            return 1;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        CameraSettings.init(RuntimeEnvironment.getApplication());
        CameraSettings.setPhotoDirectory(folder.getRoot().getAbsolutePath());
        RecordingSession.captures.clear();
    }

    private static Camera2Activity start(Intent intent) {
        return Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
    }

    private static CameraFragment fragment(Camera2Activity activity) {
        // The fragment is found by the container it was added to.
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A back camera (4000x3000, preview 1440x1080, zoom up to 4, exposure -2..2), opened. */
    private static void openCamera(Camera2Activity activity) {
        StreamConfiguration[] sizes = {new StreamConfiguration(0x21, 4000, 3000, false),
                new StreamConfiguration(0x22, 1440, 1080, false), new StreamConfiguration(0x22, 640, 480, false)};
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        // The map is made directly from the size array, with empty duration arrays and null for
        // the remaining arguments.
        StreamConfigurationMap map = new StreamConfigurationMap(sizes, none, none, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, false);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<Integer>(-2, 2));
        // A step of 1/2 with the range -2 to 2 gives compensation from -1 to +1 in halves; one
        // step up shows as +0.5.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        // Only auto focus is listed, the mode a tap-to-focus trigger runs under.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CaptureRequest.CONTROL_AF_MODE_AUTO});
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // Robolectric draws no TextureView, so the test hands it the surface the system would
        TextureView texture = activity.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is called directly with a 1080x1920 portrait view, as the system would call
        // it once the surface exists.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        // Camera opened, then session configured, each on the camera thread
        Looper cameraLooper = fragment(activity).backgroundHandler.getLooper();
        shadowOf(cameraLooper).idle();
        shadowOf(cameraLooper).idle();
    }

    // A blue 400x300 picture as the camera hands it over
    private static byte[] jpeg() {
        return TestPhotos.jpeg(400, 300, Color.BLUE);
    }

    // Waits for the worker to stamp and save all queued photos, then runs what it hands back
    private static void awaitSaved(CameraFragment fragment) throws InterruptedException {
        // A 30-second deadline makes a stuck worker fail the assertions instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 30000;
        // Both are checked because a photo leaves the queue before its save ends; saving covers
        // that gap.
        while ((!fragment.photoQueue.isEmpty() || fragment.saving) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Results the worker posts to the main thread, such as the started preview, run only when
        // the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPictureIsQueuedStampedAndSaved() throws Exception {
        // A null intent is a plain launch, not a capture request.
        CameraFragment fragment = fragment(start(null));
        fragment.queuePhoto(jpeg());
        awaitSaved(fragment);

        File[] saved = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // outputPath names the last photo saved.
        assertEquals(saved[0].getAbsolutePath(), fragment.outputPath);
        // An original-date tag shows that the saver writes EXIF as well as the stamp.
        assertNotNull(new ExifInterface(saved[0].getAbsolutePath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        // The date is drawn in white at the lower right of the blue picture
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        int w = photo.getWidth(), h = photo.getHeight();
        // Only the lower-right quarter is searched, and any white pixel there counts.
        assertTrue(TestPhotos.whitePixels(photo, w / 2, h / 2, w, h) > 0);
    }

    @Test
    public void theCurrentLocationModeStampsTheGpsFix() throws Exception {
        CameraSettings.setIncludeLocation(true);
        CameraSettings.setLocationMode(1);
        Camera2Activity activity = start(null);
        // Location mode 1 makes the activity start GPSManager; Robolectric records the start but
        // runs no service, so the test builds one itself.
        assertEquals(GPSManager.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        ServiceController<GPSManager> gps = Robolectric.buildService(GPSManager.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(11.25);
        // A fix is simulated on the service's LocationManager, and the main looper is idled to
        // deliver it before the photo is queued.
        shadowOf(gps.get().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment fragment = fragment(activity);
        fragment.queuePhoto(jpeg());
        awaitSaved(fragment);
        // The service is destroyed only after the save, so the fix is there while the photo is
        // stamped.
        gps.destroy();

        File[] saved = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg"));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(saved[0].getAbsolutePath()).getLatLong(latLong));
        assertEquals(48.5, latLong[0], 0.001);
        assertEquals(11.25, latLong[1], 0.001);
    }

    @Test
    public void anImageCaptureRequestReturnsThePhotosUri() throws Exception {
        Camera2Activity activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        CameraFragment fragment = fragment(activity);
        fragment.queuePhoto(jpeg());
        awaitSaved(fragment);

        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        // The preview is started under the fragment's requestSavePhoto code, which is how its
        // result finds its way back.
        assertEquals(fragment.requestSavePhoto, preview.requestCode);
        assertEquals(SavePhotoActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(fragment.outputPath, preview.intent.getStringExtra("photoPath"));
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With no EXTRA_OUTPUT, the result data is a file URI to the saved photo, which stays in
        // place.
        assertEquals(Uri.fromFile(new File(fragment.outputPath)), shadowOf(activity).getResultIntent().getData());
        assertTrue(new File(fragment.outputPath).isFile());
    }

    @Test
    public void theVolumeKeysTakeAPictureOrChangeExposureOrZoom() {
        Camera2Activity activity = start(null);
        openCamera(activity);
        CameraSettings.setVolumeKeyAsShutter(true);
        // In shutter mode the key is consumed and asks the session for exactly one capture.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(1, RecordingSession.captures.size());

        CameraSettings.setVolumeKeyAsShutter(false);
        CameraSettings.setVolumeKeyAsExposure(true);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The exposure key records no new capture, so the count stays at 1.
        assertEquals(1, RecordingSession.captures.size());
        TextView message = activity.findViewById(R.id.textViewMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("+0.5", message.getText().toString());

        CameraSettings.setVolumeKeyAsExposure(false);
        CameraSettings.setVolumeKeyAsZoom(true);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One zoom press brings the overlay's zoom to 1.3, within the maximum of 4 set in
        // openCamera.
        assertEquals(1.3f, ((AutoFitView) activity.findViewById(R.id.overlay)).getZoom(), 0.001f);
    }

    @Test
    public void aTapFocusesThereAndTheOverlayFramesTheSpot() {
        Camera2Activity activity = start(null);
        openCamera(activity);
        AutoFitView overlay = activity.findViewById(R.id.overlay);
        // A touch that ends at (100, 120) on the overlay starts a focus: the first recorded
        // capture carries the AF trigger start.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 120, 0));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START,
                (int) RecordingSession.captures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        Rect spot = overlay.getFocusRect();
        assertEquals(100, spot.centerX());
        assertEquals(120, spot.centerY());
        Bitmap frame = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(frame));
        // The white frame is drawn at the pixel just inside the rectangle's top-left corner.
        assertEquals(Color.WHITE, frame.getPixel(spot.left + 1, spot.top + 1));
    }

    @Test
    public void settingsComeBackApplied() {
        Camera2Activity activity = start(null);
        CameraFragment fragment = fragment(activity);
        openCamera(activity);
        activity.findViewById(R.id.buttonSettings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(fragment.requestSettings, settings.requestCode);
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertTrue(settings.intent.getBooleanExtra("supportExposure", false));
        // Unlike in the legacy test, zoom is reported as supported, because openCamera set a
        // maximum digital zoom of 4.
        assertTrue(settings.intent.getBooleanExtra("supportZoom", false));

        CameraSettings.setExtraText("Site 7");
        CameraSettings.setExtraTextEnabled(true);
        CameraSettings.setDisplayText(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        TextView text = activity.findViewById(R.id.textViewText);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Site 7", text.getText().toString());
    }

    @Test
    public void theSwitchToVideoAsksForPermissionsThenOpensTheVideoCamera() {
        Camera2Activity activity = start(null);
        CameraFragment fragment = fragment(activity);
        activity.findViewById(R.id.buttonVideo).performClick();
        // While permissions are being asked for, leavingForVideo is set and the activity stays
        // open.
        assertTrue(fragment.leavingForVideo);
        assertEquals(fragment.requestPermissions, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        // Granting in the shadow application makes later permission checks pass; the result is
        // then delivered directly.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(fragment.requestPermissions, permissions, granted);
        // Once all three are granted, the flag clears, and the activity finishes and starts the
        // video camera by class name.
        assertFalse(fragment.leavingForVideo);
        assertTrue(activity.isFinishing());
        assertEquals("com.garretra.videocamera.AAVideoCameraActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWaitsForThePhotosBeingSaved() {
        Camera2Activity activity = start(null);
        CameraFragment fragment = fragment(activity);
        // While a save is running, back does nothing and shows no dialog.
        fragment.saving = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());

        fragment.saving = false;
        // A queued photo with empty bytes makes back show a waiting dialog instead of finishing.
        fragment.photoQueue.add(new CameraFragment.Photo(new byte[0], 0));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        fragment.photoQueue.clear();
        // With an empty queue and no save running, back finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
