/*
 * Robolectric tests that drive the full settings screen. Each test opens it with both exposure and
 * zoom support, works its widgets, dialogs and pickers, then reads the results back through
 * CameraSettings, often after CameraSettings.init reloads them. Small helpers open the screen,
 * select spinner rows and confirm dialogs, each followed by idle() before the caller asserts. A
 * fake content provider, set up through static fields, plays both a document tree and MediaStore,
 * so picking a folder can fail, succeed or resolve through a temporary photo. Settings and the
 * trial flag are static and outlive a test, so tearDown and some tests put back what they change.
 */
package com.garretra.camera;

import static com.garretra.videocamera.SettingsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.*;
import android.widget.*;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.date.DateFormatLoader;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.timestampcamera.trial.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Application from Robolectric, used to build intents, read strings and reinitialise
     * CameraSettings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static and upgradeButtonShowsOnlyInTheTrialBuild clears it, so it is set
        // back after every test or later tests would see a full build.
        AppConfig.isTrialVersion = true;
    }

    /**
     * Both support extras are set so every volume-key mode is offered. setup() takes the activity
     * through create, start and resume before idle() runs.
     */
    private SettingsActivity start() {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("supportExposure", true).putExtra("supportZoom", true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Spinner selection listeners are not called inside setSelection, so idle() follows before the
     * caller reads the stored setting.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * DatePickerDialog and TimePickerDialog both extend AlertDialog, so this one helper confirms
     * the pickers as well as plain dialogs.
     */
    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Ten boolean settings in a fixed order. The test compares two snapshots index by index, so
     * each entry must be one that a click below flips: the eight switches, then display text, then
     * the location option read with 3, which checkBoxLocationDMS flips.
     */
    private static boolean[] switches() {
        return new boolean[] {CameraSettings.isExtraTextEnabled(), CameraSettings.isBackgroundProcessing(),
                CameraSettings.isRotatePhoto(), CameraSettings.isShrinkTextToFit(), CameraSettings.isViewPhotoWithDefaultApp(),
                CameraSettings.isVibrateOnPictureTaken(), CameraSettings.isAddQrCode(), CameraSettings.isFullScreenMode(),
                CameraSettings.isDisplayText(), CameraSettings.isLocationOptionEnabled(3)};
    }

    @Test
    public void storesEachSettingChangedOnTheScreen() {
        SettingsActivity activity = start();
        // The caption text is the failure message, so a missing row names itself.
        for (int caption : new int[] {R.string.silent_photo_folder, R.string.date_format, R.string.include_location,
                R.string.silent_volume_key, R.string.font, R.string.text_color})
            assertTrue(activity.getString(caption), showsCaption(activity, caption));
        // Taken before any change, so each setting is expected to end as the opposite of whatever
        // earlier tests left stored.
        boolean[] before = switches();
        for (int id : new int[] {R.id.switchExtraText, R.id.switchBackgroundProcessing, R.id.switchRotatePhoto,
                R.id.switchShrinkTextToFit, R.id.switchViewPhotoWithDefaultApp, R.id.switchVibrateOnPictureTaken,
                R.id.switchAddQRCode, R.id.switchFullScreenMode}) toggle(activity, id);
        activity.findViewById(R.id.checkboxDisplayText).performClick();
        // Position 1 turns location on with mode 1; both are checked after the reload.
        select(activity, R.id.spinnerIncludeLocation, 1);
        activity.findViewById(R.id.checkBoxLocationDMS).performClick();
        ((EditText) activity.findViewById(R.id.editTextExtraText)).setText("Harbour");
        // Position 3 is expected to store date format 2, so spinner positions and stored indexes
        // are not the same numbers.
        select(activity, R.id.spinnerDateFormat, 3);
        // With exposure and zoom both supported, position 3 is zoom, so the shutter flag must end
        // up off.
        select(activity, R.id.spinnerVolumeKeyUsage, 3);
        Spinner fonts = activity.findViewById(R.id.spinnerFont);
        int font = 0;
        while (!fonts.getItemAtPosition(font).equals("Antonio-Bold.ttf")) font++;
        select(activity, R.id.spinnerFont, font);
        select(activity, R.id.spinnerTextSize, 3);
        // Read after size mode 3 is chosen and before the plus buttons, so each single plus click
        // must raise its value by exactly one, e.g. a size of 20 becomes 21.
        int size = CameraSettings.getTextSize(), margin = CameraSettings.getTextMargin();
        activity.findViewById(R.id.seekBarTextSize).findViewById(R.id.buttonSeekBarPlus).performClick();
        // Choosing my own margin turns auto margin off before the margin plus button is clicked.
        activity.findViewById(R.id.radioButtonMyTextMargin).performClick();
        activity.findViewById(R.id.seekBarTextMargin).findViewById(R.id.buttonSeekBarPlus).performClick();
        // Upper center is clicked first and lower right second, to check that the group keeps one
        // choice; the lower right must store position 1.
        activity.findViewById(R.id.radioButtonTextPositionUpperCenter).performClick();
        activity.findViewById(R.id.radioButtonTextPositionLowerRight).performClick();
        assertFalse(((RadioButton) activity.findViewById(R.id.radioButtonTextPositionUpperCenter)).isChecked());

        // Reinitialised from the application so the checks below read what the screen stored.
        CameraSettings.init(app);
        boolean[] after = switches();
        // i is the index into switches(), so a failure names the setting by its place there.
        for (int i = 0; i < after.length; i++) assertEquals("switch " + i, !before[i], after[i]);
        assertTrue(CameraSettings.isIncludeLocation() && CameraSettings.getLocationMode() == 1);
        assertEquals("Harbour", CameraSettings.getExtraText());
        assertEquals(2, CameraSettings.getDateFormat());
        assertTrue(CameraSettings.isVolumeKeyAsZoom() && !CameraSettings.isVolumeKeyAsShutter());
        assertEquals("Antonio-Bold.ttf", CameraSettings.getFont());
        assertEquals(3, CameraSettings.getTextSizeMode());
        assertEquals(size + 1, CameraSettings.getTextSize());
        assertFalse(CameraSettings.isAutoMargin());
        assertEquals(margin + 1, CameraSettings.getTextMargin());
        assertEquals(1, CameraSettings.getTextPosition());

        // A volume-key mode that the camera lacks shows as none, not as another mode
        for (String support : new String[] {"supportExposure", "supportZoom"}) {
            // Each pass stores the one mode the screen it opens lacks: zoom when only exposure is
            // supported, exposure when only zoom is.
            CameraSettings.setVolumeKeyAsExposure(support.equals("supportZoom"));
            CameraSettings.setVolumeKeyAsZoom(support.equals("supportExposure"));
            // Only one support extra is set, so the other mode has no row in the spinner.
            Intent intent = new Intent(app, SettingsActivity.class).putExtra(support, true);
            Spinner volumeKey = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get()
                    .findViewById(R.id.spinnerVolumeKeyUsage);
            idle();
            assertEquals(support, 0, volumeKey.getSelectedItemPosition());
        }
    }

    @Test
    public void addsRefusesSelectsAndDeletesACustomDateFormat() {
        SettingsActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.spinnerDateFormat);
        // The preset rows come first; the row at index presets opens the dialog for a new pattern.
        int presets = SettingsActivity.DATE_FORMAT_PRESET_COUNT;
        select(activity, R.id.spinnerDateFormat, presets);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pattern = dialog.findViewById(R.id.editTextDateFormat);
        // A pattern the dialog rejects: clicking OK leaves it open and shows the wrong-format
        // toast.
        pattern.setText("yyyy bb");
        dialog.findViewById(R.id.buttonOK).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wrong_date_format), ShadowToast.getTextOfLatestToast());

        // Quoted text and a day field are accepted. The dialog closes, the first custom format is
        // stored as 1000, and the spinner selects it at index presets.
        pattern.setText("'Day' D");
        dialog.findViewById(R.id.buttonOK).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1000, CameraSettings.getDateFormat());
        assertEquals(presets, spinner.getSelectedItemPosition());
        // getView builds the custom row, with its text and delete button, without opening the
        // dropdown.
        View row = spinner.getAdapter().getView(presets, null, spinner);
        assertTrue(((TextView) row.findViewById(R.id.textViewItem)).getText().toString().startsWith("Day "));

        // Delete asks first; confirming removes the pattern, falls back to format 0 and leaves the
        // presets plus the row that adds a format.
        row.findViewById(R.id.imageButtonDelete).performClick();
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, CameraSettings.getDateFormat());
        assertTrue(new DateFormatLoader(activity).getAll().isEmpty());
        assertEquals(presets + 1, spinner.getAdapter().getCount());
    }

    @Test
    public void setsTheCameraDateAndTimeAndResetsThem() {
        SettingsActivity activity = start();
        clickText(activity, R.string.set_date);
        // The pickers are fragments tagged datePicker and timePicker; their dialogs are set
        // directly, not through the touch widgets.
        Dialog picker = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        ((DatePickerDialog) picker).updateDate(2020, Calendar.FEBRUARY, 29);
        clickPositive(picker);
        clickText(activity, R.string.set_time);
        picker = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        ((TimePickerDialog) picker).updateTime(7, 45);
        clickPositive(picker);

        // The stored time is read back in the default time zone, the same zone the pickers' local
        // date and time are given in.
        Calendar camera = Calendar.getInstance();
        camera.setTimeInMillis(CameraSettings.getCameraTime());
        // %tF gives yyyy-MM-dd and %<tR gives HH:mm from the same argument, e.g. 2020-02-29 07:45.
        assertEquals(String.format("%tF %<tR", camera), "2020-02-29 07:45");
        clickText(activity, R.string.reset_time);
        // Reset brings the camera time back to now; the 5000 ms margin covers the time the click
        // takes.
        assertTrue(Math.abs(CameraSettings.getCameraTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void copiesAndShowsThePickedLogo() {
        // Starting with no logo and the option off, so switching it on asks to pick an image.
        CameraSettings.setLogoPath("");
        CameraSettings.setAddLogo(false);
        SettingsActivity activity = start();
        toggle(activity, R.id.switchAddLogo);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6 by 4 PNG; its width is checked on the button after the copy is shown.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content URI must resolve to these bytes, or the activity would have nothing to read.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The image is copied byte for byte to appDirectory/logo: the file length equals the PNG
        // size, and the stored path is the copy's, not the content URI.
        File logo = new File(AppConfig.appDirectory, "logo");
        assertEquals(png.size(), logo.length());
        assertEquals(logo.getAbsolutePath(), CameraSettings.getLogoPath());
        assertEquals(6, ((ImageButton) activity.findViewById(R.id.imageButtonLogo)).getDrawable().getIntrinsicWidth());
    }

    /**
     * A document tree whose one child, a.jpg, MediaStore lists in /storage/emulated/0/DCIM. When
     * empty, the tree has no child and a file created in it is a.jpg, which MediaStore lists only
     * after the first unindexed lookups.
     */
    public static class Documents extends ContentProvider {
        /**
         * flags fills the flags column of every row. unindexed is how many further queries on the
         * media authority still return no row.
         */
        static int flags, unindexed;
        /**
         * When set, queries whose path ends in /children return no row, so the tree lists no
         * child.
         */
        static boolean empty;
        /**
         * The last URI passed to delete; awaitDeleted polls it to learn that the background work
         * has ended.
         */
        static Uri deleted;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                // Each column gets a fixed value: the flags, a directory MIME type, a.jpg, id 5,
                // or the DCIM path for any other column. One row thus answers tree, document and
                // MediaStore queries alike.
                row[i] = columns[i].equals("flags") ? flags : columns[i].equals("mime_type") ? DocumentsContract.Document.MIME_TYPE_DIR
                        : columns[i].equals("_display_name") ? "a.jpg" : columns[i].equals("_id") ? 5 : "/storage/emulated/0/DCIM/a.jpg";
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only media queries reach the post-decrement, which reads the count and then lowers
            // it. With unindexed 1, the first media query gets no row and later ones get it; the
            // count then goes negative, which still counts as listed.
            boolean unlisted = uri.getAuthority().equals("media") && unindexed-- > 0;
            if (!unlisted && !(empty && uri.getPath().endsWith("/children"))) cursor.addRow(row);
            return cursor;
        }

        @Override public Bundle call(String method, String arg, Bundle extras) { return extras; }
        /**
         * Every document opens as the same a.jpg in the cache directory, in whatever mode the
         * caller asks for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "a.jpg"),
                    ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { deleted = uri; return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The screen that pickTree opened last, kept so a test can read it after background work posts
     * back to it.
     */
    private SettingsActivity treeScreen;

    /**
     * Opens a new screen, taps the folder row, answers the document-tree request with primary:DCIM
     * under the given authority, and returns the folder text the screen then shows.
     */
    private String pickTree(String authority) {
        SettingsActivity activity = treeScreen = start();
        activity.findViewById(R.id.relativeLayoutPhotoFolder).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, "primary:DCIM")));
        idle();
        return ((TextView) activity.findViewById(R.id.textViewPhotoDirectory)).getText().toString();
    }

    @Test
    public void picksAPhotoFolderThroughTheDocumentTreeAndRefusesABadOne() throws Exception {
        // One fake serves both the tree authority and the media authority, so MediaStore lookups
        // land on it too; test.missing has no provider.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Robolectric.setupContentProvider(Documents.class, "media");
        String folder = CameraSettings.getPhotoDirectory();
        // A tree with no provider keeps the old folder and reports that it does not exist.
        assertEquals(folder, pickTree("test.missing"));
        assertEquals(app.getString(R.string.directory_not_exist), ShadowToast.getTextOfLatestToast());
        // Flags of 0 lack create support, so the tree is refused as not writable.
        Documents.flags = 0;
        assertEquals(folder, pickTree("test.documents"));
        assertEquals(app.getString(R.string.directory_cant_write), ShadowToast.getTextOfLatestToast());
        assertFalse(CameraSettings.isUsingDocumentTree());

        Documents.flags = DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
        assertEquals("/storage/emulated/0/DCIM", pickTree("test.documents"));
        assertEquals("/storage/emulated/0/DCIM", CameraSettings.getPhotoDirectory());
        assertTrue(CameraSettings.isUsingDocumentTree());

        // A tree without photos: a temporary photo, which MediaStore lists a moment later, is
        // looked up while the screen goes on; then it and its MediaStore row are deleted
        CameraSettings.setPhotoDirectory(folder);
        // Empty tree, with one media lookup that misses; deleted is cleared so that awaitDeleted
        // waits for this run only.
        Documents.empty = true;
        Documents.unindexed = 1;
        Documents.deleted = null;
        // The screen still shows the old folder when control returns, because the new one is
        // resolved in the background.
        assertEquals(folder, pickTree("test.documents"));
        awaitDeleted();
        assertEquals("/storage/emulated/0/DCIM", ((TextView) treeScreen.findViewById(R.id.textViewPhotoDirectory)).getText().toString());
        // The MediaStore row for id 5 is the last URI deleted.
        assertEquals("content://media/external/images/media/5", Documents.deleted.toString());
        // Static, so it is cleared here or later tests would see a tree with no children.
        Documents.empty = false;
    }

    /** Waits for the worker that resolves a tree through a temporary photo, then runs what it posts. */
    static void awaitDeleted() throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds. If nothing is deleted by then it
        // goes on, and the caller's checks fail.
        for (int i = 0; i < 200 && Documents.deleted == null; i++) Thread.sleep(50);
        idle();
    }

    @Test
    public void picksTheTextColourAndTheTextBorder() {
        // The stored border is read first, so the expected value and the label are its opposite.
        boolean border = CameraSettings.isTextBorder();
        SettingsActivity activity = start();
        activity.findViewById(R.id.relativeLayoutTextColor).performClick();
        pickColor(0, 0, 255);
        // Alpha is forced to FF before comparing, so only red, green and blue must match
        // Color.BLUE, 0xFF0000FF.
        assertEquals(Color.BLUE, CameraSettings.getTextColor() | 0xFF000000);

        activity.findViewById(R.id.relativeLayoutUseTextBorder).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.checkBoxTextBorder).performClick();
        clickPositive(dialog);
        assertEquals(!border, CameraSettings.isTextBorder());
        // The label shows the new state, e.g. with no border at first it reads as the caption
        // followed by Yes.
        assertEquals(app.getString(R.string.add_text_border) + "? " + app.getString(border ? R.string.no : R.string.yes),
                ((TextView) activity.findViewById(R.id.textViewUseTextBorder)).getText().toString());
    }

    @Test
    public void upgradeButtonShowsOnlyInTheTrialBuild() {
        // Each start creates a new activity, which reads the flag then; tearDown sets it back.
        assertEquals(View.VISIBLE, start().findViewById(R.id.buttonUpgrade).getVisibility());
        AppConfig.isTrialVersion = false;
        assertEquals(View.GONE, start().findViewById(R.id.buttonUpgrade).getVisibility());
    }
}
