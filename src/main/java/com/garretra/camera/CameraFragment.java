/*
 * Drives a camera2 photo screen. onResume starts a background thread and opens the camera once the
 * TextureView has a surface; stateCallback then builds one capture session holding both the
 * preview surface and the JPEG ImageReader, and updatePreview keeps a repeating request running on
 * it. Focus mode and regions, zoom and exposure live in fields that applySettings writes into both
 * the preview request and every still request, so a picture matches the preview. Each still is
 * copied into photoQueue with the current rotation and location, and a single-thread executor
 * saves them in order and posts each path to the main thread. onPause closes the camera before
 * stopping the background thread, and onDestroy shuts the executor down.
 */
package com.garretra.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.ui.AutoFitTextureView;
import com.garretra.camera.ui.AutoFitView;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.AAVideoCameraActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The photo camera on the camera2 API, hosted by Camera2Activity: the back camera's preview on the
 * AutoFitTextureView with the AutoFitView overlay (tap focus, grid, zoom), the shutter (button,
 * ENTER or a volume key), exposure and zoom from the volume keys, settings and the switch to the
 * video camera. Each JPEG goes on photoQueue; one background worker stamps and saves them in turn
 * as the Camera1 screen does (AACameraActivity.savePhoto). The activity starts what returns to it
 * (settings, the photo preview of an image-capture request, permissions) under the request codes
 * held here.
 */
public class CameraFragment extends Fragment implements LocationCallback {
    /**
     * Request codes that the hosting activity receives in its results, since openSettings,
     * onPhotoSaved and switchToVideoMode start their requests on the activity rather than on this
     * fragment.
     */
    public final int requestSettings = 1355;
    /**
     * Used by onPhotoSaved for SavePhotoActivity in an image-capture request.
     */
    public final int requestSavePhoto = 1357;
    /**
     * Used by switchToVideoMode when a camera, storage or audio permission is missing.
     */
    public final int requestPermissions = 1359;
    // Tenths of the way from no zoom to the camera's largest, one per volume key press
    private static final float ZOOM_STEPS = 10f;

    /**
     * A picture waiting to be stamped: its JPEG and the degrees clockwise it must turn to stand
     * upright.
     */
    static class Photo {
        final byte[] jpeg;
        /**
         * Fixed when the image arrives; it is not read again when the worker saves the photo.
         */
        final int rotation;

        Photo(byte[] jpeg, int rotation) {
            this.jpeg = jpeg;
            this.rotation = rotation;
        }
    }

    /**
     * Filled on the camera's background thread and emptied on the worker thread, hence a
     * concurrent queue; each save task takes exactly one entry, so entries and tasks stay matched
     * one to one.
     */
    public final Queue<Photo> photoQueue = new ConcurrentLinkedQueue<Photo>();
    // True while the worker writes a photo, which it has taken off the queue
    public volatile boolean saving = false;
    // The latest saved photo, which an image-capture request returns
    public String outputPath = null;
    // Set while the permissions for the video camera are asked for
    public boolean leavingForVideo = false;
    // The video camera keeps the GPS running when the user switches to it
    private boolean switchingToVideo = false;
    // The current GPS fix, stamped when the settings include the current location
    private volatile Location lastLocation = null;

    private AutoFitTextureView textureView;
    private AutoFitView overlay;
    private TextView watermarkText;
    private TextView messageText;
    /**
     * Main-thread handler; results from the background thread and the worker are posted through it
     * before they touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A new thread on each onResume, quit and joined in onPause; camera callbacks and still images
     * arrive on it.
     */
    private HandlerThread backgroundThread;
    /**
     * Null while paused, which openCamera takes as a reason not to open.
     */
    Handler backgroundHandler;
    /**
     * A single thread, so photos are saved in the order they were queued; it is created in
     * onCreate and shut down in onDestroy.
     */
    private ExecutorService worker;
    /**
     * The application context, so a save that finishes after the fragment is gone still has a
     * context.
     */
    private Context appContext;
    private OrientationEventListener orientationListener;

    /**
     * Read for the chosen camera in openCamera; isZoomSupported and isExposureSupported report
     * false while it is null.
     */
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private ImageReader imageReader;
    private Size previewSize;
    /**
     * The sensor's mounting angle in degrees, used by the orientation listener and by focusAt's
     * mapping from screen to sensor.
     */
    private int sensorOrientation = 0;
    private boolean frontFacing = false;
    // Degrees clockwise that a picture taken now must turn to stand upright
    private volatile int orientation = 0;
    /**
     * Digital zoom as a ratio, from 1 (the whole sensor) up to the camera's maximum; cropRegion
     * turns it into the sensor crop.
     */
    private float zoom = 1f;
    /**
     * Exposure compensation in the camera's own steps, kept within CONTROL_AE_COMPENSATION_RANGE.
     */
    private int exposure = 0;
    /**
     * Focus mode for every request; openCamera sets the best one the camera supports, and a tap
     * switches it to AUTO.
     */
    private int afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
    /**
     * Null lets the camera choose where to focus; a tap sets one region.
     */
    private MeteringRectangle[] afRegions = null;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = requireContext().getApplicationContext();
        worker = Executors.newSingleThreadExecutor();
        orientationListener = new OrientationEventListener(appContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int deviceOrientation) {
                // An unknown angle leaves orientation as it was.
                if (deviceOrientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Device 260 rounds to (305/90)*90 = 270; with a back sensor at 90, the picture
                // must turn (90+270)%360 = 0.
                int roundedOrientation = ((deviceOrientation + 45) / 90) * 90;
                if (frontFacing) {
                    // Front camera with the sensor at 270 and the device at 270: (270-270+360)%360
                    // = 0.
                    orientation = (sensorOrientation - roundedOrientation + 360) % 360;
                } else {
                    orientation = (sensorOrientation + roundedOrientation) % 360;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = (AutoFitTextureView) view.findViewById(R.id.texture);
        overlay = (AutoFitView) view.findViewById(R.id.overlay);
        watermarkText = (TextView) view.findViewById(R.id.textViewText);
        messageText = (TextView) view.findViewById(R.id.textViewMessage);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus happens when the finger lifts; returning true consumes the down event,
                // without which the view would not receive the up.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    focusAt((int) event.getX(), (int) event.getY());
                }
                return true;
            }
        });
        view.findViewById(R.id.buttonShutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        view.findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        view.findViewById(R.id.buttonGrid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.setDrawGrid(!overlay.isDrawGrid());
            }
        });
        view.findViewById(R.id.buttonVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToVideoMode(v);
            }
        });
        showDisplayText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread starts before openCamera is reached, because openCamera refuses to run
        // without backgroundHandler.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        orientationListener.enable();
        // With location included, this fragment becomes GPSManager's listener and starts its
        // service if needed; the fragment only stores the locations it receives.
        if (CameraSettings.isIncludeLocation()) {
            GPSManager.setListener(this);
            if (!GPSManager.isServiceRunning()) {
                appContext.startService(new Intent(appContext, GPSManager.class));
            }
        }
        // If the texture survived the pause, no availability callback comes, so the camera is
        // opened here; otherwise onSurfaceTextureAvailable opens it.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        orientationListener.disable();
        // The camera closes while its thread still runs; the thread is then quit and joined, so no
        // callback runs after the pause and the next onResume starts a fresh thread.
        closeCamera();
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        backgroundThread = null;
        backgroundHandler = null;
        // GPS stops only when the activity is finishing and not switching to video; ordinary
        // pauses keep it running.
        if (requireActivity().isFinishing() && !switchingToVideo) {
            GPSManager.setListener(null);
            appContext.stopService(new Intent(appContext, GPSManager.class));
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The photos already queued are still stamped and saved
        worker.shutdown();
        super.onDestroy();
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // openCamera's guard keeps this from opening a second time when onResume
                    // already did.
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release the surface texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
            };

    /**
     * Opens the back camera (or the first one when there is none at the back) with the largest
     * JPEG size, and fits the preview to the screen held upright.
     */
    private void openCamera() {
        // Nothing to do when a camera is already open, or when the fragment is paused and has no
        // background handler.
        if (cameraDevice != null || backgroundHandler == null) {
            return;
        }
        CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                showOpenFailed();
                return;
            }
            // The first id is the fallback when no camera faces back.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = sensor == null ? 0 : sensor;
            // The screen is held upright until the orientation listener says otherwise
            orientation = sensorOrientation;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size largest = largestSize(map.getOutputSizes(ImageFormat.JPEG));
            // Room for two images: onImageAvailable closes each one at once, so a slot is free for
            // the next shot.
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
            // The preview is chosen in the picture's ratio, so the preview frames what the picture
            // will hold.
            previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), largest);
            // The sensor's sizes are landscape; the screen is portrait
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            overlay.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            // Zoom, exposure and focus start fresh for each camera that is opened.
            zoom = 1f;
            exposure = 0;
            // Prefers continuous picture focus, then auto, and otherwise turns focus off.
            afMode = isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    : isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_AUTO)
                    ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_OFF;
            afRegions = null;
            // Callbacks run on the background thread; stateCallback.onOpened goes on to start the
            // preview.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
            showOpenFailed();
        }
    }

    private static Size largestSize(Size[] sizes) {
        Size largest = sizes[0];
        for (Size size : sizes) {
            // The long products keep the areas of large sizes from overflowing int; on a tie, the
            // earlier size stays.
            if ((long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        return largest;
    }

    /**
     * The largest preview size of the picture's aspect ratio that is no larger than 1920x1080, or
     * the first size when none is.
     */
    private static Size choosePreviewSize(Size[] sizes, Size picture) {
        Size chosen = null;
        for (Size size : sizes) {
            // For a 4000x3000 picture, 1440x1080 passes, since 1440*3000 = 1080*4000 = 4,320,000,
            // while 1920x1080 fails the ratio test; of the sizes that pass, the widest is kept.
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080
                    && (long) size.getWidth() * picture.getHeight() == (long) size.getHeight() * picture.getWidth()
                    && (chosen == null || size.getWidth() > chosen.getWidth())) {
                chosen = size;
            }
        }
        return chosen != null ? chosen : sizes[0];
    }

    private boolean isAfModeSupported(int mode) {
        // An absent list counts as no mode supported.
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return false;
        }
        for (int available : modes) {
            if (available == mode) {
                return true;
            }
        }
        return false;
    }

    private void showOpenFailed() {
        // Posted to the main thread because failures are also reported from the camera's
        // background thread; the isAdded check drops the dialog once the fragment is detached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                new MessageDialog(requireActivity()).show(null,
                        ResourceStrings.getString(R.string.camera_open_failed),
                        ResourceStrings.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity may be gone by the time OK is pressed.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
            }
        });
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The screen went away while the camera was opening
            if (!isResumed()) {
                camera.close();
                return;
            }
            // cameraDevice is set only here, so openCamera's guard holds until closeCamera or a
            // disconnect clears it.
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnect closes and clears the camera without showing a dialog.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            showOpenFailed();
        }
    };

    private void startPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The texture's buffers take the preview size, matching the aspect ratio set on the
            // view in openCamera.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            // The preview request targets only the texture; takePicture's still request targets
            // only the reader.
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            // Both surfaces go into one session, so stills can be taken without configuring the
            // session again.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have been closed while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            showOpenFailed();
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            showOpenFailed();
        }
    }

    private void closeCamera() {
        // The session closes first, then the device, then the reader whose surface the session
        // used.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Focus, zoom and exposure as they stand, for the preview and for a picture alike.
     */
    private void applySettings(CaptureRequest.Builder builder) {
        // The same values go into the preview and the still requests, so a picture is focused,
        // zoomed and exposed as the preview shows.
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        if (afRegions != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        }
        // The crop is always set, so a zoom of 1 gives the whole active array.
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion());
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
    }

    private void updatePreview() {
        if (captureSession == null) {
            return;
        }
        try {
            applySettings(previewBuilder);
            // IDLE keeps the repeating request from starting a focus scan on every frame; focusAt
            // sends START only once.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // focusCallback sees every preview result, which is how the result of a tap's focus
            // reaches the overlay.
            captureSession.setRepeatingRequest(previewBuilder.build(), focusCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // A session closed by a pause throws here; the error is printed and the preview is
            // left as it is.
            e.printStackTrace();
        }
    }

    // The middle of the sensor, 1/zoom of its size each way
    private Rect cropRegion() {
        // With a 4000x3000 active array and zoom 2, the crop is 2000x1500 from (1000,750) to
        // (3000,2250); zoom 1 gives the whole array.
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int width = (int) (active.width() / zoom);
        int height = (int) (active.height() / zoom);
        int left = (active.width() - width) / 2;
        int top = (active.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    void takePicture() {
        // No picture is taken before the session is configured.
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            // The still template carries the same zoom, exposure and focus as the preview; no
            // callback is given, because the JPEG comes through imageAvailableListener.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            applySettings(builder);
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private final ImageReader.OnImageAvailableListener imageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Runs on the background thread; the bytes are copied out so the Image can be
                    // closed at once, freeing a reader slot before the slower save.
                    Image image = reader.acquireNextImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    queuePhoto(jpeg);
                }
            };

    /**
     * Puts a picture's JPEG on the queue for the worker, which stamps and saves it after the ones
     * before it.
     */
    void queuePhoto(byte[] jpeg) {
        // The rotation is read when the JPEG arrives, which can be a moment after the shutter.
        photoQueue.add(new Photo(jpeg, orientation));
        // The location is captured now, so the stamp shows the position at capture even when the
        // queue is long.
        final Location location = lastLocation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Raised before the photo leaves the queue, so one of the two always shows it
                saving = true;
                Photo photo = photoQueue.poll();
                // Runs on the worker thread; a null path from a failed decode or save still
                // reaches onPhotoSaved, which reports it.
                final String path = AACameraActivity.savePhoto(appContext, photo.jpeg, photo.rotation, location);
                // Posted to the main thread because onPhotoSaved shows toasts and starts
                // activities.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPhotoSaved(path);
                    }
                });
                saving = false;
            }
        });
    }

    private void onPhotoSaved(String path) {
        // For a detached fragment, the result is dropped; the photo has already been saved.
        if (!isAdded()) {
            return;
        }
        if (path == null) {
            Toast.makeText(requireActivity(), ResourceStrings.getString(R.string.camera_save_failed),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Kept as the photo that an image-capture result returns.
        outputPath = path;
        Activity activity = requireActivity();
        // An image-capture request: the photo preview asks to keep it, and its answer goes back to
        // the activity, which returns outputPath to the caller
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(activity.getIntent().getAction())) {
            Intent intent = new Intent(activity, SavePhotoActivity.class);
            intent.putExtra("photoPath", path);
            activity.startActivityForResult(intent, requestSavePhoto);
        }
    }

    /**
     * Focuses on the tapped spot, which the overlay frames until the camera reports the focus.
     */
    private void focusAt(int x, int y) {
        // A tap needs a configured session and AUTO focus support; otherwise it is ignored.
        if (captureSession == null || !isAfModeSupported(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            return;
        }
        // The frame on screen is a square a quarter of the shorter side wide: on a 1080x1440
        // overlay, half is 135, so a tap at (540,360) frames x 405 to 675 and y 225 to 495.
        int half = Math.min(overlay.getWidth(), overlay.getHeight()) / 8;
        overlay.setFocusRect(new Rect(x - half, y - half, x + half, y + half));
        overlay.setFocusState(AutoFitView.STATE_FOCUSING);
        // The spot on the sensor: the picture on screen is the sensor's turned by its orientation
        float u = (float) x / overlay.getWidth();
        // Each quarter turn maps (u,v) to (v,1-u): with the sensor at 90, a tap at (540,360) on
        // 1080x1440 gives (0.5,0.25), which becomes (0.25,0.5).
        float v = (float) y / overlay.getHeight();
        for (int turn = 0; turn < sensorOrientation / 90; turn++) {
            float w = u;
            u = v;
            v = 1 - w;
        }
        Rect crop = cropRegion();
        // The sensor square is a quarter of the crop's shorter side wide: with a 4000x3000 crop at
        // (0,0), sensorHalf is 375 and the centre is (1000,1500), so the region starts at
        // (625,1125) and is 750 wide and high.
        int sensorHalf = Math.min(crop.width(), crop.height()) / 8;
        int centerX = crop.left + (int) (u * crop.width());
        int centerY = crop.top + (int) (v * crop.height());
        // Only the left and top are held at 0; the weight sits just below the maximum.
        afRegions = new MeteringRectangle[] {new MeteringRectangle(Math.max(centerX - sensorHalf, 0),
                Math.max(centerY - sensorHalf, 0), 2 * sensorHalf, 2 * sensorHalf,
                MeteringRectangle.METERING_WEIGHT_MAX - 1)};
        // AUTO stays in force until the camera is opened again; focusCallback reports only in
        // AUTO.
        afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        try {
            applySettings(previewBuilder);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // A single capture with START begins the focus scan on the region; updatePreview below
            // resumes the repeating request with IDLE.
            captureSession.capture(previewBuilder.build(), focusCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
        updatePreview();
    }

    private final CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
            // Only tap focus (AUTO) is reported; results in continuous mode are ignored.
            if (afMode != CaptureRequest.CONTROL_AF_MODE_AUTO || state == null) {
                return;
            }
            final int focusState;
            // Only the two locked states end the frame; scanning states are ignored until focus
            // locks.
            if (state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                focusState = AutoFitView.STATE_FOCUSED;
            } else if (state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                focusState = AutoFitView.STATE_FAILED;
            } else {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only while a frame is showing; the hide is re-posted, so the frame goes away
                    // 1.5 seconds after the latest result.
                    if (overlay.getFocusRect() != null) {
                        overlay.setFocusState(focusState);
                        handler.removeCallbacks(hideFocus);
                        handler.postDelayed(hideFocus, 1500);
                    }
                }
            });
        }
    };

    private final Runnable hideFocus = new Runnable() {
        @Override
        public void run() {
            // Removing the frame ends the focus display, and later results leave the overlay
            // alone.
            overlay.setFocusRect(null);
        }
    };

    private boolean isZoomSupported() {
        Float maxZoom = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Zoom counts as supported when the maximum digital zoom is above 1.
        return maxZoom != null && maxZoom > 1f;
    }

    private boolean isExposureSupported() {
        Range<Integer> range = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Exposure counts as supported when the range is anything other than 0 to 0.
        return range != null && (range.getLower() != 0 || range.getUpper() != 0);
    }

    private void changeZoom(int step) {
        if (!isZoomSupported()) {
            return;
        }
        float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // With a maximum of 4, each step is (4-1)/10 = 0.3, so ten presses go from 1 to 4, and
        // further presses stay clamped between 1 and 4.
        zoom = Math.max(1f, Math.min(maxZoom, zoom + step * (maxZoom - 1f) / ZOOM_STEPS));
        overlay.setMaxZoom(maxZoom);
        overlay.setMinZoom(1f);
        overlay.setZoom(zoom);
        overlay.setDrawZoom(true);
        // The repeating request is issued again so the new crop takes effect.
        updatePreview();
    }

    // One exposure step up or down, shown for two seconds
    private void changeExposure(int step) {
        if (!isExposureSupported()) {
            return;
        }
        // Kept within the camera's range; at the upper end, a further step up leaves the value
        // unchanged.
        exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).clamp(exposure + step);
        updatePreview();
        Rational stepValue = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // With a step of 1/2, index -3 gives -1.5 and shows as "-1.5"; positive values get a "+".
        float value = Math.round(exposure * stepValue.floatValue() * 100) / 100f;
        messageText.setText(value > 0 ? "+" + value : "" + value);
        messageText.setVisibility(View.VISIBLE);
        // Any earlier hide is removed first, so the message stays for two seconds after the last
        // press.
        handler.removeCallbacks(hideMessage);
        handler.postDelayed(hideMessage, 2000);
    }

    private final Runnable hideMessage = new Runnable() {
        @Override
        public void run() {
            messageText.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * ENTER, and the volume keys as the settings say: shutter, else exposure, else zoom.
     */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            takePicture();
            return;
        }
        // Any key other than volume up steps down.
        int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
        // Shutter comes before exposure and exposure before zoom; with none of them set, the key
        // does nothing here.
        if (CameraSettings.isVolumeKeyAsShutter()) {
            takePicture();
        } else if (CameraSettings.isVolumeKeyAsExposure()) {
            changeExposure(step);
        } else if (CameraSettings.isVolumeKeyAsZoom()) {
            changeZoom(step);
        }
    }

    /**
     * The activity forwards key-up only for zoom: the zoom display goes away.
     */
    public void handleKeyUp(int keyCode, KeyEvent event) {
        // The zoom display is hidden whatever the key was.
        overlay.setDrawZoom(false);
    }

    private void openSettings() {
        Intent intent = new Intent(requireActivity(), SettingsActivity.class);
        intent.putExtra("supportExposure", isExposureSupported());
        intent.putExtra("supportZoom", isZoomSupported());
        // Started from the activity, so the result goes to the activity under requestSettings.
        requireActivity().startActivityForResult(intent, requestSettings);
    }

    /**
     * Applies the settings that show on this screen, once the settings screen returns.
     */
    public void checkSettingsChanged() {
        // Only the watermark text on this screen depends on the settings redrawn here.
        showDisplayText();
    }

    private void showDisplayText() {
        boolean show = CameraSettings.isExtraTextEnabled() && CameraSettings.isDisplayText();
        watermarkText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        watermarkText.setText(show ? CameraSettings.getExtraText() : "");
    }

    /**
     * Opens the video camera, once camera, storage and audio are granted; else asks for them, and
     * the activity comes back here when they are.
     */
    public void switchToVideoMode(View view) {
        Activity activity = requireActivity();
        String[] permissions = new String[] {android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO};
        // One missing permission is enough to ask for all three; the answer goes to the activity
        // under requestPermissions.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                leavingForVideo = true;
                ActivityCompat.requestPermissions(activity, permissions, requestPermissions);
                return;
            }
        }
        // The flag is set before finish, so onPause, which runs after it, keeps GPS running for
        // the video camera.
        switchingToVideo = true;
        activity.finish();
        activity.startActivity(new Intent(activity, AAVideoCameraActivity.class));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Volatile because queuePhoto reads it on the camera's background thread.
        lastLocation = location;
    }

    @Override
    public void onSatelliteCount(int satelliteCount) {}

    // The fix is lost
    @Override
    public void onFixLost() {
        // Cleared so pictures taken before the next position carry none, unless location mode 0
        // finds a last known one.
        lastLocation = null;
    }
}
