/*
 * Runs a Camera1 photo screen that opens the camera in onResume and releases it in onPause. The
 * surface callback and onResume both call startCameraPreview, which starts the preview only when
 * there is an open camera, a ready surface and no running preview. A shutter press goes through
 * takePicture, and the JPEG arrives in onPictureTaken. savePhoto stamps and writes it, either on
 * the main thread or through SavePhotoTask, and onPhotoSaved then refreshes the thumbnail, opens a
 * viewer or hands the photo to SavePhotoActivity. The orientation listener keeps the orientation
 * field current, and GPS updates arrive through the LocationCallback methods into lastLocation,
 * which each picture takes with it.
 */
package com.garretra.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.date.DateUtility;
import com.garretra.camera.model.PhotoRecord;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.ui.CameraSwitch;
import com.garretra.camera.ui.CameraSwitchListener;
import com.garretra.camera.ui.DrawView;
import com.garretra.camera.ui.GPSLoadImageButton2;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.FileViewer;
import com.garretra.middletier.ui.GalleryActivity;
import com.garretra.middletier.ui.GpsStatusListener;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.middletier.ui.OpenListener;
import com.garretra.middletier.ui.RotateImageButton2;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.FontUtils;
import com.garretra.middletier.utility.GeocoderHelper;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.AAVideoCameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The photo camera (Camera1): the back camera's preview on the DrawView, a shutter that stamps
 * each picture with the settings (DateUtility.stampPhoto) and saves it, settings, gallery, GPS
 * state and the switch to the video camera. Held in landscape; AAVerticalCameraActivity holds it
 * upright. An ACTION_IMAGE_CAPTURE request returns the kept photo to its caller.
 */
public class AACameraActivity extends Activity implements Camera.PictureCallback, LocationCallback,
		CameraSwitchListener, GpsStatusListener, OpenListener {
	/**
	 * Request code for the settings screen; onActivityResult applies the settings shown here again
	 * when it comes back with RESULT_OK.
	 */
	static int REQUEST_SETTINGS = 1355;
	/**
	 * Request code for SavePhotoActivity in an image-capture request; its answer decides what goes
	 * back to the caller, and this screen always finishes after it.
	 */
	static int REQUEST_SAVE = 1357;
	/**
	 * Names saved files down to the second. Like exifDateFormat, it is used only inside the
	 * synchronized savePhoto, so only one thread at a time formats with it.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.US);
	// The EXIF date layout, in which a PhotoRecord holds its capture date
	private static SimpleDateFormat exifDateFormat = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss", Locale.US);
	/**
	 * Edge length in pixels passed to BitmapUtils.decodeThumbnail for the gallery button's image.
	 */
	private static int THUMBNAIL_SIZE = 128;
	private DrawView drawView = null;
	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	private Camera.CameraInfo cameraInfo;
	/**
	 * Camera index opened in onResume; nothing here changes it, so camera 0 is always the one
	 * opened.
	 */
	private int cameraId = 0;
	/**
	 * True between startPreview and stopPreview; startCameraPreview refuses to start a second
	 * preview while it is set, and onPause stops the preview only when it is set.
	 */
	private boolean previewRunning = false;
	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; onResume attaches the preview only
	 * when the surface already exists, and otherwise leaves that to surfaceChanged.
	 */
	private boolean surfaceReady = false;
	/**
	 * Blocks a second takePicture call until onPictureTaken arrives; onPause clears it so that a
	 * picture cut off by pausing does not leave the shutter locked.
	 */
	private boolean takingPicture = false;
	// Degrees clockwise that the picture must turn to stand upright
	private int orientation = 0;
	OrientationEventListener orientationListener;
	RotateImageButton2 shutterButton;
	RotateImageButton2 settingsButton;
	RotateImageButton2 thumbnailButton;
	private GPSLoadImageButton2 gpsButton;
	private TextView watermarkText;
	private TextView messageText;
	private ProgressBar progressBar;
	private Handler handler = new Handler();
	private boolean gpsFixed = false;
	private Location lastLocation = null;
	private boolean gpsStarted = false;
	private boolean switchingToVideo = false;
	/**
	 * Path of the last saved photo; an image-capture result returns it as a file Uri when the
	 * caller gave no EXTRA_OUTPUT, and copyToOutput reads from it.
	 */
	private String latestFilePath = null;
	/**
	 * True for an ACTION_IMAGE_CAPTURE intent; onPhotoSaved then sends the photo to
	 * SavePhotoActivity and skips the viewer and the thumbnail.
	 */
	private boolean imageCapture = false;
	/**
	 * The caller's EXTRA_OUTPUT, or null when it gave none, in which case the result carries a
	 * file Uri for latestFilePath.
	 */
	private Uri outputUri = null;

	/**
	 * Passed to takePicture; it does nothing when the shutter fires.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {}
	};

	/**
	 * Drives the preview from the surface's life: each change of size attaches the holder again
	 * and restarts the preview with a new aspect ratio, while destruction only clears
	 * surfaceReady, which keeps startCameraPreview and onResume off the surface.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			surfaceReady = true;
			if (camera != null) {
				try {
					// The display has to be attached before startPreview; a failure is shown as a
					// toast, and the preview is still attempted.
					camera.setPreviewDisplay(surfaceHolder);
				} catch (Throwable t) {
					Toast.makeText(AACameraActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
				}
				// A running preview is stopped first, because startCameraPreview returns early
				// while previewRunning is set; this way the preview starts again with the new
				// layout.
				if (previewRunning) {
					camera.stopPreview();
					previewRunning = false;
				}
				updatePreviewLayout();
				startCameraPreview();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		// AAVerticalCameraActivity requests portrait after this call, so its later request wins.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Keeps the display on while the camera screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Hide the system bars again a while after they were shown
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							// The bars stay visible for 2.5 seconds; after that, hideSystemUi
							// hides them only if full-screen mode is on.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									hideSystemUi();
								}
							}, 2500);
						}
					}
				});
		// A capture request from another app: the photo goes back to it once the user keeps it
		imageCapture = MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction());
		// The extras are checked for null because a capture intent may carry no EXTRA_OUTPUT;
		// outputUri then stays null.
		if (imageCapture && getIntent().getExtras() != null) {
			outputUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
		}
		drawView = (DrawView) findViewById(R.id.preview);
		surfaceHolder = drawView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		watermarkText = (TextView) findViewById(R.id.textViewText);
		messageText = (TextView) findViewById(R.id.textViewMessage);
		messageText.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressBarProcessingWait);
		progressBar.setVisibility(View.GONE);
		shutterButton = (RotateImageButton2) findViewById(R.id.imageButtonShutter);
		settingsButton = (RotateImageButton2) findViewById(R.id.imageButtonSettings);
		thumbnailButton = (RotateImageButton2) findViewById(R.id.imageButtonThumbnail);
		gpsButton = (GPSLoadImageButton2) findViewById(R.id.imageButtonGPS);
		gpsButton.setVisibility(View.INVISIBLE);
		shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Camera.Parameters parameters = getCameraParameters();
				Intent intent = new Intent(AACameraActivity.this, SettingsActivity.class);
				// Exposure counts as supported when the compensation range is anything other than
				// 0 to 0; with no open camera, both extras are false.
				intent.putExtra("supportExposure", parameters != null
						&& (parameters.getMinExposureCompensation() != 0
								|| parameters.getMaxExposureCompensation() != 0));
				intent.putExtra("supportZoom", parameters != null && parameters.isZoomSupported());
				startActivityForResult(intent, REQUEST_SETTINGS);
			}
		});
		thumbnailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AACameraActivity.this, GalleryActivity.class);
				intent.putExtra("directory", CameraSettings.getPhotoDirectory());
				// FileProvider authority that the gallery uses to share files, chosen for the full
				// build or the trial build.
				intent.putExtra("authorities", AppConfig.isFullVersion()
						? "com.garretra.timestampcamera.fileprovider"
						: "com.garretra.timestampcamera.trial.fileprovider");
				intent.putExtra("showAds", AppConfig.showAds);
				intent.putExtra("adsID", "");
				intent.putExtra("viewWithDefaultApp", CameraSettings.isViewPhotoWithDefaultApp());
				intent.putExtra("directoryUseUri", CameraSettings.isUsingDocumentTree());
				intent.putExtra("directoryUri", CameraSettings.getDocumentTreeUri());
				startActivity(intent);
			}
		});
		CameraSwitch cameraSwitch = (CameraSwitch) findViewById(R.id.cameraSwitch);
		cameraSwitch.setMode(CameraSwitch.MODE_PHOTO);
		cameraSwitch.setCameraSwitchListener(this);
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int deviceOrientation) {
				// cameraInfo is null until the first onResume, and an unknown angle gives no
				// rotation to work from, so in both cases the last value is kept.
				if (deviceOrientation == ORIENTATION_UNKNOWN || cameraInfo == null) {
					return;
				}
				// Rounds to the nearest quarter turn: 100 becomes (145/90)*90 = 90, and 350
				// becomes 360, which the modulo below treats as 0.
				int roundedOrientation = ((deviceOrientation + 45) / 90) * 90;
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// The front camera turns the other way: with the sensor at 270 and the device
					// at 90, this gives (270-90+360)%360 = 180.
					orientation = (cameraInfo.orientation - roundedOrientation + 360) % 360;
				} else {
					// Back camera: with the sensor at 90 and the device at 90, this gives
					// (90+90)%360 = 180.
					orientation = (cameraInfo.orientation + roundedOrientation) % 360;
				}
			}
		};
		// The extra-text overlay and GPS start from the stored settings; onActivityResult updates
		// both after the settings change.
		showDisplayText();
		if (CameraSettings.isIncludeLocation()) {
			startGps();
		}
	}

	/**
	 * Hides the navigation and status bars in sticky immersive mode, only when full-screen mode is
	 * on; it is called from onResume, after the settings screen and from the visibility listener.
	 */
	public void hideSystemUi() {
		if (!CameraSettings.isFullScreenMode()) {
			return;
		}
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
				);
	}

	private void showDisplayText() {
		// The preview shows the extra text only when it is enabled and also set to display;
		// otherwise the view is hidden and emptied.
		boolean show = CameraSettings.isExtraTextEnabled() && CameraSettings.isDisplayText();
		watermarkText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		watermarkText.setText(show ? CameraSettings.getExtraText() : "");
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshThumbnail();
		// The info is read before opening, so cameraInfo holds the facing and sensor orientation
		// that the orientation listener and setCameraDisplayOrientation need.
		cameraInfo = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(cameraId, cameraInfo);
			camera = Camera.open(cameraId);
		} catch (Exception ex) {
			// On failure the camera stays null, which makes every camera method here return early;
			// the dialog's OK closes the screen, and the orientation listener is never enabled.
			camera = null;
			new MessageDialog(this).show(null,
					ResourceStrings.getString(R.string.camera_open_failed),
					ResourceStrings.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			return;
		}
		orientationListener.enable();
		// When the surface survived the pause, surfaceChanged does not run again, so the preview
		// is attached and started here; otherwise surfaceChanged starts it.
		if (surfaceReady) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Throwable t) {
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
			}
			updatePreviewLayout();
			startCameraPreview();
		}
		hideSystemUi();
	}

	@Override
	public void onPause() {
		// The camera is released on every pause and opened again in onResume; the flags below are
		// reset to match a camera that no longer exists, so the shutter is not left blocked.
		orientationListener.disable();
		if (camera != null) {
			if (previewRunning) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
		}
		previewRunning = false;
		takingPicture = false;
		// A pause that is not a finish keeps GPS running, so coming back to the screen needs no
		// new location.
		if (isFinishing() && !switchingToVideo) {
			// The video camera keeps the GPS running when the user switches to it
			stopGps();
		}
		super.onPause();
	}

	/**
	 * Turns the preview like the display and sets the largest picture size and, where the camera
	 * has it, continuous focus.
	 */
	private void startCameraPreview() {
		// All three conditions must hold: a camera from onResume, a surface from surfaceChanged,
		// and no preview yet. Whichever of those two callers comes second starts the preview.
		if (camera == null || previewRunning || !surfaceReady) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		if (pictureSizes != null && !pictureSizes.isEmpty()) {
			// Keeps the size with the largest area: of 4000x3000 and 4608x2592 it keeps 4000x3000,
			// since 12,000,000 pixels beat 11,943,936. On a tie, the earlier size stays.
			Camera.Size largest = pictureSizes.get(0);
			for (Camera.Size size : pictureSizes) {
				if (size.width * size.height > largest.width * largest.height) {
					largest = size;
				}
			}
			parameters.setPictureSize(largest.width, largest.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous picture focus is set only when the camera lists it; otherwise the camera
		// keeps its default focus mode.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		// The parameters are written before the display orientation and startPreview, so the
		// preview and every later picture use them.
		camera.setParameters(parameters);
		setCameraDisplayOrientation();
		camera.startPreview();
		previewRunning = true;
	}

	/**
	 * Turns the preview by the sensor's mounting angle less the display's rotation, mirrored for
	 * the front camera. A back sensor at 90 on a display at ROTATION_90 gives (90-90+360)%360 = 0.
	 * A front sensor at 270 on the same display gives (270+90)%360 = 0, then (360-0)%360 = 0.
	 */
	private void setCameraDisplayOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			// The front image is mirrored, so the angle is taken the other way round.
			result = (360 - result) % 360;
		} else {
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Sets the preview's aspect ratio to the camera's preview size as the display is turned.
	 */
	private void updatePreviewLayout() {
		Camera.Parameters parameters = getCameraParameters();
		if (parameters == null) {
			return;
		}
		Camera.Size size = parameters.getPreviewSize();
		// Preview sizes are landscape, so in portrait the width and height are swapped to keep the
		// view's ratio matching what it shows: 1920x1080 becomes 1080:1920.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawView.setAspectRatio(size.width, size.height);
		} else {
			drawView.setAspectRatio(size.height, size.width);
		}
	}

	private Camera.Parameters getCameraParameters() {
		if (camera == null) {
			return null;
		}
		return camera.getParameters();
	}

	private void takePicture() {
		// A picture needs a running preview, and takingPicture keeps a double tap from asking for
		// a second picture before the first arrives.
		if (camera == null || !previewRunning || takingPicture) {
			return;
		}
		takingPicture = true;
		shutterButton.setEnabled(false);
		// No raw callback is given; the JPEG comes to onPictureTaken on this activity.
		camera.takePicture(shutterCallback, null, this);
	}

	/**
	 * The JPEG of a picture: it is stamped and saved, in the background when the settings say so.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		// The preview stops for a picture; start it again for the next one
		previewRunning = false;
		// The preview and the shutter are ready again before saving begins, so the next picture
		// does not wait for this one's save.
		startCameraPreview();
		takingPicture = false;
		shutterButton.setEnabled(true);
		// With background processing, SavePhotoTask saves while the screen stays usable; otherwise
		// savePhoto runs on the main thread and hands its path straight to onPhotoSaved.
		if (CameraSettings.isBackgroundProcessing()) {
			// The rotation and location are read at the moment the JPEG arrives and handed to the
			// task, so later changes do not affect this picture.
			new SavePhotoTask(data, orientation, lastLocation).execute();
		} else {
			onPhotoSaved(savePhoto(this, data, orientation, lastLocation));
		}
	}

	/**
	 * Runs savePhoto off the main thread and shows the progress bar from start to end; if several
	 * tasks run at once, savePhoto's synchronized lock makes them save one at a time.
	 */
	class SavePhotoTask extends AsyncTask<Void, Void, String> {
		private byte[] data;
		private int rotation;
		private Location location;

		SavePhotoTask(byte[] data, int rotation, Location location) {
			this.data = data;
			this.rotation = rotation;
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... voids) {
			// The application context is used, so the save does not depend on this activity
			// staying alive.
			return savePhoto(getApplicationContext(), data, rotation, location);
		}

		@Override
		protected void onPostExecute(String path) {
			progressBar.setVisibility(View.GONE);
			onPhotoSaved(path);
		}
	}

	private void onPhotoSaved(String path) {
		// A null path means decoding or saving failed; the toast is the only sign, and nothing
		// else changes.
		if (path == null) {
			Toast.makeText(this, ResourceStrings.getString(R.string.camera_save_failed),
					Toast.LENGTH_LONG).show();
			return;
		}
		latestFilePath = path;
		if (CameraSettings.isVibrateOnPictureTaken()) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		}
		// For a capture request, SavePhotoActivity lets the user keep or drop the photo; its
		// answer arrives in onActivityResult under REQUEST_SAVE.
		if (imageCapture) {
			Intent intent = new Intent(this, SavePhotoActivity.class);
			intent.putExtra("photoPath", path);
			startActivityForResult(intent, REQUEST_SAVE);
			return;
		}
		if (CameraSettings.isViewPhotoWithDefaultApp()) {
			// FileViewer gets this activity as its OpenListener, so onOpen is the one that shows
			// the photo.
			new FileViewer(this, new File(path), this);
		}
		// The thumbnail is looked up again from the photo folder rather than taken from path, so
		// it shows the newest .jpg there.
		refreshThumbnail();
	}

	/**
	 * Stamps a picture and saves it, for the Camera1 and the Camera2 screens alike: the JPEG is
	 * decoded, turned upright when "rotate photo" is on (else its EXIF orientation says how to show
	 * it), stamped by DateUtility.stampPhoto with a PhotoRecord filled from CameraSettings and saved
	 * into the photo folder, or into the document tree when that is chosen.
	 *
	 * @param rotation degrees (0, 90, 180 or 270) clockwise that the picture must turn to stand
	 *                 upright
	 * @param location the current GPS fix or null; in the cached location mode the last known
	 *                 location is stamped instead
	 * @return the saved photo's path, or null when the JPEG can't be decoded or saved
	 */
	public static synchronized String savePhoto(Context context, byte[] jpeg, int rotation,
			Location location) {
		// A JPEG that cannot be decoded gives null, which is returned to the caller as a failed
		// save.
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null) {
			return null;
		}
		// The decoded bitmap is copied into a mutable ARGB_8888 bitmap so the stamp can be drawn
		// on it, and the original is recycled at once to free its memory.
		Bitmap image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		// With rotate photo on, the pixels are turned and the tag stays normal. Otherwise the
		// pixels are left as they are and the rotation becomes the tag: 90 gives ROTATE_90, and
		// any other value, such as 0, leaves NORMAL.
		if (CameraSettings.isRotatePhoto()) {
			image = BitmapUtils.rotateBitmap(image, rotation, true);
		} else if (rotation == 90) {
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
		} else if (rotation == 180) {
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
		} else if (rotation == 270) {
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
		}
		PhotoRecord record = new PhotoRecord();
		// The capture date comes from CameraSettings.getCameraTime, in the EXIF layout, not from
		// the clock that names the file below.
		record.setCaptureDate(exifDateFormat.format(new Date(CameraSettings.getCameraTime())));
		record.setDateFormat(CameraSettings.getDateFormat());
		record.setOrientation(exifOrientation);
		record.setTypeface(FontUtils.getTypeface(context.getAssets(), CameraSettings.getFont(),
				Typeface.DEFAULT));
		record.setFontColor(CameraSettings.getTextColor());
		record.setTextSizeMode(CameraSettings.getTextSizeMode());
		record.setFontSize(CameraSettings.getTextSize());
		record.setAutoFitText(CameraSettings.isShrinkTextToFit());
		record.setAutoMargin(CameraSettings.isAutoMargin());
		record.setMargin(CameraSettings.getTextMargin());
		record.setPosition(CameraSettings.getTextPosition());
		record.setStrokeEnabled(CameraSettings.isTextBorder());
		record.setStrokeWidth(CameraSettings.getTextBorderWidth());
		record.setStrokeColor(CameraSettings.getTextBorderColor());
		// Extra text counts only when it is enabled and not empty; otherwise it is stored as "",
		// so the record never holds null text.
		record.setHasExtraText(CameraSettings.isExtraTextEnabled()
				&& !StringUtils.isNullOrEmpty(CameraSettings.getExtraText()));
		record.setExtraText(record.hasExtraText() ? CameraSettings.getExtraText() : "");
		record.setLogoEnabled(CameraSettings.isAddLogo());
		// The logo is decoded only when it is enabled and a path is set; decodeFile gives null if
		// the file cannot be read.
		if (CameraSettings.isAddLogo() && !StringUtils.isNullOrEmpty(CameraSettings.getLogoPath())) {
			record.setLogo(BitmapFactory.decodeFile(CameraSettings.getLogoPath()));
		}
		record.setQrCodeEnabled(CameraSettings.isAddQrCode());
		record.setGpsEnabled(CameraSettings.isIncludeLocation());
		record.setGpsFields(CameraSettings.getLocationOptions());
		if (CameraSettings.isIncludeLocation()) {
			// Location mode 0 prefers the last known GPS location and falls back to the location
			// passed in when there is none; other modes use the passed value, which may be null.
			if (CameraSettings.getLocationMode() == 0) {
				Location lastKnown = getLastKnownLocation(context);
				if (lastKnown != null) {
					location = lastKnown;
				}
			}
			record.setLocation(location);
			// The address is looked up on the saving thread; it is "" when there is no location or
			// no geocoder result.
			record.setAddress(getAddress(context, location));
		}
		// The name comes from the clock at save time, which, with background saving, is when the
		// save runs.
		String baseName = dateFormat.format(new Date());
		String fileName = baseName + ".jpg";
		try {
			// For a document tree, the output document is created in the chosen folder and handed
			// to stampPhoto together with the content resolver and a path of the same name in the
			// cache folder; only the file branch below adds a suffix and a media scan.
			if (CameraSettings.isUsingDocumentTree()) {
				DocumentFile folder = DocumentFile.fromTreeUri(context,
						Uri.parse(CameraSettings.getDocumentTreeUri()));
				record.setSaveToDocument(true);
				record.setOutputDocument(folder.createFile("image/jpeg", fileName));
				record.setContentResolver(context.getContentResolver());
				record.setFilePath(new File(context.getCacheDir(), fileName).getAbsolutePath());
				return DateUtility.stampPhoto(image, record);
			}
			File directory = new File(CameraSettings.getPhotoDirectory());
			// The photo folder is created on the first save into it.
			if (!directory.exists()) {
				directory.mkdirs();
			}
			// A second picture in the same second gets a suffix rather than replacing the first
			File file = new File(directory, fileName);
			// If baseName.jpg exists, the name tried next is baseName-1.jpg, then baseName-2.jpg,
			// and so on until one is free.
			for (int i = 1; file.exists(); i++) {
				file = new File(directory, baseName + "-" + i + ".jpg");
			}
			record.setFilePath(file.getAbsolutePath());
			String path = DateUtility.stampPhoto(image, record);
			if (path != null) {
				// The media scanner is told about the new file so that gallery apps list it.
				MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
			}
			return path;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks only the GPS provider; without location permission, the SecurityException becomes null,
	 * as does a provider with no last location.
	 */
	@SuppressLint("MissingPermission")
	private static Location getLastKnownLocation(Context context) {
		try {
			LocationManager locationManager =
					(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException ex) {
			return null;
		}
	}

	/**
	 * The place names that the location options choose (street number, street, sub-city, city,
	 * sub-area, area, country), joined by commas; "" when there is none.
	 */
	private static String getAddress(Context context, Location location) {
		if (location == null) {
			return "";
		}
		// Only the first geocoder result is used.
		List<Address> addresses = new GeocoderHelper().getFromLocation(context,
				location.getLatitude(), location.getLongitude(), 1);
		if (addresses == null || addresses.isEmpty()) {
			return "";
		}
		Address address = addresses.get(0);
		// The order of this array sets the order of the text, from street number outward to
		// country; each name becomes null, and is left out, when its location option is off.
		String[] names = new String[] {
				CameraSettings.isLocationOptionEnabled(10) ? address.getSubThoroughfare() : null,
				CameraSettings.isLocationOptionEnabled(9) ? address.getThoroughfare() : null,
				CameraSettings.isLocationOptionEnabled(7) ? address.getSubLocality() : null,
				CameraSettings.isLocationOptionEnabled(1) ? address.getLocality() : null,
				CameraSettings.isLocationOptionEnabled(8) ? address.getSubAdminArea() : null,
				CameraSettings.isLocationOptionEnabled(6) ? address.getAdminArea() : null,
				CameraSettings.isLocationOptionEnabled(5) ? address.getCountryName() : null};
		String text = "";
		for (String name : names) {
			if (!StringUtils.isNullOrEmpty(name)) {
				// Joins what remains with commas: with only city and country enabled and both
				// known, the text is "city, country". Empty names are skipped, so no ", ,"
				// appears.
				text = text.equals("") ? name : text + ", " + name;
			}
		}
		return text;
	}

	@Override
	public void onOpen(String path, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	private void refreshThumbnail() {
		// The newest .jpg in the photo folder; when there is none, the button is hidden.
		File file = FileUtils.findLatestFile(new File(CameraSettings.getPhotoDirectory()), ".jpg");
		Bitmap thumbnail = file == null ? null
				: BitmapUtils.decodeThumbnail(file.getAbsolutePath(), THUMBNAIL_SIZE);
		if (thumbnail != null) {
			// Turned by the photo's EXIF orientation, so an upright photo shows upright
			int rotation = 0;
			try {
				// The rotation comes from the photo's EXIF tag; a read error leaves it at 0.
				switch (FileUtils.getExifOrientation(file.getAbsolutePath())) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			thumbnailButton.setImageBitmap(BitmapUtils.rotateBitmap(thumbnail, rotation, true));
			thumbnailButton.setVisibility(View.VISIBLE);
		} else {
			thumbnailButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With RESULT_OK, the result points at outputUri after the photo has been copied there, or
		// at the saved file when no output was given; a failed copy or a refusal returns
		// RESULT_CANCELED. Either way the screen finishes and the caller gets its answer.
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.setData(outputUri != null ? outputUri : Uri.fromFile(new File(latestFilePath)));
				if (outputUri != null && !copyToOutput()) {
					setResult(RESULT_CANCELED, new Intent());
				} else {
					setResult(RESULT_OK, intent);
				}
			} else {
				setResult(RESULT_CANCELED, new Intent());
			}
			finish();
		} else if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
			showDisplayText();
			if (CameraSettings.isIncludeLocation() && !gpsStarted) {
				startGps();
			} else if (!CameraSettings.isIncludeLocation() && gpsStarted) {
				stopGps();
			}
			refreshThumbnail();
			hideSystemUi();
		}
	}

	// Copies the kept photo to the caller's EXTRA_OUTPUT
	private boolean copyToOutput() {
		// Any failure in opening or copying returns false, which turns the capture result into
		// RESULT_CANCELED.
		try {
			InputStream in = new FileInputStream(latestFilePath);
			OutputStream out = getContentResolver().openOutputStream(outputUri);
			FileUtils.copy(in, out);
			in.close();
			out.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys follow the settings, with shutter before exposure and exposure before
		// zoom; when none is set, the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
			if (CameraSettings.isVolumeKeyAsShutter()) {
				// performClick goes through takePicture, so its guards apply to the key too.
				shutterButton.performClick();
				return true;
			}
			if (CameraSettings.isVolumeKeyAsExposure()) {
				changeExposure(step);
				return true;
			}
			if (CameraSettings.isVolumeKeyAsZoom()) {
				changeZoom(step);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// ENTER always takes a picture, whatever the settings say.
			shutterButton.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-ups are consumed under the same settings that consumed the key-down, so the default
		// handling never sees only half a press.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (CameraSettings.isVolumeKeyAsZoom()) {
				// Reset zoom display
				drawView.setDrawZoom(false);
			}
			if (CameraSettings.isVolumeKeyAsShutter() || CameraSettings.isVolumeKeyAsExposure()
					|| CameraSettings.isVolumeKeyAsZoom()) {
				return true;
			}
			return super.onKeyUp(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Moves the zoom index one step within 0 to getMaxZoom: at 0, volume down stays at 0, and at
	 * the maximum, volume up stays there. The draw view shows the level until the key goes up.
	 */
	private void changeZoom(int step) {
		Camera.Parameters parameters = getCameraParameters();
		if (parameters == null || !parameters.isZoomSupported()) {
			return;
		}
		int maxZoom = parameters.getMaxZoom();
		int zoom = Math.max(Math.min(parameters.getZoom() + step, maxZoom), 0);
		parameters.setZoom(zoom);
		camera.setParameters(parameters);
		drawView.setMaxZoom(maxZoom);
		drawView.setMinZoom(0);
		drawView.setZoom(zoom);
		drawView.setDrawZoom(true);
	}

	// One exposure step up or down, shown for two seconds
	private void changeExposure(int step) {
		Camera.Parameters parameters = getCameraParameters();
		if (parameters == null) {
			return;
		}
		int exposure = Math.max(Math.min(parameters.getExposureCompensation() + step,
				parameters.getMaxExposureCompensation()), parameters.getMinExposureCompensation());
		parameters.setExposureCompensation(exposure);
		camera.setParameters(parameters);
		// Shows the compensation in EV rounded to two places: index 2 with a step of 1/3 gives
		// 2*0.3333*100 = 66.66, which rounds to 67 and shows as "+0.67"; index 0 shows "0.0".
		float value = Math.round(exposure * parameters.getExposureCompensationStep() * 100) / 100f;
		messageText.setText(value > 0 ? "+" + value : "" + value);
		messageText.setVisibility(View.VISIBLE);
		// Any earlier hide is removed first, so the message stays for two seconds after the last
		// press.
		handler.removeCallbacks(hideMessage);
		handler.postDelayed(hideMessage, 2000);
	}

	private Runnable hideMessage = new Runnable() {
		@Override
		public void run() {
			messageText.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Registers this activity for GPSManager's location callbacks and starts the service if it is
	 * not running, while the GPS button shows loading until a position comes. With GPS off, it
	 * asks the user to turn it on in the location settings instead. gpsStarted is set in both
	 * cases, so onActivityResult does not start GPS again while the setting stays on.
	 */
	private void startGps() {
		gpsStarted = true;
		// Each start waits for a new position before the button shows as on.
		gpsFixed = false;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GPSManager.setListener(this);
			if (!GPSManager.isServiceRunning()) {
				startService(new Intent(this, GPSManager.class));
			}
			// The button asks this activity isGPSReady and reports back to it through onGPSLoaded
			// or onGPSTimeout.
			gpsButton.setGPSDevice(this);
			gpsButton.setListener(this);
			gpsButton.startLoading();
		} else {
			Toast.makeText(this, ResourceStrings.getString(R.string.gps_unAvailable),
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}

	private void stopGps() {
		gpsStarted = false;
		GPSManager.setListener(null);
		gpsFixed = false;
		// Cleared so that no later picture carries an old position.
		lastLocation = null;
		gpsButton.stopLoading();
		gpsButton.setVisibility(View.INVISIBLE);
		// The service is stopped only if it is running.
		if (GPSManager.isServiceRunning()) {
			stopService(new Intent(this, GPSManager.class));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every update replaces lastLocation; only the first one after a start or a loss changes
		// the button.
		lastLocation = location;
		if (!gpsFixed) {
			gpsFixed = true;
			gpsButton.setImageResource(R.drawable.ic_gps_on);
			gpsButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSatelliteCount(int satelliteCount) {}

	// The fix is lost
	@Override
	public void onFixLost() {
		gpsFixed = false;
		// Cleared so pictures taken before the next position carry none, unless location mode 0
		// finds a last known one.
		lastLocation = null;
		gpsButton.setImageResource(R.drawable.ic_gps_off);
		gpsButton.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isGPSReady() {
		// Tells whether a position has arrived since GPS started or last lost it.
		return gpsFixed;
	}

	@Override
	public void onGPSLoaded() {
		gpsButton.setImageResource(R.drawable.ic_gps_on);
	}

	@Override
	public void onGPSTimeout() {
		gpsButton.setImageResource(R.drawable.ic_gps_off);
	}

	@Override
	public void onModeSelected(int mode) {
		// Any mode chosen on the switch leads to the video camera, since this screen is already
		// the photo mode.
		switchToVideo(null);
	}

	public void switchToVideo(View v) {
		// The flag is set before finish, so onPause, which runs after it, keeps GPS running for
		// the video camera.
		switchingToVideo = true;
		finish();
		startActivity(new Intent(this, AAVideoCameraActivity.class));
	}
}
