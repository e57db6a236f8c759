/*
 * A full-screen, landscape-locked camera screen whose code here sets up controls and a gallery
 * thumbnail. onCreate inflates the layout, binds every button, and hides the location, GPS,
 * message and secondary-menu views. It also builds an orientation listener that turns the buttons
 * as the device rotates. onResume enables that listener, rereads the photo directory and rebuilds
 * the thumbnail from the newest file there, rotated by its EXIF tag and drawn onto a frame bitmap.
 * A static handler applies UI changes through the static instance field and drops messages once
 * the screen is gone; its burst dialog hands captured paths to BurstShotsSelectActivity.
 */
package com.garretra.camera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.ui.DrawView;
import com.garretra.camera.ui.GPSLoadImageButton;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.RotateImageButton2;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.silentcamera.BurstShotsSelectActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

public class AASilentCameraDemoActivity extends AppCompatActivity {
	private DrawView drawView = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;
	private boolean cameraConfigured = false;
	private boolean previewPaused = false;

	int previewWidth = 0;
	int previewHeight = 0;
	private int cameraId = 0;
	private String lastPhotoPath = null;
	private int photoCount = 0;

	/**
	 * Assigned 0, 1 and 2 in the constructor; focusState starts at 0, the idle value.
	 */
	final int STATE_IDLE;
	final int STATE_FOCUSING;
	final int STATE_CAPTURING;
	boolean focusing;
	int focusState;
	private boolean burstMode;
	private boolean timerEnabled;
	private boolean gpsEnabled;
	private Location lastLocation;
	private boolean locationUpdating;
	private String addressText;
	private boolean gridOn;
	private boolean flashOn;
	private String flashMode;
	private boolean destroyed;
	private boolean paused;
	private boolean takingPicture;
	private boolean savingPicture;
	private boolean burstRunning;
	private boolean stopBurst;
	private boolean soundMuted;
	private boolean frontCamera;
	private LinkedBlockingQueue<byte[]> frameQueue;
	private ArrayList<String> photoPaths;
	private long lastCaptureTime;
	private int processingCount;
	private String lastFileName;
	private boolean licenseChecked;
	private Timer timer;
	private boolean firstRun;

	private ProgressBar locationWait;

	/**
	 * Static so the static uiHandler can reach them; each onCreate rebinds them to the newest
	 * screen's views.
	 */
	private static ProgressBar progressWait;
	private static ProgressBar progressProcessing;
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
			Locale.US);

	private static SimpleDateFormat filenameFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.US);

	private static SimpleDateFormat dailyFormat = new SimpleDateFormat(
			"yyyyMMdd", Locale.US);

	// for orientation calculation
	private static int lastOrientation = 0;
	/**
	 * Message codes dispatched on msg.what by uiHandler, which ignores any code it has no branch
	 * for.
	 */
	static int MSG_SHOW_RED_DOT = 100;
	static int MSG_HIDE_RED_DOT = 101;
	static int MSG_SHOW_ALERT = 102;
	static int MSG_SHOW_BURST_SELECT = 103;
	static int MSG_SHOW_PROCESSING = 104;
	static int MSG_SHOW_PRESS_AGAIN = 105;
	static int MSG_SHOW_WAIT = 106;
	static int MSG_HIDE_WAIT = 107;
	static int MSG_UPDATE_LOCATION = 108;
	static int MSG_SHOW_PROCESSING_WAIT = 109;
	static int MSG_HIDE_PROCESSING_WAIT = 110;
	static int MSG_SHOW_THUMBNAIL = 111;

	static int REQUEST_SETTINGS = 1355;
	static int REQUEST_CODE_BURST_SELECT = 1356;
	static int REQUEST_SAVE = 1357;

	static String dailyCountKey = "NUM_PICS_TIMESTAMP_DAILY";

	/**
	 * Both start true and are overwritten together by setCaptureEnabled.
	 */
	private static boolean shutterSoundOn = true;
	private static boolean silentModeOn = true;
	/**
	 * Text shown by uiHandler in the alert and burst-select dialogs, so it has to be set before
	 * either message is sent.
	 */
	private static String alertMessage = "";

	private static String continuousFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
	static String touchFocusMode = "TOUCH_TO_FOCUS";

	/**
	 * Both flags get the inverse of enabled: setCaptureEnabled(true) sets them to false,
	 * setCaptureEnabled(false) sets them to true.
	 */
	private static void setCaptureEnabled(boolean enabled) {
		silentModeOn = shutterSoundOn = !enabled;
	}

	/**
	 * Called on every resume, so the thumbnail follows whatever directory CameraSettings reports
	 * at that moment.
	 */
	private String getOutputDirectory() {
		return CameraSettings.getPhotoDirectory();
	}

	/**
	 * Finds the newest file in pictureDirectory and shows it on the thumbnail button. It falls
	 * back to a gallery icon when no thumbnail could be built, and hides the button when no file
	 * is found. pictureDirectory must already be set, which onResume does just before calling
	 * this.
	 */
	private void loadThumbnail() {
		File lastPhoto = FileUtils.findLatestFile(new File(pictureDirectory), "");
		if (lastPhoto != null) {
			lastPhotoPath = lastPhoto.getAbsolutePath();

			// Stays at normal, giving rotation 0, if reading the EXIF tag throws.
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				orientation = FileUtils.getExifOrientation(lastPhotoPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			int rotation = 0;
			// Only the three rotate tags map to degrees; flipped, transposed or undefined tags
			// leave rotation at 0. Example: ORIENTATION_ROTATE_270 gives 270.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
			}
			// Sets scaledThumbnail, or leaves it null when any decoding or bitmap step fails.
			loadThumbnailBitmap(lastPhotoPath, rotation);

			if (scaledThumbnail != null) {
				btnThumbnail.setVisibility(View.VISIBLE);
				// Removing the background leaves only the framed image visible on the button.
				btnThumbnail
						.setBackgroundResource(0);
				btnThumbnail.setImageBitmap(scaledThumbnail);
			} else {
				btnThumbnail.setVisibility(View.VISIBLE);
				btnThumbnail.setImageResource(com.garretra.timestampcamera.trial.R.drawable.gallery_selector);
			}
		} else {
			// Cleared so no path from an earlier resume remains once the directory is empty.
			lastPhotoPath = null;
			btnThumbnail.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that first
	 * initializes this class. Every branch works through the static instance or the static
	 * progress bars, which onCreate binds.
	 */
	static Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after onDestroy find instance null or destroyed set, and are
			// dropped.
			if ((instance == null) || (instance.destroyed)) {
				return;
			}
			if (msg.what == MSG_SHOW_RED_DOT) {
				instance.redDot.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_HIDE_RED_DOT) {
				instance.redDot.setVisibility(View.INVISIBLE);
			} else if (msg.what == MSG_SHOW_WAIT) {
				progressWait.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_HIDE_WAIT) {
				// Hiding the wait spinner also hides the text set by the processing and
				// press-again messages.
				progressWait.setVisibility(View.INVISIBLE);
				instance.messageView.setVisibility(View.INVISIBLE);
			} else if (msg.what == MSG_SHOW_ALERT) {
				MessageDialog messageDialog = new MessageDialog(instance);
				messageDialog.show(null, alertMessage,
						ResourceStrings.getString(android.R.string.ok));

			} else if (msg.what == MSG_SHOW_PROCESSING) {
				instance.messageView.setVisibility(View.VISIBLE);
				instance.messageView.setText(ResourceStrings
						.getString(com.garretra.timestampcamera.trial.R.string.processing));
			} else if (msg.what == MSG_SHOW_PRESS_AGAIN) {
				instance.messageView.setVisibility(View.VISIBLE);
				// Shows processingCount on one line and the localized prompt below it, for example
				// 3 followed by the prompt.
				instance.messageView.setText(instance.processingCount + "\n"
						+ ResourceStrings.getString(com.garretra.timestampcamera.trial.R.string.press_button_again));
			} else if (msg.what == MSG_SHOW_BURST_SELECT) {
				// The OK button either opens burst selection with the collected paths or, when
				// there are none, calls setCaptureEnabled(true).
				MessageDialog messageDialog = new MessageDialog(
						instance);

				messageDialog.show(null, alertMessage,
						ResourceStrings.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								if (instance.photoPaths.size() > 0) {
									Intent intent = new Intent(
											instance,
											BurstShotsSelectActivity.class);
									// A copy goes into the intent because the list is cleared two
									// statements later, before the activity starts; the result
									// comes back under REQUEST_CODE_BURST_SELECT.
									intent.putStringArrayListExtra(
											"PhotoPaths",
											(ArrayList<String>) instance.photoPaths
													.clone());
									intent.putExtra("PictureDirectory",
											instance.pictureDirectory);
									instance.photoPaths.clear();
									instance.startActivityForResult(intent,
											REQUEST_CODE_BURST_SELECT);
								} else {
									setCaptureEnabled(true);
								}
							}
						});
			} else if (msg.what == MSG_UPDATE_LOCATION) {
				// The text takes a highlight color when the city name equals the localized
				// unavailable text, and white otherwise; a null name leaves the color unchanged
				// and clears the text.
				if (instance.cityName != null) {
					if (instance.cityName
							.equals(ResourceStrings
									.getString(com.garretra.timestampcamera.trial.R.string.city_name_unavailable))) {
						instance.locationText.setTextColor(0xFFF4C82D);
					} else {
						instance.locationText.setTextColor(Color.WHITE);
					}
				}
				instance.locationText.setText(instance.cityName);
			} else if (msg.what == MSG_SHOW_PROCESSING_WAIT) {
				progressProcessing.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_HIDE_PROCESSING_WAIT) {
				progressProcessing.setVisibility(View.INVISIBLE);
			} else if (msg.what == MSG_SHOW_THUMBNAIL) {
				// Without a built thumbnail this message leaves the button as it was.
				if (instance.scaledThumbnail != null) {
					instance.btnThumbnail
							.setBackgroundResource(0);
					instance.btnThumbnail
							.setImageBitmap(instance.scaledThumbnail);
					instance.btnThumbnail.setVisibility(View.VISIBLE);
				}
			}

		}
	};

	private LinearLayout widthAdjustmentLayout;

	/**
	 * The most recently created screen, assigned in onCreate and cleared when it is destroyed.
	 */
	static AASilentCameraDemoActivity instance;

	private static String encodedKey = "/OrGa96hllxvnMiLcL5D//MhOyk=";

	private static final byte[] keyBytes = new byte[20];

	// Buttons
	RotateImageButton2 btnShutter; // Shutter press
	RotateImageButton2 btnMute;
	RotateImageButton2 btnFlash;
	RotateImageButton2 btnReverse;
	RotateImageButton2 btnThumbnail;
	RotateImageButton2 btnSettings;
	RotateImageButton2 btnTimer;
	RotateImageButton2 btnFocus;
	RotateImageButton2 btnColorEffect;
	RotateImageButton2 btnSceneMode;
	RotateImageButton2 btnWhiteBalance;
	RotateImageButton2 btnGrid;
	RotateImageButton2 btnAbout;
	GPSLoadImageButton btnGps;
	RotateImageButton2 btnGallery;
	RotateImageButton2 btnBurstShots;
	RotateImageButton2 btnBurstGallery;

	RotateImageButton2 btnRefreshLocation;
	ImageView redDot;

	TextView messageView;

	TextView locationText;
	// Layouts
	private LinearLayout locationNameLayout;

	private String cityName;

	String pictureDirectory = null;

	private int displayOrientation;

	OrientationEventListener orientationListener;

	RotateImageButton2 btnPictureSize;
	RotateImageButton2 btnExposure;

	private Bitmap thumbnailBitmap;
	private Bitmap scaledThumbnail;

	/**
	 * Starts with every mode and status flag false, an empty frame queue and path list, no timer,
	 * and firstRun true.
	 */
	public AASilentCameraDemoActivity() {
		STATE_IDLE = 0;
		STATE_FOCUSING = 1;
		STATE_CAPTURING = 2;
		focusing = false;
		focusState = 0;
		burstMode = false;
		timerEnabled = false;
		gpsEnabled = false;
		lastLocation = null;
		locationUpdating = false;
		addressText = "";
		gridOn = false;
		flashOn = false;
		flashMode = null;
		destroyed = false;
		paused = false;
		takingPicture = false;
		savingPicture = false;
		burstRunning = false;
		stopBurst = false;
		soundMuted = false;
		frontCamera = false;
		frameQueue = new LinkedBlockingQueue<>();
		photoPaths = new ArrayList<>();
		lastCaptureTime = 0L;
		processingCount = 0;
		lastFileName = "";
		licenseChecked = false;
		timer = null;
		firstRun = true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must run before onResume, which reads the photo directory through CameraSettings.
		CameraSettings.init(this);

		// Published for the static uiHandler; onDestroy clears it only if no newer screen has
		// replaced it.
		instance = this;

		// Window features must be requested before setContentView, so this comes before the layout
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(com.garretra.timestampcamera.trial.R.layout.activity_bestsilentcamera_demo);

		// The screen itself stays landscape; only the buttons turn with the device, through the
		// orientation listener below.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getSupportActionBar().hide();

		btnShutter = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonShutter);
		btnMute = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonMute);
		btnFlash = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonFlash);
		btnReverse = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonReverse);
		btnSettings = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonSettings);
		btnThumbnail = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonThumbnail);
		btnTimer = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonTimer);

		btnFocus = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonFocus);
		btnColorEffect = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonColorEffect);
		btnSceneMode = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonSceneMode);
		btnWhiteBalance = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonWhiteBalance);

		btnGps = (GPSLoadImageButton) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonGPS);
		btnGallery = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonGallery);

		btnBurstShots = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonBurstShots);
		btnBurstGallery = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonBurstGallery);

		btnRefreshLocation = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonRefreshLocation);
		redDot = (ImageView) findViewById(com.garretra.timestampcamera.trial.R.id.imageViewRedDot);
		messageView = (TextView) findViewById(com.garretra.timestampcamera.trial.R.id.textViewMessage);

		locationText = (TextView) findViewById(com.garretra.timestampcamera.trial.R.id.textViewLocation);

		locationNameLayout = (LinearLayout) findViewById(com.garretra.timestampcamera.trial.R.id.linearLayoutLocationName);
		// The location name, GPS button, red dot and message start hidden.
		locationNameLayout.setVisibility(View.GONE);

		widthAdjustmentLayout = (LinearLayout) findViewById(com.garretra.timestampcamera.trial.R.id.linearLayoutWidthAdjustment);

		redDot.setVisibility(View.INVISIBLE);
		btnGps.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);

		btnGrid = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonGrid);
		btnAbout = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonAbout);
		btnPictureSize = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonPictureSize);
		btnExposure = (RotateImageButton2) findViewById(com.garretra.timestampcamera.trial.R.id.imageButtonExposure);

		// Read after the landscape request; getNaturalOrientation shows how the display rotation
		// maps to a value.
		displayOrientation = getNaturalOrientation();

		// orientation listener to rotate buttons
		orientationListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The sensor reports ORIENTATION_UNKNOWN when the device lies close to flat; such
				// readings change nothing.
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}

				// Converts sensor degrees to a button angle. With a natural landscape display, 90
				// becomes -90. With a natural portrait display, the 270 offset turns 90 into 180
				// and 0 into 270.
				if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
					orientation = 270 - orientation;
				} else {
					orientation = -orientation;
				}

				// lastOrientation is static, so the 5-degree threshold carries across screens.
				// Example: with last at -90, a result of -93 is skipped and -96 turns every
				// button.
				if ((Math.abs(lastOrientation - orientation) < 5)) {
					// no need to update the UI if the difference is small
					return;
				}

				btnShutter.setDegree(orientation);
				btnFlash.setDegree(orientation);
				btnReverse.setDegree(orientation);
				btnThumbnail.setDegree(orientation);

				btnSettings.setDegree(orientation);
				btnTimer.setDegree(orientation);

				btnColorEffect.setDegree(orientation);
				btnFocus.setDegree(orientation);
				btnSceneMode.setDegree(orientation);
				btnWhiteBalance.setDegree(orientation);

				btnGrid.setDegree(orientation);
				btnAbout.setDegree(orientation);

				btnMute.setDegree(orientation);

				btnBurstShots.setDegree(orientation);
				btnBurstGallery.setDegree(orientation);

				btnGps.setDegree(orientation);
				btnRefreshLocation.setDegree(orientation);
				btnGallery.setDegree(orientation);

				btnPictureSize.setDegree(orientation);
				btnExposure.setDegree(orientation);

				// Stored only after an update, so small drifts add up until they pass the
				// threshold.
				lastOrientation = orientation;
			}
		};

		progressWait = (ProgressBar) findViewById(com.garretra.timestampcamera.trial.R.id.progressBarWait);
		locationWait = (ProgressBar) findViewById(com.garretra.timestampcamera.trial.R.id.progressBarLocationWait);
		locationWait.setVisibility(ProgressBar.GONE);
		progressProcessing = (ProgressBar) findViewById(com.garretra.timestampcamera.trial.R.id.progressBarProcessingWait);
		progressProcessing.setVisibility(View.GONE);

		LinearLayout menu2 = (LinearLayout) findViewById(com.garretra.timestampcamera.trial.R.id.linearLayoutMenu2);
		menu2.setVisibility(View.GONE);

		// Frame bitmap: its width sets the decode size and its size sets the final thumbnail size
		// in loadThumbnailBitmap; if it fails to decode, no thumbnail is ever built.
		thumbnailBitmap = BitmapFactory.decodeResource(getResources(),
				com.garretra.timestampcamera.trial.R.drawable.thumbnail);
	}

	/**
	 * Maps the current display rotation: 0 or 180 returns LANDSCAPE, and 90 or 270 returns
	 * PORTRAIT. With the display in landscape, 90 or 270 means the device's natural orientation is
	 * portrait.
	 */
	private int getNaturalOrientation() {
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			return Configuration.ORIENTATION_LANDSCAPE; // natural is landscape
		} else {
			return Configuration.ORIENTATION_PORTRAIT; // natural is portrait
		}
	}

	/**
	 * Decodes the image at about 90 percent of the frame width, rotates it when needed, crops it
	 * to a square, then overlays it on the frame at the frame's own size. Each failed step sets
	 * scaledThumbnail to null and returns, which makes loadThumbnail show the gallery icon.
	 * Example: a 200-pixel-wide frame requests a decode width of (int)(200*0.9) = 180.
	 */
	private void loadThumbnailBitmap(String imagePath, float rotation) {
		if (thumbnailBitmap == null) {
			scaledThumbnail = null;
			return;
		}

		if (rotation != 0) {
			Bitmap decoded = BitmapUtils.decodeFile(
					imagePath, (int) (thumbnailBitmap.getWidth() * 0.9));
			if (decoded == null) {
				scaledThumbnail = null;
				return;
			}

			Bitmap rotated = BitmapUtils.rotateBitmap(decoded,
					rotation, true);
			if (rotated == null) {
				scaledThumbnail = null;
				return;
			}

			// The square side is the rotated width; each intermediate bitmap is recycled once the
			// next step has produced its output.
			Bitmap cropped = BitmapUtils.cropSquare(
					rotated, rotated.getWidth());
			rotated.recycle();

			if (cropped == null) {
				scaledThumbnail = null;
				return;
			}

			scaledThumbnail = BitmapUtils.overlayOnFrame(cropped,
					thumbnailBitmap, thumbnailBitmap.getWidth(),
					thumbnailBitmap.getHeight());
			cropped.recycle();
		} else {
			// The unrotated path skips the rotate step and recycles the decoded bitmap right after
			// cropping.
			Bitmap decoded = BitmapUtils.decodeFile(
					imagePath, (int) (thumbnailBitmap.getWidth() * 0.9));
			if (decoded == null) {
				scaledThumbnail = null;
				return;
			}

			Bitmap cropped = BitmapUtils.cropSquare(decoded,
					decoded.getWidth());
			decoded.recycle();

			if (cropped == null) {
				scaledThumbnail = null;
				return;
			}

			scaledThumbnail = BitmapUtils.overlayOnFrame(cropped,
					thumbnailBitmap, thumbnailBitmap.getWidth(),
					thumbnailBitmap.getHeight());
			cropped.recycle();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener runs only between resume and pause, so button rotation stops while the
		// screen is not in front.
		orientationListener.enable();

		// Must precede loadThumbnail, which scans this directory.
		pictureDirectory = getOutputDirectory();

		loadThumbnail();

	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		// Disabling stops sensor callbacks until the next onResume enables the listener again.
		if (orientationListener != null) {
			orientationListener.disable();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Late handler messages are dropped, and the static field no longer keeps this screen.
		destroyed = true;
		// Compared first so that a newer screen which has already replaced instance is not
		// cleared.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
