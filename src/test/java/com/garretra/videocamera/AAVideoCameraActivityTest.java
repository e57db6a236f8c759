/*
 * Exercises AAVideoCameraActivity end to end. Each test opens it with open(), which sizes the
 * preview surface and sets the orientation, then drives it through clicks, preview callbacks,
 * dialogs and activity results. It reads the effect back from the shadow camera's parameters, the
 * encoder's captured frames, the provider's folder, toasts or the started intents. setUp rebuilds
 * the static state every test relies on (camera list, codecs, microphone, document tree, photo
 * folder), and tearDown walks the activity through pause, stop and destroy, so every test must
 * call open().
 */
package com.garretra.videocamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaActionSound;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garretra.camera.AboutUsActivity;
import com.garretra.camera.GPSManager;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.prefs.VideoPreferences;
import com.garretra.videocamera.ui.DrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The video camera on Robolectric's shadow camera: frames go in through the preview callback, the
 * host's MediaCodec hands each frame it gets to the test, MediaMuxer writes the samples to the
 * file, and a documents provider over a temporary folder plays the photo folder's document tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AAVideoCameraActivityTest.DeviceCamera.class)
public class AAVideoCameraActivityTest {
	/**
	 * Preview size in pixels. One 4:2:0 frame is W*H*3/2 bytes, a full luma plane plus half as
	 * much chroma: 720*480*3/2 = 518,400.
	 */
	private static final int W = 720, H = 480;
	/**
	 * Authority under which setUp registers FolderProvider; the saved tree uri names it, which
	 * routes the activity's saves to the provider.
	 */
	private static final String TREE = "com.garretra.test.documents";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Every frame the fake AVC encoder received, in order. It is synchronized because the encoder
	 * callback adds to it while the test reads it.
	 */
	private final List<byte[]> encoded = Collections.synchronizedList(new ArrayList<>());
	private ActivityController<AAVideoCameraActivity> controller;
	private AAVideoCameraActivity activity;

	/** What the device's camera supports beyond Robolectric's default parameters. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * When true, open throws instead of opening a camera, which leads the activity into its
		 * connection error dialog. It is static, so setUp clears it before each test.
		 */
		static boolean busy;
		/**
		 * Per shadow instance, so the extra keys are appended on the first getParameters call only
		 * and not on every call.
		 */
		private boolean opened;

		@Implementation
		protected static Camera open(int cameraId) {
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			if (!opened) {
				opened = true;
				// unflatten rebuilds the parameters from the key=value string, so appending keys
				// adds the flash, zoom, colour effect, scene, white balance and preview size
				// choices that the tests pick, such as torch for the flash button and 640x480 in
				// the resolution menu.
				parameters.unflatten(parameters.flatten() + ";flash-mode=off;flash-mode-values=off,torch"
						+ ";zoom-supported=true;max-zoom=10;zoom=0;effect=none;effect-values=none,mono"
						+ ";scene-mode=auto;scene-mode-values=auto,night;whitebalance=auto"
						+ ";whitebalance-values=auto,daylight;preview-size-values=" + W + "x" + H + ",640x" + H);
			}
			return parameters;
		}
	}

	/** The photo folder as a document tree, a document per file. */
	public static class FolderProvider extends DocumentsProvider {
		/**
		 * The folder this provider serves; setUp sets it to a fresh temporary photos folder.
		 */
		static File root;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String createDocument(String parentId, String mimeType, String name) {
			// The document id is the display name itself, so openDocument later resolves a created
			// document straight to a file of that name under root.
			return name;
		}

		@Override
		public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
				throws FileNotFoundException {
			// Maps the id to a file under root and opens it with the resolver's mode string; for
			// example "w" parses to write-only with create and truncate.
			return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean isChildDocument(String parentId, String id) {
			// Any id is accepted as a child of the tree, so documents named under the photos tree
			// pass the check.
			return true;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			return null;
		}

		@Override
		public Cursor queryDocument(String id, String[] projection) {
			return null;
		}

		@Override
		public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
			return null;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Statics survive from one test to the next, so the busy flag and the provider root are
		// reset first.
		DeviceCamera.busy = false;
		FolderProvider.root = folder.newFolder("photos");
		CameraSettings.setPhotoDirectory(FolderProvider.root.getAbsolutePath());
		// The tree uri names TREE and the "photos" id, so saved videos go through FolderProvider
		// into the temporary folder.
		CameraSettings.setDocumentTreeUri(DocumentsContract.buildTreeDocumentUri(TREE, "photos").toString());
		ProviderInfo info = new ProviderInfo();
		info.authority = TREE;
		info.exported = info.grantUriPermissions = true;
		info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		// Registers the provider under TREE so the activity's content resolver can reach the tree
		// uri.
		Robolectric.buildContentProvider(FolderProvider.class).create(info);

		// Camera 0 keeps CameraInfo's default facing, the back camera; camera 1 faces front. The
		// reverse test switches between the two.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// An AVC encoder that takes NV12; it hands each frame it gets to the test
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", W, H)).setIsEncoder(true)
						.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
				.build());
		// The encoder's input buffer fits one NV12 frame and its output buffer 16 bytes. Each
		// input frame is copied whole into encoded, and its first 16 bytes go out as the encoded
		// sample.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, 16, (in, out) -> {
			byte[] frame = new byte[in.remaining()];
			in.get(frame);
			encoded.add(frame);
			out.put(frame, 0, 16);
		}));
		// The audio encoder copies each input buffer to its output unchanged.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
		// The microphone gives its samples in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the recording thread still sees that it was
					// interrupted.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		// AsyncTasks run at once on the calling thread, so background work the activity starts is
		// done before the click that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void open() {
		controller = Robolectric.buildActivity(AAVideoCameraActivity.class).setup();
		activity = controller.get();
		// Fires the preview's surface-changed callback for a portrait surface, H wide and W high.
		shadowOf((DrawView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, H, W);
		// Orientation 0 is the upright case that the stamp tests measure against.
		activity.orientationListener.onOrientationChanged(0);
	}

	@After
	public void tearDown() {
		// open() runs in every test, so controller is set here; the rest of the lifecycle leaves
		// the activity destroyed before the next test.
		controller.pause().stop().destroy();
	}

	private Camera camera() {
		// The activity's private camera field, read by reflection because the shadow camera's
		// parameters and preview callback are reached through it.
		return ReflectionHelpers.getField(activity, "camera");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs the main looper's queued work so the click's posted effects have landed before the
		// test checks them.
		ShadowLooper.idleMainLooper();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	// The message of the latest InfoDialog
	private static String info() {
		return text(dialog().getWindow().getDecorView(), R.id.textViewInfoMessage);
	}

	private static String message() {
		return shadowOf((AlertDialog) dialog()).getMessage().toString();
	}

	private static void yes() {
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// Records one black NV21 frame with the stamp at the given position; gives what the encoder got
	private byte[] recordFrame(int position) {
		VideoPreferences.setStampPosition(position);
		click(R.id.imageButtonShutter);
		byte[] frame = new byte[W * H * 3 / 2];
		// Luma 16 with chroma 128 is black, so any luma byte other than 16 in the encoder's copy
		// was drawn by the stamp.
		Arrays.fill(frame, 0, W * H, (byte) 16);
		Arrays.fill(frame, W * H, frame.length, (byte) 128);
		// The first shutter click starts recording; this one frame goes to the encoder with the
		// stamp drawn on it; the second click stops recording and saves.
		shadowOf(camera()).invokePreviewCallback(frame);
		click(R.id.imageButtonShutter);
		// Each call feeds exactly one frame, so the last captured frame is the one just recorded.
		return encoded.get(encoded.size() - 1);
	}

	// The luma that the stamp changed: its first and last row, first and last column
	private static int[] ink(byte[] frame) {
		// Starts inverted (top H, bottom -1, left W, right -1), so a frame without ink keeps these
		// values; each changed byte widens the box by its row i / W and column i % W, e.g. index
		// 720*300+5 is row 300, column 5.
		int[] box = {H, -1, W, -1};
		for (int i = 0; i < W * H; i++) {
			if (frame[i] != 16) {
				box[0] = Math.min(box[0], i / W);
				box[1] = Math.max(box[1], i / W);
				box[2] = Math.min(box[2], i % W);
				box[3] = Math.max(box[3], i % W);
			}
		}
		return box;
	}

	@Test
	public void recordsStampedFramesAndSavesTheVideoIntoTheDocumentTree() {
		open();
		int[] stamp = ink(recordFrame(0));
		// Position 0 puts the stamp in the lower-left quarter: its top row is below mid-height and
		// its right edge left of the middle column.
		assertTrue(stamp[0] > H / 2 && stamp[1] < H && stamp[3] < W / 2);
		// Saving went through FolderProvider, so the video is the one non-empty file in its
		// folder.
		File[] saved = FolderProvider.root.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}

	@Test
	public void failedSaveShowsTheError() {
		open();
		// A tree on an authority with no provider makes the save fail once recording stops.
		CameraSettings.setDocumentTreeUri(DocumentsContract.buildTreeDocumentUri("com.garretra.none", "x").toString());
		recordFrame(0);
		// The failure is reported in a toast, and nothing lands in the photo folder.
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, FolderProvider.root.list().length);
	}

	@Test
	public void upsideDownTheUpperCornersAreTheUprightOnesTurnedHalfRound() {
		open();
		// Positions 2 and 3 are the upper corners; each is recorded upright and then with the
		// device turned to 180 degrees.
		for (int position = 2; position <= 3; position++) {
			int[] upright = ink(recordFrame(position));
			activity.orientationListener.onOrientationChanged(180);
			int[] turned = ink(recordFrame(position));
			activity.orientationListener.onOrientationChanged(0);
			// Turned half round, the rows mirror top to bottom: with upright rows 10 to 40 in a
			// 480-row frame, the turned stamp must span rows 479-40 = 439 to 479-10 = 469.
			assertArrayEquals(new int[] {H - 1 - upright[1], H - 1 - upright[0]}, new int[] {turned[0], turned[1]});
			// The columns swap sides as well: position 2's stamp must begin right of the middle,
			// and position 3's must end left of it.
			assertTrue(position == 2 ? turned[2] > W / 2 : turned[3] < W / 2);
		}
	}

	@Test
	public void pausedRecordingGivesTheFrameBackToTheCameraAndResumes() {
		open();
		click(R.id.imageButtonShutter);
		click(R.id.imageButtonPause);
		byte[] frame = new byte[W * H * 3 / 2];
		// While paused the frame is not encoded; it goes back through addCallbackBuffer so the
		// camera can fill it again.
		shadowOf(camera()).invokePreviewCallback(frame);
		assertTrue(encoded.isEmpty());
		assertTrue(shadowOf(camera()).getAddedCallbackBuffers().contains(frame));
		click(R.id.imageButtonPause);
		// After resuming, the same buffer is encoded, making it the only frame the encoder has
		// had.
		shadowOf(camera()).invokePreviewCallback(frame);
		assertEquals(1, encoded.size());
		click(R.id.imageButtonShutter);
	}

	@Test
	public void cameraHeldByAnotherAppShowsTheErrorAndCloses() {
		open();
		controller.pause();
		DeviceCamera.busy = true;
		// Resuming reopens the camera, which now throws, so the activity shows the connection
		// error; accepting it finishes the activity.
		controller.resume();
		assertEquals(activity.getString(R.string.fail_connect_camera), message());
		yes();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(shadows = DeadMic.class)
	public void microphoneThatCannotStartIsToldOnTheScreen() throws Exception {
		open();
		// Starts true so the assertion proves that startAudioRecord returned false.
		boolean[] started = {true};
		// startAudioRecord is called off the main thread and joined; its toast is posted to the
		// main looper, so idling it makes the toast show.
		Thread audio = new Thread(() -> started[0] = activity.startAudioRecord());
		audio.start();
		audio.join();
		ShadowLooper.idleMainLooper();
		assertFalse(started[0]);
		assertEquals("Audio recorder not initialized", ShadowToast.getTextOfLatestToast());
	}

	/** A microphone that another app holds. */
	@Implements(AudioRecord.class)
	public static class DeadMic {
		@Implementation
		protected int getState() {
			// Every AudioRecord in this test reports itself uninitialized, which is why
			// startAudioRecord fails.
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	@Test
	public void flashButtonTurnsTheTorchOnAndOff() {
		open();
		// The flash button toggles between the off and torch values added in DeviceCamera.
		click(R.id.imageButtonFlash);
		assertEquals("torch", camera().getParameters().getFlashMode());
		click(R.id.imageButtonFlash);
		assertEquals("off", camera().getParameters().getFlashMode());
	}

	@Test
	public void reverseSwitchesBetweenBackAndFrontCamera() {
		open();
		click(R.id.imageButtonReverse);
		// Camera 1 is the front one added in setUp, and it shows no flash button.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.GONE, activity.findViewById(R.id.imageButtonFlash).getVisibility());
		click(R.id.imageButtonReverse);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonFlash).getVisibility());
	}

	@Test
	public void muteRecordsWithoutStartAndStopSounds() {
		open();
		// Mute is stored in VideoPreferences, and a recording made afterwards plays neither the
		// start sound nor the stop sound.
		click(R.id.imageButtonMute);
		assertTrue(VideoPreferences.isSilent());
		recordFrame(0);
		assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
		assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
	}

	// Two fingers, the second one spread from the first
	private static MotionEvent fingers(int action, float spread) {
		// Pointer 0 stays at the origin and pointer 1 sits spread pixels along x, so spread is the
		// distance between the two fingers.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[1].x = spread;
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchAndVolumeKeysZoom() {
		// Stored before open() so the activity starts with the volume keys mapped to zoom.
		CameraSettings.setVolumeKeyAsZoom(true);
		open();
		View preview = activity.findViewById(R.id.preview);
		preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0));
		preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 100));
		preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 200));
		// Spreading the fingers from 100 to 200 pixels zooms in one step from 0; each volume key
		// press then moves the zoom one step up or down.
		assertEquals(1, camera().getParameters().getZoom());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, camera().getParameters().getZoom());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1, camera().getParameters().getZoom());
	}

	@Test
	public void exposureDialogSetsTheCompensationAndCloses() {
		open();
		click(R.id.imageButtonExposure);
		Dialog dialog = dialog();
		SeekBar bar = dialog.findViewById(R.id.seekBarExposure);
		// Setting progress fires the bar's listener, which writes the compensation to the camera
		// straight away and updates the label.
		bar.setProgress(bar.getMax());
		assertEquals(6, camera().getParameters().getExposureCompensation());
		assertEquals("+3.0", text(dialog.getWindow().getDecorView(), R.id.textViewExposure));
		// Three seconds of main-looper time with no touch is enough for the dialog to close by
		// itself.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
	}

	// Opens the menu of the button and picks the item at position
	private void pick(int button, int position) {
		click(button);
		((ListView) dialog().findViewById(R.id.listViewMenu)).performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void menusSetColourEffectSceneModeWhiteBalanceAndResolution() {
		open();
		pick(R.id.imageButtonColorEffect, 1);
		pick(R.id.imageButtonSceneMode, 1);
		pick(R.id.imageButtonWhiteBalance, 1);
		Camera.Parameters parameters = camera().getParameters();
		assertEquals("mono", parameters.getColorEffect());
		assertEquals("night", parameters.getSceneMode());
		assertEquals("daylight", parameters.getWhiteBalance());
		click(R.id.imageButtonPictureSize);
		ListView sizes = dialog().findViewById(R.id.listViewMenu);
		// The second size entry reads 640x480 followed by more text; it is the size that
		// DeviceCamera added.
		assertTrue(text(sizes.getAdapter().getView(1, null, sizes), R.id.textViewTitle).startsWith("640x480 "));
		pick(R.id.imageButtonPictureSize, 1);
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		// Picking the other resolution applies it as the preview size and shows a warning in an
		// InfoDialog.
		assertEquals(activity.getString(R.string.resolution_warning), info());
	}

	@Test
	public void gridButtonShowsAndHidesTheGrid() {
		open();
		DrawView preview = activity.findViewById(R.id.preview);
		click(R.id.imageButtonGrid);
		assertTrue(preview.isDrawGrid());
		click(R.id.imageButtonGrid);
		assertFalse(preview.isDrawGrid());
	}

	@Test
	public void gpsFixShowsTheLocationAndTheGpsButtonOn() throws Exception {
		// Location is switched on before open() so the activity starts GPSManager. Robolectric
		// only records that start, so the test builds and runs the service itself.
		VideoPreferences.setIncludeLocation(true);
		open();
		assertEquals(GPSManager.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		ServiceController<GPSManager> gps = Robolectric.buildService(GPSManager.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(2.25);
		// A GPS fix simulated on the service's location manager reaches the activity, which shows
		// latitude and longitude separated by two spaces.
		shadowOf(gps.get().getSystemService(LocationManager.class)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals("48.5  2.25", text(activity.getWindow().getDecorView(), R.id.textViewLocation));
		// The GPS button polls on its timer's thread
		for (int i = 0; i < 100 && dialog() == null; i++) {
			// Waits up to 100 rounds of 50 ms, about five seconds, idling the main looper each
			// time so the dialog posted by the timer can show.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(activity.getString(R.string.gps_on_message), info());

		// No location for a while: the next satellite report tells the screen the fix is lost
		ShadowSystemClock.advanceBy(6, TimeUnit.SECONDS);
		// After six seconds without a location, any satellite report, here an empty one, counts
		// the fix as lost: the message shows and the location text is cleared.
		shadowOf(gps.get().getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder().build());
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.gps_lost), text(activity.getWindow().getDecorView(), R.id.textViewMessage));
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.textViewLocation));
		// The test built the service, so the test destroys it.
		gps.destroy();
	}

	@Test
	public void extraTextIsShownOnThePreview() {
		VideoPreferences.setIncludeExtraText(true);
		VideoPreferences.setDisplayText(true);
		VideoPreferences.setExtraText("Site 7");
		// All three settings are stored before open(), which reads them to fill the preview's text
		// view.
		open();
		assertEquals("Site 7", text(activity.getWindow().getDecorView(), R.id.textViewText));
	}

	@Test
	public void thumbnailShowsOnceThereIsAVideoAndOpensTheGallery() {
		open();
		View thumbnail = activity.findViewById(R.id.imageButtonThumbnail);
		assertEquals(View.INVISIBLE, thumbnail.getVisibility());
		recordFrame(0);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		click(R.id.imageButtonThumbnail);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
	}

	@Test
	public void changedLocationSettingAsksToRestart() {
		open();
		click(R.id.imageButtonSettings);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		VideoPreferences.setIncludeLocation(true);
		// RESULT_OK after the location preference changed makes the activity ask for a restart;
		// accepting finishes it and leaves an alarm scheduled.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.app_need_restart), message());
		yes();
		assertTrue(activity.isFinishing());
		assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
	}

	@Test
	public void aboutOpensTheAboutScreen() {
		open();
		click(R.id.imageButtonAbout);
		assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitAsksFirstWhileRecording() {
		open();
		click(R.id.imageButtonShutter);
		// Back while recording asks before leaving, and yes finishes the activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_app), message());
		yes();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraSwitchOpensThePhotoCamera() {
		open();
		activity.findViewById(R.id.cameraSwitch).findViewById(R.id.textViewLeft).performClick();
		// The left label of the camera switch opens the photo camera within a second of
		// main-looper time and finishes this activity.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		assertEquals("com.garretra.camera.AACameraActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
