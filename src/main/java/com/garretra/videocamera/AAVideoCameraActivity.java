/*
 * Runs a portrait video-camera screen on the legacy Camera API that records H.264 video and AAC
 * audio into an MP4 file, burning a date, location and custom-text stamp into every frame. The
 * camera is opened on its own handler thread. Its NV21 preview frames reach onPreviewFrame, which
 * writes the stamp straight into the frame's luma and chroma bytes through a pixel map built when
 * recording starts, converts the frame to the encoder's YUV layout and queues it to a MediaCodec
 * encoder. A separate thread reads PCM from AudioRecord into an audio encoder, and two drain
 * threads feed encoded samples to one MediaMuxer once startMuxer has seen both output formats. The
 * UI, camera, audio and drain threads coordinate only through plain flags such as recording,
 * paused, the end-requested flags and the drain-done flags. Stopping sets the end flags, polls
 * until both drains finish, releases the codecs and muxer, and then copies the temporary file into
 * the user's document tree on a background task.
 */
package com.garretra.videocamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.garretra.camera.AACameraActivity;
import com.garretra.camera.AboutUsActivity;
import com.garretra.camera.Camera2Activity;
import com.garretra.camera.GPSManager;
import com.garretra.camera.LocationCallback;
import com.garretra.camera.MenuAdapter;
import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.ui.CameraSwitch;
import com.garretra.camera.ui.CameraSwitchListener;
import com.garretra.camera.ui.GPSLoadImageButton2;
import com.garretra.camera.date.AspectRatio;
import com.garretra.camera.date.DateUtility;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.common.TextBounds;
import com.garretra.middletier.ui.ActivityCallbacks;
import com.garretra.middletier.ui.ConfirmDialog;
import com.garretra.middletier.ui.GpsStatusListener;
import com.garretra.middletier.ui.InfoDialog;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.middletier.ui.MessagePopup;
import com.garretra.middletier.ui.OpenListener;
import com.garretra.middletier.ui.RotateImageButton2;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.FontUtils;
import com.garretra.middletier.utility.NumberUtils;
import com.garretra.middletier.utility.PrefsStore;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.data.PixelIndex;
import com.garretra.videocamera.prefs.VideoPreferences;
import com.garretra.videocamera.ui.DrawView;
import com.garretra.videocamera.colors.ColorUtils;
import com.garretra.videocamera.util.FrameConverter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AAVideoCameraActivity extends Activity implements Camera.PreviewCallback, LocationCallback,
		CameraSwitchListener, GpsStatusListener, ActivityCallbacks, OpenListener {
	/**
	 * Set in onCreate and cleared in onPause when finishing; CameraHandlerThread reaches camera
	 * and cameraId through it, and the resolution warning dialog uses it as its context.
	 */
	static AAVideoCameraActivity instance = null;
	private static ProgressBar progressBar;
	/**
	 * Second-resolution timestamp that names both the temporary muxer file and the saved document.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.US);
	/**
	 * Last device rotation in degrees, updated only when it moves by at least 5 degrees; it is
	 * static, so it outlives a single activity instance.
	 */
	private static int lastDeviceRotation = 0;
	/**
	 * Rotation in degrees (0, 90, 180 or 270) that the recorded frame needs, computed by the
	 * orientation listener from the sensor angle and the camera mounting; it selects the
	 * buildPixelMap branch and becomes the muxer orientation hint.
	 */
	private static int orientation = 0;
	/**
	 * Rotation locked in for the current recording, or -1 when not recording; the status message
	 * passes it to the preview overlay.
	 */
	private static int recordingRotation = -1;
	/**
	 * Message codes handled by UiHandler; the timer thread and SaveVideoTask post them so that
	 * views change only on the UI thread.
	 */
	static int MSG_STATUS = 110;
	static int MSG_THUMBNAIL = 111;
	static int MSG_REFRESH = 112;
	static int MSG_SHOW_PROGRESS = 109;
	static int MSG_HIDE_PROGRESS = 113;
	/**
	 * Request codes compared in onActivityResult.
	 */
	static int REQUEST_SETTINGS = 1355;
	static int REQUEST_SAVE = 1357;
	public static String SHOW_VERSION = "show version";
	private DrawView drawView = null;
	private SurfaceHolder surfaceHolder = null;
	/** Our active camera. */
	private Camera camera = null;
	/**
	 * previewRunning tracks whether startPreview is in effect; startCameraPreview refuses to run
	 * while it is true, so every resize or reattach path clears it after stopPreview.
	 */
	private boolean previewRunning = false;
	/**
	 * Set by the first surfaceChanged; startCameraPreview and onResume require it before they
	 * attach the camera to the surface.
	 */
	private boolean surfaceReady = false;
	/**
	 * Set when opening the camera fails, so onPause skips reading and saving parameters from a
	 * camera that does not exist.
	 */
	private boolean cameraError = false;
	private static final byte[] emptyBytes = new byte[] {};
	private Bitmap thumbnail;
	int surfaceWidth, surfaceHeight;
	AdView adView;
	RotateImageButton2 shutterButton;
	String saveDirectory;
	private Dialog exposureDialog;
	OrientationEventListener orientationListener;
	TextView messageText;
	private long elapsedSeconds;
	private long startFreeSpace;
	private SeekBar exposureSeekBar;
	private CountDownTimer exposureTimer;
	/**
	 * Exposure compensation bounds in driver steps; the exposure seek bar's progress is offset by
	 * minExposure, so progress 0 means the minimum compensation.
	 */
	int maxExposure = 0, minExposure = 0;
	private Timer statusTimer;
	RotateImageButton2 reverseButton;
	RotateImageButton2 muteButton;
	RotateImageButton2 settingsButton;
	RotateImageButton2 thumbnailButton;
	RotateImageButton2 colorEffectButton;
	RotateImageButton2 sceneModeButton;
	RotateImageButton2 whiteBalanceButton;
	RotateImageButton2 gridButton;
	RotateImageButton2 aboutButton;
	RotateImageButton2 pictureSizeButton;
	RotateImageButton2 exposureButton;
	RotateImageButton2 exitButton;
	RotateImageButton2 pauseButton;
	RotateImageButton2 flashButton;
	TextView locationText;
	private String videoPath;
	private int cameraId = 0;
	private String latestFilePath = null;
	private int surfaceRotation;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Encoder input layout chosen by pickColorFormat; convertFrame reads it to choose between the
	 * NV12 and I420 conversions.
	 */
	private int videoColorFormat;
	/**
	 * Track indices returned by muxer.addTrack, used by the drain threads in writeSampleData.
	 */
	private int videoTrack, audioTrack;
	/**
	 * Drain threads write samples to the muxer only while this is true; encoded output produced
	 * before startMuxer finishes is released without being written.
	 */
	private boolean muxerStarted;
	private MediaCodec videoEncoder;
	private MediaCodec audioEncoder;
	private MediaFormat videoFormat = null;
	private MediaFormat audioFormat = null;
	/**
	 * Set by stopRecording; the next queued video frame and audio chunk carry
	 * BUFFER_FLAG_END_OF_STREAM, and the drain loops stop when they see them.
	 */
	private boolean videoEndRequested = false;
	private boolean audioEndRequested = false;
	private ByteBuffer[] videoInputBuffers;
	private ByteBuffer[] videoOutputBuffers;
	private MediaMuxer muxer;
	private MediaCodec.BufferInfo videoBufferInfo;
	private MediaCodec.BufferInfo audioBufferInfo;
	/**
	 * True between a successful prepareEncoders and the next releaseRecorders; the shutter
	 * handler, reverse and resolution changes reset it so codecs are rebuilt for the current frame
	 * size.
	 */
	private boolean encodersReady = false;
	private AudioRecord audioRecord;
	/**
	 * Pinch-zoom state: previousPinchDistance holds the finger distance of the last move, and
	 * zoomRatio compares the new distance to it.
	 */
	float pinchDistance;
	float previousPinchDistance;
	float zoomRatio;
	final int touchIdle = 0;
	final int touchSingle = 1;
	final int touchMulti = 2;
	int touchMode;
	boolean zoomSupported = false;
	private boolean activityPaused = false;
	/**
	 * Keeps prepareEncoders from starting a second setup while one is already in progress.
	 */
	private boolean encodersStarting = false;
	private boolean gpsFixed = false;
	private Location lastLocation = null;
	private boolean gpsLost = false;
	private boolean switchingToPhoto = false;
	private boolean gpsEnabledAtStart = false;
	private LocationManager locationManager;
	private String locationOptionsAtStart = "";
	/**
	 * Auto-dismiss delay for the exposure dialog: 3000 ms when opened from its button, 2000 ms
	 * when opened with a volume key.
	 */
	private int exposureDialogMillis = 3000;
	/**
	 * onResume and onPause skip all camera work while this is false; it starts true.
	 */
	private boolean initialized = true;
	/**
	 * Scratch buffer of width*height*3/2 bytes that the I420 conversion writes into, allocated in
	 * prepareEncoders once the frame size is known.
	 */
	private byte[] yuvBuffer;
	private Camera.CameraInfo cameraInfo;
	/**
	 * Preview sizes whose heights are between 480 and 1080, sorted by area in descending order;
	 * the resolution menu lists them and choosePreviewSize picks its default from them.
	 */
	private ArrayList<Camera.Size> previewSizes;
	private MediaActionSound shutterSound;
	private MediaActionSound stopSound;
	private boolean recording = false;
	/**
	 * Set by the drain threads when they finish; stopRecording polls both before it releases the
	 * codecs and the muxer.
	 */
	private boolean videoDrainDone = false;
	private boolean audioDrainDone = false;
	/**
	 * Frames encoded in the current recording, used only for the frames-per-second toast in
	 * debuggable builds.
	 */
	private int frameCount;
	private String stampText;
	/**
	 * Toggled by the pause button; while it is true, preview buffers are handed back unencoded and
	 * the audio and drain loops sleep in 500 ms steps.
	 */
	private boolean paused = false;
	private long startTimeMillis = 0;
	private Bitmap thumbnailBase;
	/**
	 * Fraction of the thumbnail frame image that the inner video frame occupies.
	 */
	private double thumbnailScale = 0.833;
	private boolean audioRunning = false;
	/**
	 * Overlay bitmap and canvas that drawStamp renders text into before copying the drawn pixels
	 * into the camera frame; prepareOverlay sizes them when recording starts.
	 */
	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;
	private int overlayWidth;
	private int overlayHeight;
	private int lineHeight;
	private Paint textPaint;
	private int[] overlayPixels;
	/**
	 * Key colour that fills the overlay; drawStamp treats pixels of exactly this colour as empty
	 * and leaves the matching frame bytes untouched.
	 */
	private int backgroundColor;
	private int stampMargin;
	private int stampBaseY;
	/**
	 * For every overlay pixel [row][col], the byte offsets of its Y, V and U samples inside an
	 * NV21 frame, filled by buildPixelMap for the orientation and stamp position fixed at
	 * recording start.
	 */
	private PixelIndex[][] pixelMap;
	private Typeface fontTypeface;
	private TextView watermarkText;
	private LinearLayout locationLayout;
	private GPSLoadImageButton2 gpsButton;
	private LinearLayout adLayout;
	private LinearLayout menuLayout;
	private UiHandler uiHandler;
	// Current rotation of the on-screen buttons, the rotation animation time and the angle
	// tolerance used to detect a new device orientation
	private int uiRotation = 0;
	/**
	 * Milliseconds for each button rotation animation, and the tolerance in degrees within which
	 * the device must be of a right angle before the buttons turn.
	 */
	private int rotateDuration = 300;
	private int rotateThreshold = 20;

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {}
	};

	/**
	 * surfaceChanged does the setup work: it attaches the camera, chooses a preview size, records
	 * the first non-zero surface size, restarts the preview and marks the surface ready, with
	 * buttons disabled throughout.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (camera != null) {
				setButtonsEnabled(false);
				try {
					camera.setPreviewDisplay(surfaceHolder);
				} catch (Throwable t) {
					Toast.makeText(AAVideoCameraActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
				}
				choosePreviewSize();
				// surfaceWidth starts at -1 in onCreate, so only the first real size is recorded;
				// the exposure dialog later sizes itself from it.
				if (surfaceWidth < 0 && width > 0) {
					surfaceWidth = width;
					surfaceHeight = height;
					updatePreviewLayout();
				}
				// The preview has to be stopped first because startCameraPreview does nothing
				// while previewRunning is true.
				if (previewRunning) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					previewRunning = false;
				}
				surfaceReady = true;
				startCameraPreview();
				setButtonsEnabled(true);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {}
	};

	/**
	 * Any mode selection from the camera switch leaves for the photo activity; the mode value is
	 * not examined.
	 */
	@Override
	public void onModeSelected(int mode) {
		switchToPhoto(null);
	}

	/**
	 * The first fix switches the GPS icon on and shows the location row; every update rewrites the
	 * coordinates and clears a "GPS lost" message. lastLocation is also read by drawStamp on the
	 * camera thread.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		if (!gpsFixed) {
			gpsFixed = true;
			messageText.setVisibility(View.INVISIBLE);
			messageText.setText("");
			gpsButton.setImageResource(R.drawable.ic_gps_on);
			gpsButton.setVisibility(View.VISIBLE);
			locationLayout.setVisibility(View.VISIBLE);
		}
		locationText.setText(location.getLatitude() + "  " + location.getLongitude());
		if (gpsLost) {
			gpsLost = false;
			messageText.setVisibility(View.INVISIBLE);
			messageText.setText("");
		}
	}

	/**
	 * Clearing lastLocation makes drawStamp leave out the coordinates line until a new fix
	 * arrives.
	 */
	@Override
	public void onFixLost() {
		gpsLost = true;
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(ResourceStrings.getString(R.string.gps_lost));
		gpsButton.setImageResource(R.drawable.ic_gps_off);
		gpsButton.setVisibility(View.VISIBLE);
		lastLocation = null;
		locationText.setText("");
	}

	@Override
	public boolean isGPSReady() {
		return gpsFixed;
	}

	/**
	 * Stops the GPS service if it is running, shows a popup unless the activity is finishing, and
	 * shows the GPS-off icon.
	 */
	@Override
	public void onGPSTimeout() {
		if (GPSManager.isServiceRunning()) {
			stopService(new Intent(this, GPSManager.class));
		}
		if (!isFinishing()) {
			MessagePopup mp = new MessagePopup(this);
			mp.show(ResourceStrings.getString(android.R.string.ok));
		}
		gpsButton.setImageResource(R.drawable.ic_gps_off);
		gpsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows a non-cancelable info dialog with the GPS-on message and switches the GPS button to
	 * its on icon.
	 */
	@Override
	public void onGPSLoaded() {
		String message = ResourceStrings.getString(R.string.gps_on_message);
		InfoDialog dialog = new InfoDialog("GPSLocationMessage", this, false);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		gpsButton.setImageResource(R.drawable.ic_gps_on);
		gpsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * When the GPS provider is enabled, routes GPSManager callbacks to this activity, starting the
	 * service only if it is not already running, and starts the button's loading animation.
	 * Otherwise it shows a toast and opens the system location settings.
	 */
	private void startGps() {
		gpsFixed = false;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (!GPSManager.isServiceRunning()) {
				GPSManager.setListener(this);
				startService(new Intent(this, GPSManager.class));
			} else {
				GPSManager.setListener(this);
			}
			gpsButton.setGPSDevice(this);
			gpsButton.setListener(this);
			gpsButton.startLoading();
		} else {
			Toast.makeText(this, ResourceStrings.getString(R.string.gps_unAvailable),
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}

	/**
	 * Detaches the listener before stopping the service, so no further location callbacks reach
	 * this activity.
	 */
	private void stopGps() {
		GPSManager.setListener(null);
		gpsFixed = false;
		lastLocation = null;
		messageText.setVisibility(View.INVISIBLE);
		gpsButton.setVisibility(View.INVISIBLE);
		if (GPSManager.isServiceRunning()) {
			stopService(new Intent(this, GPSManager.class));
		}
	}

	/**
	 * Free bytes on the volume holding the save directory; the drop since startFreeSpace is shown
	 * as the approximate size of the recording.
	 */
	private long freeSpaceBytes() {
		StatFs stat = new StatFs(getSaveDirectory());
		return stat.getFreeBytes();
	}

	/**
	 * Called with false before any camera reopen or resize and with true afterwards; pauseButton
	 * and gpsButton are left as they are.
	 */
	private void setButtonsEnabled(boolean enabled) {
		shutterButton.setEnabled(enabled);
		muteButton.setEnabled(enabled);
		reverseButton.setEnabled(enabled);
		thumbnailButton.setEnabled(enabled);
		settingsButton.setEnabled(enabled);
		colorEffectButton.setEnabled(enabled);
		sceneModeButton.setEnabled(enabled);
		whiteBalanceButton.setEnabled(enabled);
		gridButton.setEnabled(enabled);
		aboutButton.setEnabled(enabled);
		pictureSizeButton.setEnabled(enabled);
		exposureButton.setEnabled(enabled);
		exitButton.setEnabled(enabled);
		flashButton.setEnabled(enabled);
	}

	/**
	 * Hidden when recording starts and restored in onSaveDone once the file has been saved.
	 */
	private void setMenuVisible(boolean visible) {
		if (visible) {
			menuLayout.setVisibility(View.VISIBLE);
			thumbnailButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
		} else {
			menuLayout.setVisibility(View.INVISIBLE);
			thumbnailButton.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Parameter sets that the driver rejects are only logged, so the camera keeps its previous
	 * settings and the caller carries on.
	 */
	private void applyParameters(Camera.Parameters parameters) {
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the whole screen: window flags, views and click handlers, the orientation listener,
	 * sounds, text paint and GPS. The camera itself is opened later in onResume.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// -1 marks the surface size as unknown, so the first surfaceChanged records it.
		surfaceWidth = -1;
		// Must be set before any camera open, because CameraHandlerThread reaches the camera
		// fields through this static.
		instance = this;
		// Preferences must be initialised before the reads that follow.
		VideoPreferences.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// make full screen without title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// set our main content view
		setContentView(R.layout.activity_videocamera);
		// The screen is locked to portrait; device rotation is followed by turning individual
		// buttons and by the recording orientation, not by the layout.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// When the status bar comes back, hideSystemUi is posted 2.5 seconds later; it only acts
		// in full-screen mode.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Hide the system bars again a while after they were shown
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											hideSystemUi();
										}
									}, 2500);
								}
							});
						}
					}
				});
		// The directory is created up front because freeSpaceBytes and refreshThumbnail read it.
		saveDirectory = getSaveDirectory();
		File directory = new File(saveDirectory);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// Location settings are captured here so that onActivityResult can tell whether the
		// settings screen changed them and a restart is needed.
		gpsEnabledAtStart = VideoPreferences.isIncludeLocation();
		locationOptionsAtStart = VideoPreferences.getLocationOptions();
		// initialize our SurfaceHolder
		drawView = (DrawView) findViewById(R.id.preview);
		surfaceHolder = drawView.getHolder();
		// add our camera callback
		surfaceHolder.addCallback(surfaceCallback);
		// initialize to push buffers
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The on-screen watermark shows the extra text only when it is included in the stamp and
		// display of it is enabled.
		watermarkText = (TextView) findViewById(R.id.textViewText);
		watermarkText.setVisibility(VideoPreferences.isIncludeExtraText()
				&& VideoPreferences.isDisplayText() ? View.VISIBLE : View.INVISIBLE);
		watermarkText.setText(VideoPreferences.isIncludeExtraText()
				&& VideoPreferences.isDisplayText() ? VideoPreferences.getExtraText() : "");
		menuLayout = (LinearLayout) findViewById(R.id.linearLayoutMenu1);
		shutterButton = (RotateImageButton2) findViewById(R.id.imageButtonShutter);
		pauseButton = (RotateImageButton2) findViewById(R.id.imageButtonPause);
		flashButton = (RotateImageButton2) findViewById(R.id.imageButtonFlash);
		reverseButton = (RotateImageButton2) findViewById(R.id.imageButtonReverse);
		muteButton = (RotateImageButton2) findViewById(R.id.imageButtonMute);
		settingsButton = (RotateImageButton2) findViewById(R.id.imageButtonSettings);
		exposureButton = (RotateImageButton2) findViewById(R.id.imageButtonExposure);
		thumbnailButton = (RotateImageButton2) findViewById(R.id.imageButtonThumbnail);
		colorEffectButton = (RotateImageButton2) findViewById(R.id.imageButtonColorEffect);
		sceneModeButton = (RotateImageButton2) findViewById(R.id.imageButtonSceneMode);
		whiteBalanceButton = (RotateImageButton2) findViewById(R.id.imageButtonWhiteBalance);
		messageText = (TextView) findViewById(R.id.textViewMessage);
		messageText.setVisibility(View.INVISIBLE);
		gridButton = (RotateImageButton2) findViewById(R.id.imageButtonGrid);
		aboutButton = (RotateImageButton2) findViewById(R.id.imageButtonAbout);
		exitButton = (RotateImageButton2) findViewById(R.id.imageButtonExit);
		pictureSizeButton = (RotateImageButton2) findViewById(R.id.imageButtonPictureSize);
		gpsButton = (GPSLoadImageButton2) findViewById(R.id.imageButtonGPS);
		gpsButton.setVisibility(View.INVISIBLE);
		locationLayout = (LinearLayout) findViewById(R.id.linearLayoutLocationName);
		locationLayout.setVisibility(View.GONE);
		locationText = (TextView) findViewById(R.id.textViewLocation);
		progressBar = (ProgressBar) findViewById(R.id.progressBarProcessingWait);
		progressBar.setVisibility(View.GONE);
		// Opens the about screen and finishes this activity.
		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), AboutUsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// While recording, asks for confirmation before finishing; otherwise finishes at once.
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					ConfirmDialog exitDialog = new ConfirmDialog(AAVideoCameraActivity.this);
					exitDialog.show(null, ResourceStrings.getString(R.string.exit_app),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
				} else {
					finish();
				}
			}
		});
		// Starts an image viewer with only a MIME type and no data.
		thumbnailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setType("image/*");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AAVideoCameraActivity.this.startActivity(intent);
			}
		});
		colorEffectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorEffectMenu();
			}
		});
		sceneModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSceneModeMenu();
			}
		});
		whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWhiteBalanceMenu();
			}
		});
		gridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawView.setDrawGrid(!drawView.isDrawGrid());
			}
		});
		pictureSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResolutionMenu();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AAVideoCameraActivity.this, SettingsActivity.class);
				startActivityForResult(intent, REQUEST_SETTINGS);
			}
		});
		exposureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exposureDialogMillis = 3000;
				showExposureDialog();
			}
		});
		// Toggles pause; onPreviewFrame, the audio thread and both drain loops all read this flag.
		pauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				paused = !paused;
				Toast.makeText(AAVideoCameraActivity.this, "recordingPaused=" + paused,
						Toast.LENGTH_LONG).show();
			}
		});
		// One button both starts and stops recording; the start branch runs the whole encoder,
		// thread and muxer setup on the UI thread before it returns.
		shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					shutterButton.setEnabled(false);
					stopRecording();
					shutterButton.setImageResource(R.drawable.start_record);
					shutterButton.setEnabled(true);
					if (orientationListener != null) {
						orientationListener.enable();
					}
				} else {
					shutterButton.setEnabled(false);
					// The orientation listener is disabled so the static orientation stays fixed
					// for the whole recording, since the pixel map and the muxer hint both depend
					// on it.
					if (orientationListener != null) {
						orientationListener.disable();
					}
					setButtonsEnabled(false);
					setMenuVisible(false);
					// When setup fails, partly created codecs are released and the start is
					// abandoned.
					if (!prepareEncoders()) {
						releaseRecorders();
						return;
					}
					// Wait for encoders availability
					while (!encodersReady) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Must come after prepareEncoders, which sets frameWidth and frameHeight, and
					// it uses the orientation captured at this moment.
					buildPixelMap();
					if (!VideoPreferences.isSilent()) {
						shutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
					}
					// Flags are reset before frame callbacks and threads start, so the loops do
					// not see the end requests or done flags left by the previous recording.
					recording = true;
					audioRunning = true;
					videoEndRequested = false;
					audioEndRequested = false;
					videoDrainDone = false;
					audioDrainDone = false;
					frameCount = 0;
					// Two NV21 buffers of width*height*3/2 bytes each, for example 1920*1080/2*3 =
					// 3,110,400 bytes. With setPreviewCallbackWithBuffer, frames arrive only in
					// queued buffers, so onPreviewFrame must hand each one back.
					camera.addCallbackBuffer(new byte[frameHeight * frameWidth / 2 * 3]);
					camera.addCallbackBuffer(new byte[frameHeight * frameWidth / 2 * 3]);
					camera.setPreviewCallbackWithBuffer(AAVideoCameraActivity.this);
					// Start audio encoding thread which will queue data to audioEncoder when
					// available
					Thread audioThread = new Thread(new AudioEncodeRunnable());
					audioThread.start();
					Thread videoThread = new Thread(new Runnable() {

						@Override
						public void run() {
							drainVideoEncoder();
						}
					});
					videoThread.start();
					Thread audioOutputThread = new Thread(new Runnable() {

						@Override
						public void run() {
							drainAudioEncoder();
						}
					});
					audioOutputThread.start();
					// Blocks until both drain threads have stored their output formats, then
					// creates the file and starts the muxer.
					startMuxer();
					setRecordingUi(true);
					// Baseline for the file-size estimate shown during recording.
					startFreeSpace = freeSpaceBytes();
					startTimeMillis = System.currentTimeMillis();
					statusTimer = new Timer();
					// Posts elapsed time and disk figures to the UI every 500 ms, starting at
					// once.
					statusTimer.scheduleAtFixedRate(new StatusTimerTask(), 0, 500);
					shutterButton.setEnabled(true);
					shutterButton.setImageResource(R.drawable.stop_record);
				}
			}
		});
		// Toggles only between off and torch, and only when the target mode is supported; any
		// other current mode leaves the flash unchanged.
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Camera.Parameters cameraParams = getCameraParameters();
				String flashMode = cameraParams.getFlashMode();
				List<String> flashModes = cameraParams.getSupportedFlashModes();
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						applyParameters(cameraParams);
						flashButton.setImageResource(R.drawable.torch_flash_selector);
					}
				} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						applyParameters(cameraParams);
						flashButton.setImageResource(R.drawable.no_flash_selector);
					}
				}
			}
		});
		// The silent preference controls the start and stop sounds and whether the audio thread
		// waits 500 ms before it starts recording.
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VideoPreferences.isSilent()) {
					VideoPreferences.setSilent(false);
					muteButton.setImageResource(R.drawable.sound_selector2);
				} else {
					VideoPreferences.setSilent(true);
					muteButton.setImageResource(R.drawable.silent_selector2);
				}
			}
		});
		// Saves the current camera's parameters under its own key, releases the camera and the
		// codecs, flips cameraId between 0 and 1, reopens through the handler thread, restores the
		// other camera's stored parameters and restarts the preview.
		reverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setButtonsEnabled(false);
				// If current camera ID is 0, then it is using back and we
				// will be reversing to front camera.
				if (cameraId == 0) {
					// the current camera is back camera, so the preview will
					// reverse to front camera, need to turn off flash
					turnOffFlash();
				}
				Camera.Parameters parameters = getCameraParameters();
				String paramsString = parameters.flatten();
				if (cameraId == 0) {
					PrefsStore.putString(AAVideoCameraActivity.this, "VIDEO_BACK_CAMERA_PARAMS",
							paramsString);
				} else {
					PrefsStore.putString(AAVideoCameraActivity.this, "VIDEO_FRONT_CAMERA_PARAMS",
							paramsString);
				}
				if (previewRunning) {
					camera.setPreviewCallback(null);
					camera.stopPreview();
				}
				// Quitting the handler thread makes openCamera create a new one, on whose looper
				// the reopened camera delivers its callbacks.
				if (cameraThread != null) {
					cameraThread.quitSafely();
					cameraThread = null;
				}
				camera.release();
				camera = null;
				previewRunning = false;
				// The codecs were sized for the old camera's preview, so they are released and
				// prepareEncoders rebuilds them on the next start.
				releaseRecorders();
				encodersReady = false;
				if (cameraId == 0) {
					cameraId = 1;
					openCamera();
				} else {
					cameraId = 0;
					openCamera();
				}
				cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
				applyStoredCameraParams();
				try {
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					Toast.makeText(AAVideoCameraActivity.this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
				choosePreviewSize();
				updatePreviewLayout();
				startCameraPreview();
				setButtonsEnabled(true);
			}
		});
		// 1 when the display is turned sideways, 2 otherwise; the orientation listener uses it to
		// convert sensor angles into device rotation.
		surfaceRotation = computeScreenRotation();
		// Produces two results from each sensor angle: the static recording orientation, and a new
		// on-screen button rotation that changes only near a right angle.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN || camera == null || cameraInfo == null) {
					return;
				}
				// Rounds to the nearest multiple of 90: 44 gives 89/90*90 = 0, 50 gives 95/90*90 =
				// 90, and 350 gives 360. With the back camera mounted at 90 and a rounded angle of
				// 90, rotation = (90+90)%360 = 180; with the front camera mounted at 270 and a
				// rounded angle of 90, rotation = (270-90+360)%360 = 180.
				int roundedOrientation = ((orientation + 45) / 90) * 90;
				int rotation;
				if (cameraId == 1) {
					rotation = (cameraInfo.orientation - roundedOrientation + 360) % 360;
				} else {
					rotation = (cameraInfo.orientation + roundedOrientation) % 360;
				}
				if (AAVideoCameraActivity.orientation != rotation) {
					AAVideoCameraActivity.orientation = rotation;
				}
				int deviceRotation;
				if (surfaceRotation == 1) {
					// In portrait, deviceRotation = 360 - orientation, so a sensor angle of 30
					// gives 330 and 0 gives 360; when sideways, the angle is shifted by a further
					// 90 degrees.
					deviceRotation = (450 - orientation) % 360;
				} else {
					deviceRotation = 360 - orientation;
				}
				boolean changed = true;
				int newRotation = 0;
				// Picks 90, 180 or 270 when deviceRotation is within 20 degrees of that angle and
				// the buttons are not already there; near 0 or 360 it returns to 0 unless already
				// at 0. For example, with uiRotation 90 and deviceRotation 350, min(350, 10) is
				// below 20, so newRotation stays 0; with deviceRotation 60 nothing changes.
				if (Math.abs(deviceRotation - 90) < rotateThreshold && uiRotation != 90) {
					newRotation = 90;
				} else if (Math.min(deviceRotation, 360 - deviceRotation) >= rotateThreshold
						|| uiRotation == 0) {
					if (Math.abs(deviceRotation - 180) < rotateThreshold && uiRotation != 180) {
						newRotation = 180;
					} else if (Math.abs(deviceRotation - 270) < rotateThreshold && uiRotation != 270) {
						newRotation = 270;
					} else {
						changed = false;
					}
				}
				// All listed buttons animate from the previous to the new angle together, so they
				// always share one rotation.
				if (changed) {
					shutterButton.startRotation(uiRotation, newRotation, rotateDuration);
					flashButton.startRotation(uiRotation, newRotation, rotateDuration);
					reverseButton.startRotation(uiRotation, newRotation, rotateDuration);
					muteButton.startRotation(uiRotation, newRotation, rotateDuration);
					thumbnailButton.startRotation(uiRotation, newRotation, rotateDuration);
					settingsButton.startRotation(uiRotation, newRotation, rotateDuration);
					colorEffectButton.startRotation(uiRotation, newRotation, rotateDuration);
					sceneModeButton.startRotation(uiRotation, newRotation, rotateDuration);
					whiteBalanceButton.startRotation(uiRotation, newRotation, rotateDuration);
					gridButton.startRotation(uiRotation, newRotation, rotateDuration);
					aboutButton.startRotation(uiRotation, newRotation, rotateDuration);
					pictureSizeButton.startRotation(uiRotation, newRotation, rotateDuration);
					gpsButton.startRotation(uiRotation, newRotation, rotateDuration);
					exposureButton.startRotation(uiRotation, newRotation, rotateDuration);
					exitButton.startRotation(uiRotation, newRotation, rotateDuration);
					uiRotation = newRotation;
				}
				if (Math.abs(lastDeviceRotation - deviceRotation) >= 5) {
					lastDeviceRotation = deviceRotation;
				}
			}
		};
		// Touches on the preview drive pinch zoom.
		drawView.setOnTouchListener(pinchListener);
		// Initialize Advertising
		if (AppConfig.showAds) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("");
			adLayout = (LinearLayout) findViewById(R.id.layoutAds);
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		}
		// Sounds are loaded ahead of time so that play() at record start and stop has nothing to
		// load.
		shutterSound = new MediaActionSound();
		stopSound = new MediaActionSound();
		shutterSound.load(MediaActionSound.START_VIDEO_RECORDING);
		stopSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
		// The handler keeps only a weak reference, so messages that are still queued do not keep a
		// finished activity alive.
		uiHandler = new UiHandler(this);
		loadTypeface();
		// One Paint shared by prepareOverlay, which sets its size, and drawStamp, which changes
		// its style and colour for every frame.
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(fontTypeface);
		// Frame image into which recorded-video thumbnails are placed; its size determines the
		// thumbnail size.
		thumbnailBase = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail);
		CameraSwitch cameraSwitch = (CameraSwitch) findViewById(R.id.cameraSwitch);
		cameraSwitch.setMode(CameraSwitch.MODE_VIDEO);
		cameraSwitch.setCameraSwitchListener(this);
		// GPS is started at creation only when the stamp includes location.
		if (VideoPreferences.isIncludeLocation()) {
			startGps();
		}
	}

	/**
	 * Does nothing unless full-screen mode is enabled in settings; the sticky immersive flags hide
	 * the status and navigation bars until the user swipes.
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

	// Returns 1 when the display is turned sideways, 2 otherwise
	private int computeScreenRotation() {
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
			return 1;
		}
		return 2;
	}

	/**
	 * A callback method to compute the correct camera rotation so the picture and preview is how we
	 * are expecting.
	 * 
	 * @param activity Our activity
	 * @param camera Our current active camera.
	 */
	public void setCameraDisplayOrientation(Activity activity, Camera camera) {
		// Maps the display rotation to degrees and combines it with the sensor mounting angle.
		// Back camera mounted at 90 with display at 0 gives (90-0+360)%360 = 90. Front camera
		// mounted at 270 gives (270+0)%360 = 270, then (360-270)%360 = 90 to undo the mirror.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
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
		// We compensate for mirroring of natural image
		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		// 0 is the camera's default display orientation, so the call is skipped in that case.
		if (result != 0) {
			camera.setDisplayOrientation(result);
		}
	}

	/**
	 * For the save request it returns the newest file's URI, or a cancel result, and finishes.
	 * After the settings screen it offers a restart when the location settings changed, and it
	 * refreshes the watermark in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.setData(Uri.fromFile(new File(latestFilePath)));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		} else if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
			if (gpsEnabledAtStart != VideoPreferences.isIncludeLocation()
					|| !CameraSettings.sameValue(locationOptionsAtStart,
							VideoPreferences.getLocationOptions())) {
				new MessageDialog(this)
						.show(null,
								ResourceStrings.getString(R.string.app_need_restart),
								ResourceStrings.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Schedules this package's launch intent 2 seconds ahead
										// through AlarmManager and finishes, so the app comes back
										// up and reads the new location settings in onCreate.
										Intent mStartActivity = getBaseContext().getPackageManager()
												.getLaunchIntentForPackage(
														getBaseContext().getPackageName());
										PendingIntent mPendingIntent = PendingIntent.getActivity(
												AAVideoCameraActivity.this, 0,
												mStartActivity, PendingIntent.FLAG_IMMUTABLE);
										AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
										mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000,
												mPendingIntent);
										finish();
									}
								});
			}
			watermarkText.setVisibility(VideoPreferences.isIncludeExtraText()
					&& VideoPreferences.isDisplayText() ? View.VISIBLE : View.INVISIBLE);
			watermarkText.setText(VideoPreferences.isIncludeExtraText()
					&& VideoPreferences.isDisplayText() ? VideoPreferences.getExtraText() : "");
		}
	}

	/**
	 * Takes a mini-kind frame from the video and crops it to 83.3% of the frame image; for a
	 * 120x120 frame image that is (int)(120*0.833) = 99, so 99x99. When no frame can be read,
	 * thumbnail becomes null and refreshThumbnail shows the gallery icon.
	 */
	private void updateThumbnail(String path) {
		Bitmap videoFrame = ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Video.Thumbnails.MINI_KIND);
		if (videoFrame == null) {
			thumbnail = null;
			return;
		}
		Bitmap scaledFrame = ThumbnailUtils.extractThumbnail(videoFrame,
				(int) (thumbnailBase.getWidth() * thumbnailScale),
				(int) (thumbnailBase.getHeight() * thumbnailScale));
		videoFrame.recycle();
		thumbnail = BitmapUtils.overlayOnFrame(scaledFrame, thumbnailBase, thumbnailBase.getWidth(),
				thumbnailBase.getHeight());
	}

	/**
	 * The muxer writes into the app's private files directory under a timestamp with no extension;
	 * SaveVideoTask copies the file out and then deletes it.
	 */
	private String createVideoFilePath() {
		String dateTimeString = dateFormat.format(new Date());
		String videoPathBase = getFilesDir() + "/" + dateTimeString;
		File videoFile = new File(videoPathBase);
		return videoFile.getAbsolutePath();
	}

	/**
	 * Creates a video/mp4 document named by timestamp inside the document tree chosen in camera
	 * settings.
	 */
	private DocumentFile createDocumentFile() {
		String dateTimeString = dateFormat.format(new Date());
		DocumentFile folder =
				DocumentFile.fromTreeUri(this, Uri.parse(CameraSettings.getDocumentTreeUri()));
		return folder.createFile("video/mp4", dateTimeString);
	}

	/**
	 * Lists the supported colour effects with the current one highlighted; a pick is applied
	 * through the same Parameters object that was read when the menu opened.
	 */
	private void showColorEffectMenu() {
		@SuppressLint("InflateParams")
		final View menuView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (menuView != null) {
			builder.setView(menuView);
			builder.setTitle(ResourceStrings.getString(R.string.color_effect));
		}
		final AlertDialog dialog = builder.create();
		ListView listView = (ListView) menuView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = getCameraParameters();
		final List<String> effects = parameters.getSupportedColorEffects();
		final String currentEffect = parameters.getColorEffect();
		listView.setAdapter(new MenuAdapter(this, effects, currentEffect));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				parameters.setColorEffect(effects.get(position));
				applyParameters(parameters);
			}
		});
		dialog.show();
	}

	/**
	 * For 1920x1080, gcd(1080, 1920) = 120, so the ratio reads 16:9; the pixel count of 2,073,600
	 * is formatted with Formatter.formatFileSize as if it were a byte count. The label of the
	 * current size is matched against these labels to highlight it.
	 */
	private String formatSizeLabel(Camera.Size size) {
		int divisor = AspectRatio.gcd(size.height, size.width);
		int widthRatio = size.width / divisor;
		int heightRatio = size.height / divisor;
		String sizeString = size.width + "x" + size.height;
		return sizeString + "   " + Formatter.formatFileSize(this, size.height * size.width) + "   "
				+ widthRatio + ":" + heightRatio;
	}

	/**
	 * Offers the filtered previewSizes list. A pick restarts the preview at the new size, releases
	 * the codecs because they are configured with frame dimensions, and shows a warning dialog.
	 */
	private void showResolutionMenu() {
		@SuppressLint("InflateParams")
		final View menuView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (menuView != null) {
			builder.setView(menuView);
			builder.setTitle(ResourceStrings.getString(R.string.resolution));
		}
		final AlertDialog dialog = builder.create();
		ListView listView = (ListView) menuView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = getCameraParameters();
		final List<Camera.Size> sizes = previewSizes;
		final List<String> sizeList = new ArrayList<>();
		for (int i = 0; i < sizes.size(); i++) {
			sizeList.add(formatSizeLabel(sizes.get(i)));
		}
		final Camera.Size currentSize = parameters.getPreviewSize();
		listView.setAdapter(new MenuAdapter(this, sizeList, formatSizeLabel(currentSize)));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				Camera.Size size = sizes.get(position);
				Camera.Size currentSize = parameters.getPreviewSize();
				// Picking the size already in use does nothing, so the preview is not restarted
				// and the codecs are kept.
				if (currentSize.width == size.width && currentSize.height == size.height) {
					return;
				}
				if (previewRunning) {
					camera.setPreviewCallback(null);
					camera.stopPreview();
					previewRunning = false;
				}
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					drawView.setAspectRatio(size.width, size.height);
				} else {
					drawView.setAspectRatio(size.height, size.width);
				}
				// startPreview is called directly here, so startCameraPreview's format, focus and
				// frame-rate settings are not applied again; they stay from the last time it ran.
				parameters.setPreviewSize(size.width, size.height);
				applyParameters(parameters);
				camera.startPreview();
				previewRunning = true;
				releaseRecorders();
				encodersReady = false;
				InfoDialog dialog =
						new InfoDialog("PictureSizeSelection", instance, false);
				dialog.setMessage(ResourceStrings.getString(R.string.resolution_warning));
				dialog.setTitle(ResourceStrings.getString(R.string.warning));
				dialog.setCancelable(false);
				dialog.show();
			}
		});
		dialog.show();
	}

	/**
	 * Lists the supported scene modes and applies a pick only when it differs from the current
	 * mode.
	 */
	private void showSceneModeMenu() {
		@SuppressLint("InflateParams")
		final View menuView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (menuView != null) {
			builder.setView(menuView);
			builder.setTitle(ResourceStrings.getString(R.string.scene_mode));
		}
		final AlertDialog dialog = builder.create();
		ListView listView = (ListView) menuView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = getCameraParameters();
		final List<String> modes = parameters.getSupportedSceneModes();
		String currentMode = parameters.getSceneMode();
		listView.setAdapter(new MenuAdapter(this, modes, currentMode));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (!modes.get(position).equals(parameters.getSceneMode())) {
					parameters.setSceneMode(modes.get(position));
					applyParameters(parameters);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Lists the supported white-balance modes and applies the picked one.
	 */
	private void showWhiteBalanceMenu() {
		@SuppressLint("InflateParams")
		final View menuView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (menuView != null) {
			builder.setView(menuView);
			builder.setTitle(ResourceStrings.getString(R.string.white_balance));
		}
		final AlertDialog dialog = builder.create();
		ListView listView = (ListView) menuView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = getCameraParameters();
		final List<String> balances = parameters.getSupportedWhiteBalance();
		String currentBalance = parameters.getWhiteBalance();
		listView.setAdapter(new MenuAdapter(this, balances, currentBalance));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				parameters.setWhiteBalance(balances.get(position));
				applyParameters(parameters);
			}
		});
		dialog.show();
	}

	/**
	 * Back camera: the scene button appears only when scene modes are reported, the size button
	 * only with more than one preview size, and the flash button only when both off and torch are
	 * supported, starting with the off icon. Front camera: scene and flash buttons are always
	 * hidden.
	 */
	private void updateMenuVisibility(Camera.Parameters params) {
		if (cameraId == 0) {
			// Back camera
			List<String> sceneModes = params.getSupportedSceneModes();
			if (sceneModes == null) {
				sceneModeButton.setVisibility(View.GONE);
			} else {
				sceneModeButton.setVisibility(View.VISIBLE);
			}
			if (params.getSupportedPreviewSizes().size() <= 1) {
				pictureSizeButton.setVisibility(View.GONE);
			} else {
				pictureSizeButton.setVisibility(View.VISIBLE);
			}
			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
					&& flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				flashButton.setVisibility(View.VISIBLE);
				flashButton.setImageResource(R.drawable.no_flash_selector);
			} else {
				flashButton.setVisibility(View.GONE);
			}
		} else {
			// Front camera
			sceneModeButton.setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);
			if (params.getSupportedPreviewSizes().size() <= 1) {
				pictureSizeButton.setVisibility(View.GONE);
			} else {
				pictureSizeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Restores the flattened parameter string that the reverse button and onPause stored for the
	 * current camera, with the recording hint set. It then hides the white-balance, colour-effect
	 * and reverse buttons when they have nothing to act on, and syncs the mute icon and menu.
	 */
	private void applyStoredCameraParams() {
		Camera.Parameters parameters = getCameraParameters();
		if (cameraId == 0) {
			// 0 is back camera. Need to apply stored values for back camera
			String paramsString =
					PrefsStore.getString(AAVideoCameraActivity.this, "VIDEO_BACK_CAMERA_PARAMS", "");
			// When nothing has been stored yet for this camera, the driver defaults stay in place.
			if (!StringUtils.isNullOrEmpty(paramsString)) {
				parameters.unflatten(paramsString);
				parameters.setRecordingHint(true);
				applyParameters(parameters);
			}
		} else {
			String paramsString =
					PrefsStore.getString(AAVideoCameraActivity.this, "VIDEO_FRONT_CAMERA_PARAMS", "");
			if (!StringUtils.isNullOrEmpty(paramsString)) {
				parameters.unflatten(paramsString);
				parameters.setRecordingHint(true);
				applyParameters(parameters);
			}
		}
		if (parameters.getSupportedWhiteBalance() == null) {
			whiteBalanceButton.setVisibility(View.GONE);
		}
		if (parameters.getSupportedColorEffects() == null) {
			colorEffectButton.setVisibility(View.GONE);
		}
		// Update button images
		if (VideoPreferences.isSilent()) {
			muteButton.setImageResource(R.drawable.silent_selector2);
		} else {
			muteButton.setImageResource(R.drawable.sound_selector2);
		}
		// Update UI Menu
		updateMenuVisibility(parameters);
		applyParameters(parameters);
		int numberofCameras = Camera.getNumberOfCameras();
		if (numberofCameras < 2) {
			reverseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reopens the camera chosen last time and restores its parameters. When the surface is already
	 * ready, the preview is restarted here; otherwise surfaceChanged starts it once the surface
	 * reports its size.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!initialized) {
			return;
		}
		activityPaused = false;
		setButtonsEnabled(false);
		cameraId =
				Integer.parseInt(PrefsStore.getString(AAVideoCameraActivity.this, "CameraID",
						"0"));
		cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		try {
			openCamera();
		} catch (Exception ex) {
			// Only a failure whose message contains "fail to connect to camera" shows the error
			// dialog; any other open failure is rethrown as a RuntimeException.
			if (!ex.getMessage().toLowerCase().contains("fail to connect to camera")) {
				cameraError = true;
				throw new RuntimeException(ex.getMessage());
			} else {
				// Show error dialog
				new MessageDialog(this).show(
						ResourceStrings.getString(R.string.error),
						ResourceStrings.getString(R.string.fail_connect_camera),
						ResourceStrings.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								cameraError = true;
								finish();
							}
						});
				return;
			}
		}
		// The orientation listener and stored parameters need an open camera, so they come only
		// after openCamera has succeeded.
		orientationListener.enable();
		applyStoredCameraParams();
		saveDirectory = getSaveDirectory();
		refreshThumbnail();
		if (adView != null) {
			adView.resume();
		}
		Camera.Parameters parameters = getCameraParameters();
		zoomSupported = parameters.isZoomSupported();
		if (camera != null && surfaceReady) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				if (previewRunning) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					previewRunning = false;
				}
				updatePreviewLayout();
				startCameraPreview();
			} catch (Throwable t) {
				Toast.makeText(AAVideoCameraActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
			}
			setButtonsEnabled(true);
		}
		hideSystemUi();
	}

	/**
	 * Turns the flash off only when it is not already off, and resets the flash icon.
	 */
	private void turnOffFlash() {
		Camera.Parameters params = getCameraParameters();
		if (params != null && !Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode())) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			applyParameters(params);
			flashButton.setImageResource(R.drawable.no_flash_selector);
		}
	}

	/**
	 * Order matters: a running recording is stopped first, which waits for both drains, then
	 * queued UI messages are dropped, the codecs released, the camera parameters and id saved, and
	 * the camera released last. Only when finishing does it also stop GPS, destroy the ad and
	 * release the sounds.
	 */
	@Override
	public void onPause() {
		if (!initialized) {
			super.onPause();
			return;
		}
		setButtonsEnabled(false);
		turnOffFlash();
		activityPaused = true;
		if (recording) {
			stopRecording();
		}
		uiHandler.removeCallbacksAndMessages(null);
		releaseRecorders();
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (adView != null) {
			adView.pause();
		}
		if (!cameraError) {
			// Save current camera config for current camera in use
			Camera.Parameters parameters = null;
			try {
				parameters = getCameraParameters();
			} catch (Exception ex) {
			}
			if (parameters != null) {
				// Zoom is reset only when the activity is finishing, so the parameters stored for
				// the next launch start unzoomed.
				if (isFinishing() && zoomSupported) {
					parameters.setZoom(0);
					applyParameters(parameters);
				}
				if (cameraId == 0) {
					// Back Lens
					String paramsString = parameters.flatten();
					PrefsStore.putString(AAVideoCameraActivity.this, "VIDEO_BACK_CAMERA_PARAMS",
							paramsString);
				} else {
					String paramsString = parameters.flatten();
					PrefsStore.putString(AAVideoCameraActivity.this, "VIDEO_FRONT_CAMERA_PARAMS",
							paramsString);
				}
				PrefsStore.putString(AAVideoCameraActivity.this, "CameraID", "" + cameraId);
			}
			if (camera != null) {
				if (previewRunning) {
					camera.setPreviewCallback(null);
					camera.stopPreview();
				}
				if (cameraThread != null) {
					cameraThread.quitSafely();
					cameraThread = null;
				}
				camera.release();
				camera = null;
			}
			previewRunning = false;
		}
		if (isFinishing()) {
			// GPS keeps running when switching to the photo activity.
			if (!switchingToPhoto) {
				// Turn off GPS
				stopGps();
			}
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (shutterSound != null) {
				shutterSound.release();
			}
			if (stopSound != null) {
				stopSound.release();
			}
			instance = null;
		}
		super.onPause();
	}

	/**
	 * While recording, back asks for confirmation before finishing.
	 */
	@Override
	public void onBackPressed() {
		if (recording) {
			ConfirmDialog exitDialog = new ConfirmDialog(this);
			exitDialog.show(null, ResourceStrings.getString(R.string.exit_app),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * This method will reset the aspect ratio of the preview to match the camera output based on the
	 * current display rotation
	 */
	private void updatePreviewLayout() {
		// Preview sizes are given in landscape terms, so in portrait the aspect ratio is swapped;
		// 1920x1080 becomes 1080:1920.
		Camera.Parameters parameters = getCameraParameters();
		if (parameters == null) {
			return;
		}
		Camera.Size size = parameters.getPreviewSize();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawView.setAspectRatio(size.width, size.height);
		} else {
			drawView.setAspectRatio(size.height, size.width);
		}
	}

	private void startCameraPreview() {
		// Runs only with an open camera, a ready surface and no running preview. It forces NV21
		// because the pixel map and frame converters assume that layout, prefers continuous-video
		// focus over continuous-picture focus, and requests 30 fps.
		if (camera != null && !previewRunning && surfaceReady) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewFormat(ImageFormat.NV21);
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			parameters.setPreviewFrameRate(30);
			camera.setParameters(parameters);
			// The display orientation must be set before startPreview.
			setCameraDisplayOrientation(this, camera);
			camera.startPreview();
			previewRunning = true;
		}
	}

	/**
	 * Returns the first size with the given height; since the list is sorted by area, that is the
	 * widest size of that height, or null if there is none.
	 */
	private Camera.Size findPreviewSizeByHeight(int match) {
		for (int i = 0; i < previewSizes.size(); i++) {
			Camera.Size size = previewSizes.get(i);
			if (size.height == match) {
				return size;
			}
		}
		return null;
	}

	/**
	 * Rebuilds previewSizes on every call, but changes the camera's size only the first time for
	 * each camera id. It tries heights 2160, 1080, 720 and 480 in that order, and otherwise falls
	 * back to the largest listed size. For a camera offering 3840x2160, 1920x1080, 1280x720 and
	 * 640x480, the list holds the last three and 1920x1080 is chosen.
	 */
	private void choosePreviewSize() {
		previewSizes = new ArrayList<Camera.Size>();
		Camera.Parameters parameters = getCameraParameters();
		List<Camera.Size> list = parameters.getSupportedPreviewSizes();
		for (int i = 0; i < list.size(); i++) {
			Camera.Size size = list.get(i);
			// Heights above 1080 or below 480 are dropped from what this screen offers.
			if (size.height > 1080 || size.height < 480) {
				continue;
			}
			previewSizes.add(size);
		}
		Collections.sort(previewSizes, new Comparator<Camera.Size>() {
			private int compareSizes(Camera.Size size1, Camera.Size size2) {
				if (size1.height * size1.width > size2.height * size2.width) {
					return -1;
				} else if (size1.height * size1.width < size2.height * size2.width) {
					return 1;
				}
				return 0;
			}

			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return compareSizes(lhs, rhs);
			}
		});
		// After the first selection the flag stays set, so the size in the restored camera
		// parameters is kept from then on.
		if (!VideoPreferences.isVideoSizeSelected(cameraId)) {
			Camera.Size resolution = findPreviewSizeByHeight(2160);
			if (resolution != null) {
				parameters.setPreviewSize(resolution.width, resolution.height);
				camera.setParameters(parameters);
				VideoPreferences.setVideoSizeSelected(cameraId, true);
			} else {
				resolution = findPreviewSizeByHeight(1080);
				if (resolution != null) {
					parameters.setPreviewSize(resolution.width, resolution.height);
					camera.setParameters(parameters);
					VideoPreferences.setVideoSizeSelected(cameraId, true);
				} else {
					resolution = findPreviewSizeByHeight(720);
					if (resolution != null) {
						parameters.setPreviewSize(resolution.width, resolution.height);
						camera.setParameters(parameters);
						VideoPreferences.setVideoSizeSelected(cameraId, true);
					} else {
						resolution = findPreviewSizeByHeight(480);
						if (resolution != null) {
							parameters.setPreviewSize(resolution.width, resolution.height);
							camera.setParameters(parameters);
							VideoPreferences.setVideoSizeSelected(cameraId, true);
						}
					}
				}
			}
		}
		if (!VideoPreferences.isVideoSizeSelected(cameraId)) {
			Camera.Size size = previewSizes.get(0);
			parameters.setPreviewSize(size.width, size.height);
			camera.setParameters(parameters);
			VideoPreferences.setVideoSizeSelected(cameraId, true);
		}
	}

	/**
	 * Opens the given URI in an image viewer.
	 */
	@Override
	public void onOpen(String file, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		startActivity(intent);
	}

	/**
	 * Returns null when no camera is open. If reading the parameters throws, it waits 700 ms and
	 * tries once more, and a second failure propagates to the caller.
	 */
	private Camera.Parameters getCameraParameters() {
		if (camera == null) {
			return null;
		}
		Camera.Parameters parameters = null;
		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			try {
				Thread.sleep(700);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			parameters = camera.getParameters();
		}
		return parameters;
	}

	/**
	 * Seek-bar progress = compensation - min. With a range of -12..12 and a step of 1/6, progress
	 * runs 0..24; a compensation of 3 gives progress 15 and the label "+0.5".
	 */
	private void showExposureDialog() {
		@SuppressLint("InflateParams")
		View exposureView = View.inflate(this, R.layout.exposure_dialog, null);
		exposureSeekBar = (SeekBar) exposureView.findViewById(R.id.seekBarExposure);
		final TextView exposureValue = (TextView) exposureView.findViewById(R.id.textViewExposure);
		Camera.Parameters params = getCameraParameters();
		final float stepValue = params.getExposureCompensationStep();
		minExposure = params.getMinExposureCompensation();
		maxExposure = params.getMaxExposureCompensation();
		float value = roundTo2Decimals(params.getExposureCompensation() * stepValue);
		if (value > 0) {
			exposureValue.setText("+" + value);
		} else {
			exposureValue.setText("" + value);
		}
		exposureSeekBar.setProgress(params.getExposureCompensation() - minExposure);
		exposureSeekBar.setMax(maxExposure - minExposure);
		exposureSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setExposureCompensation(minExposure + progress);
				camera.setParameters(parameters);
				float value = roundTo2Decimals(parameters.getExposureCompensation() * stepValue);
				if (value > 0) {
					exposureValue.setText("+" + value);
				} else {
					exposureValue.setText("" + value);
				}
				// Every change restarts the auto-dismiss countdown, so the dialog stays open while
				// the user keeps adjusting.
				exposureTimer.cancel();
				exposureTimer = new CountDownTimer(exposureDialogMillis, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						exposureDialog.dismiss();
						exposureDialog = null;
					}
				}.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Transparent, non-cancelable dialog, 80% of the surface width wide.
		exposureDialog =
				new Dialog(this, R.style.TransparentDialog);
		int width = (int) (surfaceWidth * 0.8F);
		exposureView.setMinimumWidth(width);
		exposureDialog.setContentView(exposureView);
		exposureDialog.setCancelable(false);
		// Add key listener for the dialog to allow use of up and down
		// volume buttons for dialog
		exposureDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// With volume keys set to exposure, only key-down moves the bar by one step,
				// clamped to the range; at +12 with min -12, another up step keeps progress at 24.
				// Other keys fall through to normal handling.
				if (VideoPreferences.isVolumeKeyAsExposure()
						&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					Camera.Parameters parameter = getCameraParameters();
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
						exposureSeekBar.setProgress(Math.min(parameter.getExposureCompensation() + 1,
								maxExposure)
								- minExposure);
					} else {
						exposureSeekBar.setProgress(Math.max(parameter.getExposureCompensation() - 1,
								minExposure)
								- minExposure);
					}
					return true;
				}
				return false;
			}
		});
		// First countdown; onProgressChanged replaces it whenever the value changes.
		exposureDialog.show();
		exposureTimer = new CountDownTimer(exposureDialogMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				exposureDialog.dismiss();
				exposureDialog = null;
			}
		}.start();
	}

	// Set pinch listener to update zooming
	private OnTouchListener pinchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event is consumed; when zoom is unsupported nothing else happens.
			if (!zoomSupported) {
				return true;
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// TOUCH
					touchMode = touchSingle;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// DOUBLE TOUCH
					touchMode = touchMulti;
					// Distance between the first two pointers, the baseline the next move is
					// compared with.
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					previousPinchDistance = (float) Math.sqrt(x * x + y * y);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// SECOND FINGER RELEASED
					touchMode = touchSingle;
					drawView.setDrawZoom(false);
					break;
				case MotionEvent.ACTION_UP:
					// ALL FINGERS RELEASED
					touchMode = touchIdle;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == touchMulti) {
						// 2 FINGERS MOVE
						float x1 = event.getX(0) - event.getX(1);
						float y1 = event.getY(0) - event.getY(1);
						pinchDistance = (float) Math.sqrt(x1 * x1 + y1 * y1);
						if (previousPinchDistance > 0) {
							// Each move changes zoom by one step depending on whether the fingers
							// moved apart or together; 200 px to 210 px gives a ratio of 1.05 and
							// zoom + 1. The result is clamped to 0..maxZoom.
							zoomRatio = pinchDistance / previousPinchDistance;
							previousPinchDistance = pinchDistance;
						} else {
							zoomRatio = 1;
						}
						if (camera == null) {
							return true;
						}
						Camera.Parameters parameter = getCameraParameters();
						if (parameter == null || drawView == null) {
							return true;
						}
						int maxZoom = parameter.getMaxZoom();
						drawView.setMaxZoom(maxZoom);
						drawView.setMinZoom(0);
						int currentZoom = parameter.getZoom();
						if (zoomRatio > 1) {
							currentZoom = currentZoom + 1;
						} else if (zoomRatio < 1) {
							currentZoom = currentZoom - 1;
						}
						currentZoom = Math.max(Math.min(currentZoom, maxZoom), 0);
						parameter.setZoom(currentZoom);
						applyParameters(parameter);
						drawView.setZoom(currentZoom);
						drawView.setDrawZoom(true);
					}
					break;
			}
			return true;
		}
	};

	/**
	 * For volume keys, a shutter setting wins over exposure, and exposure over zoom; with none of
	 * them set, the key keeps its normal behaviour. Enter always presses the shutter.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (VideoPreferences.isVolumeKeyAsShutter()) {
				shutterButton.performClick();
				return true;
			}
			if (VideoPreferences.isVolumeKeyAsExposure()) {
				if (exposureDialog == null) {
					// A dialog that is already open is not reopened; the key is still consumed.
					exposureDialogMillis = 2000;
					showExposureDialog();
				}
				return true;
			}
			if (VideoPreferences.isVolumeKeyAsZoom()) {
				Camera.Parameters parameters = getCameraParameters();
				if (parameters == null || drawView == null) {
					return true;
				}
				int maxZoom = parameters.getMaxZoom();
				drawView.setMaxZoom(maxZoom);
				drawView.setMinZoom(0);
				int currentZoom = parameters.getZoom();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					currentZoom = currentZoom - 1;
				} else {
					currentZoom = currentZoom + 1;
				}
				currentZoom = Math.max(Math.min(currentZoom, maxZoom), 0);
				parameters.setZoom(currentZoom);
				applyParameters(parameters);
				drawView.setZoom(currentZoom);
				drawView.setDrawZoom(true);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			shutterButton.performClick();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Volume key-up is consumed whenever a volume setting is active, and it ends the zoom display
	 * when zooming.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (VideoPreferences.isVolumeKeyAsZoom()) {
				// Reset zoom display
				drawView.setDrawZoom(false);
			}
			if (VideoPreferences.isVolumeKeyAsShutter() || VideoPreferences.isVolumeKeyAsExposure()
					|| VideoPreferences.isVolumeKeyAsZoom()) {
				return true;
			}
			return super.onKeyUp(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Fills the overlay with the key colour and draws the date line at stampBaseY, with the
	 * location line and then the extra text stacked one lineHeight above each other. An optional
	 * border pass strokes the same lines again. Every drawn pixel is then converted to YUV and
	 * written into the NV21 frame at the offsets in pixelMap. The width and height arguments are
	 * not read.
	 */
	private void drawStamp(byte[] data, String stamp, int width, int height) {
		int rows = overlayBitmap.getHeight();
		int cols = overlayBitmap.getWidth();
		overlayCanvas.drawColor(backgroundColor);
		textPaint.setStrokeWidth(1);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(VideoPreferences.getTextColor());
		int textXLocation = 0;
		// Positions 0 and 2 start the date at stampMargin; positions 1 and 3 measure the text so
		// it ends stampMargin pixels from the overlay's right edge.
		if (VideoPreferences.getStampPosition() == 0) {
			textXLocation = stampMargin;
		} else if (VideoPreferences.getStampPosition() == 1) {
			textXLocation =
					cols - BitmapUtils.getTextBounds(stamp, textPaint).getWidth() - stampMargin;
		} else if (VideoPreferences.getStampPosition() == 2) {
			textXLocation = stampMargin;
		} else if (VideoPreferences.getStampPosition() == 3) {
			textXLocation =
					cols - BitmapUtils.getTextBounds(stamp, textPaint).getWidth() - stampMargin;
		}
		overlayCanvas.drawText(stamp, textXLocation, stampBaseY, textPaint);
		int textYLocation = stampBaseY;
		String latLongString = null;
		// The coordinates line appears only with location enabled and a current fix; location
		// option 3 chooses DateUtility's coordinate format, and otherwise latitude and longitude
		// are shown with 5 decimals.
		if (VideoPreferences.isIncludeLocation() && lastLocation != null) {
			textYLocation = textYLocation - lineHeight;
			if (VideoPreferences.isLocationOptionSet(3)) {
				latLongString = DateUtility.formatCoordinates(lastLocation);
				if (VideoPreferences.getStampPosition() == 0) {
					textXLocation = stampMargin;
				} else {
					textXLocation =
							cols - BitmapUtils.getTextBounds(latLongString, textPaint).getWidth()
									- stampMargin;
				}
				overlayCanvas.drawText(latLongString, textXLocation, textYLocation, textPaint);
			} else {
				latLongString =
						NumberUtils.formatDecimal(lastLocation.getLatitude(), 5)
								+ "  "
								+ NumberUtils.formatDecimal(lastLocation.getLongitude(), 5);
				if (VideoPreferences.getStampPosition() == 0) {
					textXLocation = stampMargin;
				} else {
					textXLocation =
							cols - BitmapUtils.getTextBounds(latLongString, textPaint).getWidth()
									- stampMargin;
				}
				overlayCanvas.drawText(latLongString, textXLocation, textYLocation, textPaint);
			}
		}
		if (VideoPreferences.isIncludeExtraText()) {
			int extraTextYLocation = textYLocation - lineHeight;
			if (VideoPreferences.getStampPosition() == 0) {
				textXLocation = stampMargin;
			} else {
				textXLocation =
						cols
								- BitmapUtils.getTextBounds(VideoPreferences.getExtraText(), textPaint)
										.getWidth() - stampMargin;
			}
			overlayCanvas.drawText(VideoPreferences.getExtraText(), textXLocation, extraTextYLocation,
					textPaint);
		}
		// The border is drawn as a stroke in the border colour over the filled text, at the same
		// positions, so the outline surrounds each glyph.
		if (VideoPreferences.isUseTextBorder()) {
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(VideoPreferences.getTextBorderWidth());
			textPaint.setStrokeJoin(Paint.Join.ROUND);
			textPaint.setStrokeCap(Paint.Cap.ROUND);
			textPaint.setColor(VideoPreferences.getTextBorderColor());
			if (VideoPreferences.getStampPosition() == 0) {
				textXLocation = stampMargin;
			} else if (VideoPreferences.getStampPosition() == 1) {
				textXLocation =
						cols - BitmapUtils.getTextBounds(stamp, textPaint).getWidth() - stampMargin;
			} else if (VideoPreferences.getStampPosition() == 2) {
				textXLocation = stampMargin;
			} else if (VideoPreferences.getStampPosition() == 3) {
				textXLocation =
						cols - BitmapUtils.getTextBounds(stamp, textPaint).getWidth() - stampMargin;
			} else {
				textXLocation = 0;
			}
			overlayCanvas.drawText(stamp, textXLocation, stampBaseY, textPaint);
			textYLocation = stampBaseY;
			if (latLongString != null) {
				textYLocation = textYLocation - lineHeight;
				if (VideoPreferences.getStampPosition() == 0) {
					textXLocation = stampMargin;
				} else {
					textXLocation =
							cols - BitmapUtils.getTextBounds(latLongString, textPaint).getWidth()
									- stampMargin;
				}
				overlayCanvas.drawText(latLongString, textXLocation, textYLocation, textPaint);
			}
			if (VideoPreferences.isIncludeExtraText()) {
				int extraTextYLocation = textYLocation - lineHeight;
				if (VideoPreferences.getStampPosition() == 0) {
					textXLocation = stampMargin;
				} else {
					textXLocation =
							cols
									- BitmapUtils.getTextBounds(VideoPreferences.getExtraText(),
											textPaint).getWidth() - stampMargin;
				}
				overlayCanvas.drawText(VideoPreferences.getExtraText(), textXLocation, extraTextYLocation,
						textPaint);
			}
		}
		// Reads the rendered overlay back as ARGB ints in row order, so that index = row * cols +
		// col.
		overlayBitmap.getPixels(overlayPixels, 0, cols, 0, 0, cols, rows);
		// Copy every non-background overlay pixel into the frame, converted from RGB to YUV
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int index = row * cols + col;
				if (overlayPixels[index] != backgroundColor) {
					PixelIndex pIndex = pixelMap[row][col];
					int r = (overlayPixels[index] & 0x00FF0000) >> 16;
					int g = (overlayPixels[index] & 0x0000FF00) >> 8;
					int b = (overlayPixels[index] & 0x000000FF) >> 0;
					// Integer BT.601 RGB-to-YUV: white (255,255,255) gives y =
					// ((220*255+128)>>8)+16 = 235 and u = v = 128. Each 2x2 pixel block shares one
					// V/U pair, so the last pixel written in a block sets its chroma; without a
					// chroma index only luma is written.
					if (pIndex.uIndex >= 0) {
						int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
						int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
						int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
						data[pIndex.yIndex] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
						data[pIndex.vIndex] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
						data[pIndex.uIndex] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
					} else {
						int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
						data[pIndex.yIndex] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
					}
				}
			}
		}
	}

	/**
	 * NV21 from the camera becomes NV12 for semi-planar encoders or I420, written into yuvBuffer,
	 * for planar ones; pickColorFormat admits only these two formats.
	 */
	private byte[] convertFrame(byte[] data, int colorFormat) {
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			return FrameConverter.nv21ToNv12(data, frameWidth, frameHeight);
		} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			return FrameConverter.nv21ToI420(data, yuvBuffer, frameWidth, frameHeight);
		} else {
			return null;
		}
	}

	/**
	 * Transform the preview frame from our camera preview to the required MediaCodec input format.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Called on the camera handler thread, because the camera was opened there. Frames are
		// ignored when not recording, and while paused the buffer goes straight back to the
		// camera.
		if (recording) {
			if (paused) {
				camera.addCallbackBuffer(data);
				return;
			}
			if (data == null) {
				return;
			}
			stampText = DateUtility.formatDate(new Date(VideoPreferences.getCameraTime()),
					VideoPreferences.getDateFormat());
			// A date format of -1 disables the stamp, and the frame is encoded as captured.
			if (VideoPreferences.getDateFormat() != -1) {
				drawStamp(data, stampText, frameWidth, frameHeight);
			}
			byte[] frame = convertFrame(data, videoColorFormat);
			// Use presentation time in microseconds
			long playTimeUs = System.nanoTime() / 1000;
			queueVideoFrame(frame, playTimeUs);
			// The buffer must be returned or the camera runs out of its two callback buffers and
			// stops delivering frames.
			camera.addCallbackBuffer(data);
			frameCount = frameCount + 1;
		}
	}

	/**
	 * Sizes the overlay to the stamp text. The font size is the smaller frame side times the text
	 * ratio; for 1080 and a ratio of 0.04 that is 43.2 px. Height is margin + one lineHeight per
	 * enabled line + 5, so lineHeight 32 with location and extra text gives 10+96+5 = 111 and
	 * stampBaseY 96. Width is margin + widest line + 3.
	 */
	private void prepareOverlay() {
		// The date is measured after NumberUtils.replaceDigits(…, 8), not with the live digits.
		String text =
				NumberUtils.replaceDigits(
						DateUtility.formatDate(new Date(VideoPreferences.getCameraTime()),
								VideoPreferences.getDateFormat()), 8);
		float textRatio = VideoPreferences.getTextSizeRatio();
		textPaint.setTextSize(Math.min(frameHeight, frameWidth) * textRatio);
		TextBounds bounds = BitmapUtils.getTextBounds(text, textPaint);
		lineHeight = bounds.getHeight();
		int textWidth = bounds.getWidth();
		stampMargin = 10;
		stampBaseY = lineHeight;
		overlayHeight = stampMargin + lineHeight;
		if (VideoPreferences.isIncludeLocation()) {
			overlayHeight = overlayHeight + lineHeight;
			stampBaseY = stampBaseY + lineHeight;
		}
		if (VideoPreferences.isIncludeExtraText()) {
			overlayHeight = overlayHeight + lineHeight;
			stampBaseY = stampBaseY + lineHeight;
		}
		overlayWidth = stampMargin + textWidth + 3;
		if (VideoPreferences.isIncludeLocation()) {
			String locationString =
					(VideoPreferences.isLocationOptionSet(3)) ? ""
							: "";
			TextBounds locationBounds = BitmapUtils.getTextBounds(locationString, textPaint);
			int locationWidth = locationBounds.getWidth();
			overlayWidth = Math.max(overlayWidth, stampMargin + locationWidth + 3);
		}
		if (VideoPreferences.isIncludeExtraText()) {
			TextBounds extraTextBounds =
					BitmapUtils.getTextBounds(VideoPreferences.getExtraText(), textPaint);
			int extraTextWidth = extraTextBounds.getWidth();
			overlayWidth = Math.max(overlayWidth, stampMargin + extraTextWidth + 3);
		}
		overlayHeight = overlayHeight + 5;
		// A previous overlay is recycled, since a new bitmap, pixel map and pixel array are
		// allocated for each recording.
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
		}
		overlayBitmap = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(overlayBitmap);
		pixelMap = new PixelIndex[overlayHeight][overlayWidth];
		overlayPixels = new int[overlayHeight * overlayWidth];
		// The key colour is derived from the text colour, or from the text and border colours when
		// a border is used, because drawStamp skips every pixel equal to it.
		if (!VideoPreferences.isUseTextBorder()) {
			backgroundColor = ColorUtils.contrastingShade(VideoPreferences.getTextColor());
		} else {
			backgroundColor =
					ColorUtils.blendColors(VideoPreferences.getTextColor(),
							VideoPreferences.getTextBorderColor());
		}
	}

	// Maps every overlay pixel to its Y and chroma positions in the camera frame,
	// depending on the device orientation and the chosen stamp position
	private void buildPixelMap() {
		// Builds pixelMap using the overlay size from prepareOverlay, the frame size from
		// prepareEncoders and the orientation fixed at recording start, so it must run after both.
		// For 90 and 270 the overlay is transposed, with overlay columns running along frame rows.
		prepareOverlay();
		int cols = overlayWidth;
		int rows = overlayHeight;
		int imageSize = frameWidth * frameHeight;
		if (orientation == 0) {
			// Stamp is positioned at bottom left
			if (VideoPreferences.getStampPosition() == 0) {
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						// Example at orientation 0, position 0, frame 1920x1080, overlay height
						// 111: overlay row 0 goes to frame row 969, and column 5 gets Y index
						// 969*1920+5 = 1,860,485, V index 2,073,600 + 484*1920 + 4 = 3,002,884,
						// and U index 3,002,885.
						int rowImg = row + frameHeight - overlayHeight;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = rowImg * frameWidth + col;
						// NV21 stores V before U in one interleaved plane after the Y plane, one
						// pair per 2x2 block; (col & ~1) selects the even column of the pair.
						pixelMap[row][col].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (col & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 1) {
				// Stamp is positioned at bottom right
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						int rowImg = row + frameHeight - overlayHeight;
						int colImg = col + frameWidth - overlayWidth;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = rowImg * frameWidth + colImg;
						pixelMap[row][col].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 3) {
				// Stamp is positioned at top right
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						int colImg = col + frameWidth - overlayWidth;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = row * frameWidth + colImg;
						pixelMap[row][col].vIndex =
								imageSize + (row >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 2) {
				// Stamp is positioned at  top left
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = row * frameWidth + col;
						pixelMap[row][col].vIndex = imageSize + (row >> 1) * frameWidth + (col & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			}
		} else if (orientation == 90) {
			// Stamp is positioned at bottom left
			if (VideoPreferences.getStampPosition() == 0) {
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						// At 90 degrees an overlay row becomes a frame column counted back from
						// the bottom row, and the overlay's height is laid along the right end of
						// each frame row.
						int rowImg = frameHeight - row - 1;
						int colImg = frameWidth - overlayHeight + col;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = rowImg * frameWidth + colImg;
						pixelMap[col][row].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 1) {
				// Stamp is positioned at bottom right
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						int rowImg = overlayWidth - row - 1;
						int colImg = frameWidth - overlayHeight + col;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = rowImg * frameWidth + colImg;
						pixelMap[col][row].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 2) {
				// Stamp is positioned at top left
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						int rowImg = frameHeight - row - 1;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = rowImg * frameWidth + col;
						pixelMap[col][row].vIndex = imageSize + (rowImg >> 1) * frameWidth + (col & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 3) {
				// Stamp is positioned at top right
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						int rowImg = overlayWidth - row - 1;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = rowImg * frameWidth + col;
						pixelMap[col][row].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (col & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			}
		} else if (orientation == 180) {
			if (VideoPreferences.getStampPosition() == 0) {
				// Stamp is positioned at bottom left
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						// At 180 degrees frame rows and columns run backwards relative to the
						// overlay.
						int rowImg = overlayHeight - row;
						int colImg = frameWidth - col - 1;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = rowImg * frameWidth + colImg;
						pixelMap[row][col].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 1) {
				// Stamp is positioned at bottom right
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						int rowImg = overlayHeight - row;
						int colImg = overlayWidth - col - 1;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = rowImg * frameWidth + colImg;
						pixelMap[row][col].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 2) {
				// Stamp is positioned at top left
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						int rowImg = frameHeight - row - 1;
						int colImg = frameWidth - col - 1;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = rowImg * frameWidth + colImg;
						pixelMap[row][col].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 3) {
				// Stamp is positioned at top right
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						int rowImg = frameHeight - row - 1;
						int colImg = overlayWidth - col - 1;
						pixelMap[row][col] = new PixelIndex();
						pixelMap[row][col].yIndex = rowImg * frameWidth + colImg;
						pixelMap[row][col].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[row][col].uIndex = pixelMap[row][col].vIndex + 1;
					}
				}
			}
		} else if (orientation == 270) {
			// Stamp is positioned at bottom left
			if (VideoPreferences.getStampPosition() == 0) {
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						// At 270 degrees overlay columns run down the frame rows from the top, and
						// overlay rows map to frame columns in reverse.
						int colImg = overlayHeight - col - 1;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = row * frameWidth + colImg;
						pixelMap[col][row].vIndex = imageSize + (row >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 1) {
				// Stamp is positioned at bottom right
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						int rowImg = frameHeight - overlayWidth + row;
						int colImg = overlayHeight - col - 1;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = rowImg * frameWidth + colImg;
						pixelMap[col][row].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 2) {
				// Stamp is positioned at top left
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						int colImg = frameWidth - col - 1;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = row * frameWidth + colImg;
						pixelMap[col][row].vIndex = imageSize + (row >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			} else if (VideoPreferences.getStampPosition() == 3) {
				// Stamp is positioned at top right
				for (int row = 0; row < cols; row++) {
					for (int col = 0; col < rows; col++) {
						int rowImg = frameHeight - overlayWidth + row;
						int colImg = frameWidth - col - 1;
						pixelMap[col][row] = new PixelIndex();
						pixelMap[col][row].yIndex = rowImg * frameWidth + colImg;
						pixelMap[col][row].vIndex =
								imageSize + (rowImg >> 1) * frameWidth + (colImg & ~1) + 0;
						pixelMap[col][row].uIndex = pixelMap[col][row].vIndex + 1;
					}
				}
			}
		}
	}

	/**
	 * Bit rate by frame height: the matching CamcorderProfile rate when one is returned, otherwise
	 * a fixed fallback; a 1080-pixel-high frame without a profile gets 17,500,000 bit/s.
	 */
	private int getVideoBitRate() {
		if (frameHeight <= 240) {
			return 1500000;
		} else if (frameHeight <= 360) {
			return 3000000;
		} else if (frameHeight <= 480) {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			if (profile != null) {
				return profile.videoBitRate;
			}
			return 3449000;
		} else if (frameHeight <= 720) {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
			if (profile != null) {
				return profile.videoBitRate;
			}
			return 12000000;
		} else if (frameHeight <= 1080) {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
			if (profile != null) {
				return profile.videoBitRate;
			}
			return 17500000;
		} else {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
			if (profile != null) {
				return profile.videoBitRate;
			}
			return 48000000;
		}
	}

	/**
	 * Returns the first encoder in the codec list that names the MIME type, compared
	 * case-insensitively, or null.
	 */
	private MediaCodecInfo findEncoder(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; ++i) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; ++j) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a color format that is supported by the codec and by this activity, or -1 if there is
	 * none.
	 */
	private int pickColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		// Takes the first colour format the codec advertises that convertFrame can produce, in the
		// codec's own order.
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (isSupportedColorFormat(colorFormat)) {
				return colorFormat;
			}
		}
		return -1;
	}

	/**
	 * Returns true if this is a color format that the frame conversion understands.
	 */
	private boolean isSupportedColorFormat(int colorFormat) {
		switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				return true;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Creates and starts the AVC video encoder. Shows an error dialog and returns false when the
	 * device has no usable encoder.
	 */
	private boolean setupVideoEncoder() {
		// H.264 at 30 fps with a key frame every second and a bit rate chosen by frame height.
		// When no encoder or no usable colour format exists, it shows an incompatibility dialog
		// that finishes the activity and returns false.
		String VIDEO_MIME_TYPE = "video/avc";
		int FRAME_RATE = 30;
		int IFRAME_INTERVAL = 1;
		MediaCodecInfo videoCodecInfo = findEncoder(VIDEO_MIME_TYPE);
		if (videoCodecInfo == null) {
			new MessageDialog(this).show(null,
					ResourceStrings.getString(R.string.device_not_compatible),
					ResourceStrings.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			return false;
		}
		videoColorFormat = pickColorFormat(videoCodecInfo, VIDEO_MIME_TYPE);
		if (videoColorFormat < 0) {
			new MessageDialog(this).show(null,
					ResourceStrings.getString(R.string.device_not_compatible),
					ResourceStrings.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			return false;
		}
		MediaFormat frameFormat =
				MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, frameWidth, frameHeight);
		frameFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
		frameFormat.setInteger(MediaFormat.KEY_BIT_RATE, getVideoBitRate());
		frameFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		frameFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		try {
			videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If configure throws IllegalStateException, the codec is released, recreated and
		// configured once more with KEY_MAX_INPUT_SIZE set to 0; a second failure propagates.
		try {
			videoEncoder.configure(frameFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (IllegalStateException e) {
			videoEncoder.release();
			frameFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
			try {
				videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			videoEncoder.configure(frameFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
		// The codec must be started before prepareEncoders can fetch its input and output buffers.
		videoEncoder.start();
		return true;
	}

	/**
	 * AAC-LC, 44.1 kHz mono, 128 kbit/s, with a 16384-byte input limit that is well above the
	 * 1024-byte chunks the audio thread queues. It returns true in every case.
	 */
	private boolean setupAudioEncoder() {
		String AUDIO_MIME_TYPE = "audio/mp4a-latm";
		int AUDIO_SAMPLE_RATE = 44100;
		int AUDIO_BITRATE = 128000;
		int AUDIO_CHANNELS = 1;
		int AUDIO_MAX_INPUT_SIZE = 16384;
		int audioProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
		MediaFormat encoderInputFormat =
				MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
		encoderInputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, audioProfile);
		encoderInputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_INPUT_SIZE);
		encoderInputFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
		try {
			audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
		} catch (Exception e) {}
		audioEncoder.configure(encoderInputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioEncoder.start();
		return true;
	}

	/**
	 * Runs only when no setup is in progress or finished. The frame size is taken from the current
	 * preview size, because frames are encoded without scaling and must match the encoder's
	 * configured size.
	 */
	private boolean prepareEncoders() {
		if (!encodersStarting && !encodersReady) {
			encodersStarting = true;
			Camera.Size previewSize = getCameraParameters().getPreviewSize();
			frameWidth = previewSize.width;
			frameHeight = previewSize.height;
			if (!setupVideoEncoder()) {
				return false;
			}
			if (!setupAudioEncoder()) {
				return false;
			}
			yuvBuffer = new byte[frameWidth * frameHeight * 3 / 2];
			// The buffer arrays are cached here; queueVideoFrame indexes videoInputBuffers with
			// the indices that dequeueInputBuffer returns.
			videoInputBuffers = videoEncoder.getInputBuffers();
			videoOutputBuffers = videoEncoder.getOutputBuffers();
			videoBufferInfo = new MediaCodec.BufferInfo();
			audioBufferInfo = new MediaCodec.BufferInfo();
			encodersReady = true;
			encodersStarting = false;
			return true;
		}
		return false;
	}

	/**
	 * Opening the camera from this thread's looper makes the camera deliver its callbacks,
	 * including onPreviewFrame, on this thread rather than the UI thread.
	 */
	private static class CameraHandlerThread extends HandlerThread {
		Handler handler = null;

		/**
		 * The thread must be started before getLooper, which waits until the looper exists.
		 */
		CameraHandlerThread() {
			super("CameraHandlerThread");
			start();
			handler = new Handler(getLooper());
		}

		synchronized void signalOpened() {
			notify();
		}

		/**
		 * The caller already holds this object's monitor from openCamera, so signalOpened, which
		 * is synchronized, cannot notify until wait() releases the lock, and the signal cannot be
		 * lost. An open failure is carried back through the array and rethrown on the calling
		 * thread, where onResume catches it.
		 */
		void openCameraAndWait() {
			final RuntimeException[] openError = new RuntimeException[1];
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						instance.camera = Camera.open(instance.cameraId);
					} catch (RuntimeException ex) {
						openError[0] = ex;
					}
					signalOpened();
				}
			});
			try {
				wait();
			} catch (InterruptedException e) {}
			if (openError[0] != null) {
				throw openError[0];
			}
		}
	}

	/**
	 * Reused for every open until the reverse button or onPause quits it.
	 */
	private CameraHandlerThread cameraThread = null;

	private void openCamera() {
		if (cameraThread == null) {
			cameraThread = new CameraHandlerThread();
		}
		synchronized (cameraThread) {
			cameraThread.openCameraAndWait();
		}
	}

	/**
	 * Runs on the Timer's thread; it computes elapsed seconds from the wall clock and leaves every
	 * view change to UiHandler. Ticks that fall during pause are skipped.
	 */
	private class StatusTimerTask extends TimerTask {
		@Override
		public void run() {
			if (paused) {
				return;
			}
			elapsedSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
			Message message = Message.obtain(uiHandler, AAVideoCameraActivity.MSG_STATUS);
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Runs on its own thread until videoEndRequested is seen at the top of the loop or an
	 * end-of-stream buffer arrives. The output format is stored for startMuxer, codec-config
	 * buffers are dropped because the format already carries that data, and samples are written
	 * only once the muxer has started.
	 */
	private void drainVideoEncoder() {
		final int TIMEOUT_USEC = 10000;
		ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
		long timestamp = 0;
		while (!videoEndRequested) {
			if (paused) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			int encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = videoEncoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// Tracks cannot be added to a muxer once it has started, so a second format change
				// is fatal.
				if (muxerStarted) {
					throw new RuntimeException("format changed twice");
				}
				// should happen before receiving buffers, and should only happen once
				MediaFormat newFormat = videoEncoder.getOutputFormat();
				videoFormat = newFormat;
			} else if (encoderStatus < 0) {
				// no output available yet, or a status to ignore
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}
				if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
					videoBufferInfo.size = 0;
				}
				if (videoBufferInfo.size != 0) {
					// adjust the ByteBuffer values to match BufferInfo
					((Buffer) encodedData).position(videoBufferInfo.offset);
					((Buffer) encodedData).limit(videoBufferInfo.offset + videoBufferInfo.size);
					if (muxerStarted) {
						// Keeps timestamps strictly increasing for the muxer: after 1,000,000 µs,
						// a sample stamped 999,990 is rewritten to 1,000,001.
						if (timestamp == 0) {
							timestamp = videoBufferInfo.presentationTimeUs;
						} else {
							if (timestamp > videoBufferInfo.presentationTimeUs) {
								videoBufferInfo.presentationTimeUs = timestamp + 1;
							}
							timestamp = videoBufferInfo.presentationTimeUs;
						}
						muxer.writeSampleData(videoTrack, encodedData, videoBufferInfo);
					}
				}
				videoEncoder.releaseOutputBuffer(encoderStatus, false);
				if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					videoDrainDone = true;
					break;
				}
			}
		}
		// Clearing recording makes onPreviewFrame ignore further frames, and the done flag
		// releases stopRecording's wait.
		recording = false;
		videoDrainDone = true;
	}

	/**
	 * Same loop as the video drain. Timestamps are corrected before the muxerStarted check, so
	 * audio dropped before the muxer starts still advances the baseline. On exit it clears
	 * audioRunning, which also ends the microphone loop.
	 */
	private void drainAudioEncoder() {
		final int TIMEOUT_USEC = 10000;
		ByteBuffer[] encoderOutputBuffers = audioEncoder.getOutputBuffers();
		long timestamp = 0;
		while (!audioEndRequested) {
			if (paused) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			int encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = audioEncoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (muxerStarted) {
					throw new RuntimeException("format changed twice");
				}
				// should happen before receiving buffers, and should only happen once
				MediaFormat newFormat = audioEncoder.getOutputFormat();
				audioFormat = newFormat;
			} else if (encoderStatus < 0) {
				// no output available yet, or a status to ignore
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}
				if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
					audioBufferInfo.size = 0;
				}
				if (audioBufferInfo.size != 0) {
					// adjust the ByteBuffer values to match BufferInfo
					((Buffer) encodedData).position(audioBufferInfo.offset);
					((Buffer) encodedData).limit(audioBufferInfo.offset + audioBufferInfo.size);
					if (timestamp == 0) {
						timestamp = audioBufferInfo.presentationTimeUs;
					} else {
						if (timestamp > audioBufferInfo.presentationTimeUs) {
							audioBufferInfo.presentationTimeUs = timestamp + 1;
						}
						timestamp = audioBufferInfo.presentationTimeUs;
					}
					if (muxerStarted) {
						muxer.writeSampleData(audioTrack, encodedData, audioBufferInfo);
					}
				}
				audioEncoder.releaseOutputBuffer(encoderStatus, false);
				if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					audioDrainDone = true;
					break;
				}
			}
		}
		audioRunning = false;
		audioDrainDone = true;
	}

	/**
	 * Stops and releases each codec, the muxer and the recorder, and nulls each one, so a repeated
	 * call skips what is already gone. Stopping the muxer completes the MP4 file. It runs on
	 * pause, camera switch and resolution change even when nothing was recording.
	 */
	private void releaseRecorders() {
		if (videoEncoder != null) {
			videoEncoder.stop();
			videoEncoder.release();
			videoEncoder = null;
		}
		if (audioEncoder != null) {
			audioEncoder.stop();
			audioEncoder.release();
			audioEncoder = null;
		}
		if (muxer != null) {
			muxer.stop();
			muxer.release();
			muxer = null;
		}
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		encodersReady = false;
	}

	/**
	 * Uses a 24 KiB buffer unless the platform minimum is larger, in which case the minimum is
	 * rounded up to the next KiB and doubled: a minimum of 30,000 gives (29+1)*1024*2 = 61,440
	 * bytes. It tries the camcorder source first, then the plain microphone.
	 */
	public boolean startAudioRecord() {
		int SAMPLING_SIZE = 1024 * 24;
		int SAMPLE_RATE = 44100;
		int minBufferSize =
				AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
		int audioBufferSize = SAMPLING_SIZE;
		if (audioBufferSize < minBufferSize) {
			audioBufferSize = ((minBufferSize / 1024) + 1) * 1024 * 2;
		}
		audioRecord =
				new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord =
					new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				runOnUiThread(() -> Toast.makeText(this, "Audio recorder not initialized", Toast.LENGTH_LONG).show());
				return false;
			}
		}
		audioRecord.startRecording();
		return true;
	}

	// Offers a converted camera frame to the video encoder
	private void queueVideoFrame(byte[] frameData, long timestamp) {
		// Non-blocking dequeue: when the encoder has no free input buffer, the frame is dropped.
		// Once an end is requested, the frame is queued with the end-of-stream flag and recording
		// is cleared so later preview frames are ignored.
		int inputBufferIndex = videoEncoder.dequeueInputBuffer(0);
		if (inputBufferIndex >= 0) {
			ByteBuffer buffer = videoInputBuffers[inputBufferIndex];
			((Buffer) buffer).clear();
			buffer.put(frameData);
			if (!videoEndRequested) {
				videoEncoder.queueInputBuffer(inputBufferIndex, 0, frameData.length, timestamp, 0);
			} else {
				videoEncoder.queueInputBuffer(inputBufferIndex, 0, frameData.length, timestamp,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				recording = false;
			}
		}
	}

	/**
	 * Reads 1024-byte chunks, 512 16-bit mono samples or about 11.6 ms at 44.1 kHz, and queues
	 * them to the audio encoder. Each chunk is stamped with System.nanoTime taken just before the
	 * read. When the start sound is enabled, the thread waits 500 ms before it opens the recorder.
	 */
	private class AudioEncodeRunnable implements Runnable {
		ByteBuffer[] inputBuffers;
		ByteBuffer inputBuffer;

		// Hook up audio encoding to audio thread
		@Override
		public void run() {
			if (!VideoPreferences.isSilent()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			int bytesRead = 0;
			long audioTimeStampNanos = 0;
			startAudioRecord();
			byte[] audioBuffer = new byte[1024];
			while (audioRunning) {
				if (paused) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Read some data in from the mic, which is recorded to a ring buffer,
				// before being read out in chunks here.
				audioTimeStampNanos = System.nanoTime();
				// Error codes from read skip the chunk; a read of zero bytes queues nothing.
				bytesRead = audioRecord.read(audioBuffer, 0, 1024);
				if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
					continue;
				} else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
					continue;
				} else if (bytesRead > 0) {
					try {
						if (inputBuffers == null) {
							inputBuffers = audioEncoder.getInputBuffers();
						}
						// A timeout of -1 blocks until the encoder frees an input buffer, so this
						// thread waits for the encoder instead of dropping audio.
						int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);
						if (inputBufferIndex >= 0) {
							inputBuffer = inputBuffers[inputBufferIndex];
							((Buffer) inputBuffer).clear();
							inputBuffer.put(audioBuffer);
							// After stopRecording, the next chunk carries end-of-stream and ends
							// the loop, which lets drainAudioEncoder see the flag.
							if (!audioEndRequested) {
								audioEncoder.queueInputBuffer(inputBufferIndex, 0, bytesRead,
										audioTimeStampNanos / 1000, 0);
							} else {
								audioEncoder.queueInputBuffer(inputBufferIndex, 0, bytesRead,
										audioTimeStampNanos / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								audioRunning = false;
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs on the UI thread from the shutter handler and polls every 100 ms until both drain
	 * threads have stored their formats; preview frames keep arriving on the camera thread
	 * meanwhile, so the video encoder can produce its format.
	 */
	private void startMuxer() {
		while (videoFormat == null || audioFormat == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		videoPath = createVideoFilePath();
		try {
			muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// The orientation hint (0, 90, 180 or 270) tells players how to rotate the stored
			// frames; the frames themselves are written unrotated.
			muxer.setOrientationHint(orientation);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					drawView.setBackCamera(cameraId == 0);
					recordingRotation = orientation;
					drawView.setRecordingRotation(orientation);
				}
			});
		} catch (IOException ioe) {
			throw new RuntimeException("MediaMuxer creation failed", ioe);
		}
		videoTrack = -1;
		audioTrack = -1;
		// Both tracks must be added before start; muxerStarted is set last so the drain threads
		// write only to a started muxer.
		videoTrack = muxer.addTrack(videoFormat);
		audioTrack = muxer.addTrack(audioFormat);
		muxer.start();
		muxerStarted = true;
	}

	/**
	 * Sets both end flags, polls every 500 ms on the UI thread until both drains report done, then
	 * releases the codecs and the muxer, which completes the file. Saving runs in a background
	 * task. Debuggable builds show frames per second, for example 900 frames over 30 s gives 30
	 * fps.
	 */
	private void stopRecording() {
		shutterButton.setVisibility(View.INVISIBLE);
		videoEndRequested = true;
		audioEndRequested = true;
		while (!videoDrainDone || !audioDrainDone) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		releaseRecorders();
		camera.setPreviewCallback(null);
		muxerStarted = false;
		encodersReady = false;
		setRecordingUi(false);
		recordingRotation = -1;
		long elapsedSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
		boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (debuggable) {
			Toast.makeText(this, frameCount / Math.max(elapsedSeconds, 1) + " fps",
					Toast.LENGTH_LONG).show();
		}
		if (!VideoPreferences.isSilent()) {
			stopSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
		}
		statusTimer.cancel();
		statusTimer = null;
		// Save video in background
		new SaveVideoTask().execute(this);
	}

	/**
	 * Copies the temporary MP4 in 1 KiB chunks into a new document in the chosen tree, deletes the
	 * temporary file and asks the media scanner to index the newest file in the photo directory.
	 * Any failure is shown as a toast on the UI thread.
	 */
	class SaveVideoTask extends AsyncTask<Activity, String, String> {
		@Override
		protected String doInBackground(Activity... activities) {
			try {
				DocumentFile videoDocument = createDocumentFile();
				try (OutputStream os =
						activities[0].getContentResolver().openOutputStream(videoDocument.getUri());
						InputStream is = new FileInputStream(videoPath)) {
					byte[] buf = new byte[1024];
					int len;
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				}
				new File(videoPath).delete();
				File file =
						FileUtils.findLatestFile(new File(VideoPreferences.getPhotoDirectory()), "");
				MediaScannerConnection.scanFile(getApplicationContext(),
						new String[] {file.getAbsolutePath()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String path, Uri uri) {
							}
						});
				return null;
			} catch (Exception ex) {
				activities[0].runOnUiThread(() -> Toast.makeText(activities[0], ex.getMessage(), Toast.LENGTH_LONG).show());
			}
			return null;
		}

		/**
		 * Shows the progress bar through UiHandler before the copy starts.
		 */
		@Override
		protected void onPreExecute() {
			Message message = Message.obtain(uiHandler, AAVideoCameraActivity.MSG_SHOW_PROGRESS);
			uiHandler.sendMessage(message);
		}

		@Override
		protected void onPostExecute(String result) {
			onSaveDone(result);
		}

		/**
		 * Runs on the UI thread after the copy and brings the recording UI back.
		 */
		protected void onSaveDone(String result) {
			refreshThumbnail();
			Message message = Message.obtain(uiHandler, AAVideoCameraActivity.MSG_HIDE_PROGRESS);
			uiHandler.sendMessage(message);
			// Bring back UI
			setMenuVisible(true);
			setButtonsEnabled(true);
			// Clearing the formats makes the next startMuxer wait for the new encoders' formats
			// instead of reusing these.
			videoFormat = null;
			audioFormat = null;
			shutterButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSatelliteCount(int satelliteCount) {}

	/**
	 * The flag stops onPause from shutting down GPS; settings choose between the Camera2 and the
	 * legacy photo activity.
	 */
	public void switchToPhoto(View v) {
		switchingToPhoto = true;
		finish();
		startActivity(new Intent(this,
				CameraSettings.useCamera2() ? Camera2Activity.class : AACameraActivity.class));
	}

	/**
	 * Applies timer and save-task messages to views on the UI thread, and drops them when the
	 * activity is gone or paused.
	 */
	static class UiHandler extends Handler {
		private final WeakReference<AAVideoCameraActivity> activityRef;

		UiHandler(AAVideoCameraActivity activity) {
			this.activityRef = new WeakReference<AAVideoCameraActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AAVideoCameraActivity instance = activityRef.get();
			if (instance == null || instance.activityPaused) {
				return;
			}
			if (msg.what == AAVideoCameraActivity.MSG_STATUS) {
				// File size is estimated as the drop in free space since the start, clamped at 0:
				// 5,000,000,000 free at the start and 4,880,000,000 now shows 120,000,000 bytes.
				long freeSpace = instance.freeSpaceBytes();
				long fileSize = Math.max(instance.startFreeSpace - freeSpace, 0);
				instance.drawView.setRecordingRotation(recordingRotation);
				instance.drawView.setFreeDiskSpace(Formatter.formatFileSize(instance, freeSpace));
				instance.drawView.setFileSize(Formatter.formatFileSize(instance, fileSize));
				instance.drawView.setStampMargin(instance.stampMargin);
				instance.drawView.setElapsedSeconds(instance.elapsedSeconds);
			} else if (msg.what == AAVideoCameraActivity.MSG_THUMBNAIL) {
				if (instance.thumbnail != null) {
					instance.thumbnailButton.setBackgroundResource(0);
					instance.thumbnailButton.setImageBitmap(instance.thumbnail);
					instance.thumbnailButton.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == AAVideoCameraActivity.MSG_REFRESH) {
				instance.drawView.setRecordingRotation(orientation);
				instance.drawView.setStampMargin(instance.stampMargin);
				instance.drawView.invalidate();
			} else if (msg.what == AAVideoCameraActivity.MSG_SHOW_PROGRESS) {
				AAVideoCameraActivity.progressBar.setVisibility(View.VISIBLE);
			} else if (msg.what == AAVideoCameraActivity.MSG_HIDE_PROGRESS) {
				AAVideoCameraActivity.progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Uses the font chosen in camera settings, or Typeface.DEFAULT when FontUtils returns none.
	 */
	private void loadTypeface() {
		fontTypeface = FontUtils.getTypeface(getAssets(), CameraSettings.getFont(),
				Typeface.DEFAULT);
	}

	/**
	 * Truncates toward zero instead of rounding: 0.6666 gives 0.66 and -0.6666 gives -0.66.
	 */
	private float roundTo2Decimals(float number) {
		int iNumber = (int) (number * 100);
		return (float) iNumber / 100;
	}

	private boolean isRecording() {
		return recording;
	}

	/**
	 * Sets the medium font size on the preview overlay and switches its recording display on or
	 * off.
	 */
	private void setRecordingUi(boolean isRecording) {
		Resources resources = getResources();
		int fontSize = resources.getDimensionPixelSize(R.dimen.mediumFontSize);
		drawView.setTextSize(fontSize);
		drawView.setRecording(isRecording);
	}

	/**
	 * Shows the newest file in the save directory as the thumbnail, or the gallery icon when no
	 * frame can be taken from it, and hides the button when the directory is empty. Any exception
	 * leaves the button as it was.
	 */
	private void refreshThumbnail() {
		try {
			File file =
					FileUtils.findLatestFile(new File(saveDirectory), "");
			if (file != null) {
				latestFilePath = file.getAbsolutePath();
				updateThumbnail(latestFilePath);
				if (thumbnail != null) {
					thumbnailButton.setVisibility(View.VISIBLE);
					thumbnailButton.setBackgroundResource(0);
					thumbnailButton.setImageBitmap(thumbnail);
				} else {
					thumbnailButton.setVisibility(View.VISIBLE);
					thumbnailButton.setImageResource(R.drawable.gallery_selector);
				}
			} else {
				latestFilePath = null;
				thumbnailButton.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			// Catch any exception from getting thumbnail and skip it
		}
	}

	/**
	 * Save location comes from the photo-directory preference.
	 */
	private String getSaveDirectory() {
		return VideoPreferences.getPhotoDirectory();
	}
}
