/*
 * Runs the gallery-related screens under Robolectric with native graphics, so real JPEG decoding
 * can be checked by pixel colour and drawable size. Photos are written under Pictures/Cam in
 * shared storage, each with a row in the in-memory MediaRows provider registered under the
 * MediaStore authority; screens that work through a document tree use the Documents provider.
 * Tests act as a user would: they tap visible buttons found by their label, confirm dialogs with
 * the positive button, and then check started intents, toasts, result codes, files on disk and
 * media rows. setUp makes AsyncTask work run inline and clears FileProvider's cache of roots, so
 * each test's folders resolve anew.
 */
package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.garretra.TestPhotos;
import com.garretra.camera.date.DateFormatLoader;
import com.garretra.camera.model.DateFormatEntry;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.ui.GalleryActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The gallery, the photo viewers, the photo preview, the description editor and the dialog screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScreensTest {

    /**
     * The authority passed to the gallery as its "authorities" extra; the shared content URIs must
     * carry it.
     */
    private static final String AUTHORITY = "com.garretra.timestampcamera.trial.fileprovider";
    /**
     * Photos are coloured in turn, so a decoded pixel tells which photo is shown: photo 4 is 4 % 3
     * = 1, green.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * The provider registered in setUp; tests insert and count rows through its db directly.
     */
    private MediaRows media;
    private File dir;
    private File[] photos;
    /**
     * The last screen started; tap, chooserTarget and the assertions act on it.
     */
    private Activity activity;

    /** The MediaStore: one table of images (_id, _data) in memory. */
    public static class MediaRows extends ContentProvider {
        /**
         * Created in onCreate as an in-memory database, so every registration starts with an empty
         * table.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The URI is ignored: every query, whatever its path, reads the images table.
            return db.query("images", columns, where, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // The id is the URI's last segment, for example 3 from an images URI ending in /3.
            String[] id = {"" + ContentUris.parseId(uri)};
            // As on a device, the photo goes with its row
            new File(DatabaseUtils.stringForQuery(db, "select _data from images where _id = ?", id)).delete();
            return db.delete("images", "_id = ?", id);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the new row id appended to the URI, as a real provider returns the new
            // item's URI.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports itself as a JPEG.
            return "image/jpeg";
        }
    }

    /** A document tree (authority "docs") over the folder root: a document's id is its file name. */
    public static class Documents extends MediaRows {
        /**
         * Static because Robolectric builds the provider itself; tests must set it before
         * registering the provider and before any query.
         */
        static File root;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            String id = DocumentsContract.getDocumentId(uri);
            // A children query lists every file under root; any other query looks up just the
            // named document. A file that no longer exists gives no row, so a deleted document
            // stops being listed.
            for (String name : uri.getPath().endsWith("/children") ? root.list() : new String[] {id}) {
                if (new File(root, name).exists()) {
                    // Each row holds only the name, so queries here must project exactly one
                    // column.
                    rows.addRow(new Object[] {name});
                }
            }
            return rows;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract's document calls reach the provider through call with the document
            // URI under "uri"; here every call deletes the file under root that the id names.
            new File(root, DocumentsContract.getDocumentId(extras.getParcelable("uri"))).delete();
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs at once on the calling thread, so background loading is done before
        // start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under the MediaStore authority, so the screens' MediaStore queries and
        // deletes reach this table.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // FileProvider keeps the folders it found for the whole run; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The photo folder in shared storage, as on a device
        dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Cam");
    }

    /** count photos in dir, newest first, coloured in turn red, green, blue, each with a MediaStore row. */
    private void makePhotos(int count) throws Exception {
        // Photo i is i minutes older than the base time, so p0 is newest; for example p2 is
        // stamped 120 000 ms earlier than p0.
        photos = new File[count];
        for (int i = 0; i < count; i++) {
            photos[i] = TestPhotos.jpeg(dir, "p" + i + ".jpg", 40, 30, COLORS[i % 3]);
            photos[i].setLastModified(1_000_000_000_000L - i * 60_000L);
            addRow(photos[i]);
        }
    }

    /** A photo of that name in another folder, whose media row comes first. */
    private File otherPhoto(String name) throws Exception {
        // It sits in a folder beside Cam, with row id 0, below the ids SQLite assigns to new rows,
        // so a match on file name alone would reach this row first.
        File photo = TestPhotos.jpeg(new File(dir.getParentFile(), "Other"), name, 40, 30, Color.RED);
        media.db.execSQL("insert into images values (0, ?)", new Object[] {photo.getAbsolutePath()});
        return photo;
    }

    private void addRow(File photo) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        // Inserted straight into the db, so SQLite assigns the id.
        media.db.insert("images", null, values);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass makes the intent of extras target the screen. setup runs create to resume, and
        // idle runs what those steps posted.
        T started = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
                .setup().get();
        idle();
        activity = started;
        return started;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown button with that word, as a person does. */
    private void tap(String word) {
        // Searches the whole window from the decor view, so buttons in any layout are found.
        View button = find(activity.getWindow().getDecorView(), word);
        assertTrue("No button " + word, button != null);
        button.performClick();
        idle();
    }

    private static View find(View view, String word) {
        // Depth-first; the first visible view whose text equals the word wins. isShown leaves out
        // labels whose parent is hidden, such as a task bar that is gone.
        if (view instanceof TextView && word.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // Only a ViewGroup has children; the instanceof check ends the loop at once for any other
        // view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void confirm() {
        // Idling after the click lets the dialog's action and what it posts run before the test
        // checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The check box of a grid cell (image, check box). */
    private static View checkBox(GridView grid, int position) {
        // Grid children are taken by position, which matches photo order only while every cell is
        // on screen, as with the few photos used here.
        return ((ViewGroup) grid.getChildAt(position)).getChildAt(1);
    }

    private Intent chooserTarget() {
        // Share and email start a chooser; the intent that is sent is its EXTRA_INTENT. This
        // consumes the next started activity.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static boolean near(int expected, int actual) {
        // JPEG encoding shifts colours slightly, so pixels are compared with a tolerance of 16 as
        // TestPhotos.near applies it.
        return TestPhotos.near(expected, actual, 16);
    }

    private GridView startGallery() throws Exception {
        makePhotos(3);
        start(GalleryActivity.class, new Intent().putExtra("directory", dir.getAbsolutePath())
                .putExtra("authorities", AUTHORITY));
        return activity.findViewById(R.id.PhoneImageGrid);
    }

    @Test
    public void galleryShowsTheFolderAndOpensAPhotoInThePager() throws Exception {
        GridView grid = startGallery();
        assertEquals(3, grid.getChildCount());
        // Check boxes stay hidden until select mode is on.
        assertEquals(View.GONE, checkBox(grid, 0).getVisibility());

        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImagesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("currentItem"));
        assertEquals(dir.getAbsolutePath(), started.getStringExtra("directory"));

        // An empty folder: select all, then select mode off
        File empty = new File(dir.getParentFile(), "Empty");
        empty.mkdirs();
        start(GalleryActivity.class, new Intent().putExtra("directory", empty.getAbsolutePath()).putExtra("authorities", AUTHORITY));
        // In an empty folder, select mode is turned on, select all is pressed, and select mode is
        // turned off; Delete must then report that nothing is selected.
        tap("Select");
        activity.findViewById(R.id.buttonSelectAll).performClick();
        tap("Select");
        tap("Delete");
        assertEquals("No photo selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryDeletesTheSelectedPhotosAndTheirMediaRows() throws Exception {
        GridView grid = startGallery();
        tap("Select");
        checkBox(grid, 0).performClick();
        checkBox(grid, 2).performClick();
        // Added after the selection, with the same name as the ticked p2 but in another folder; it
        // must survive, so deletion goes by path.
        File other = otherPhoto("p2.jpg");
        tap("Delete");
        // The confirmation names the number of photos, 2.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2"));
        // A box is ticked after the deletion's background work, before its result reaches the grid
        ArrayList<Runnable> background = new ArrayList<>();
        // Background work is collected instead of run, so the test can act between the work and
        // the result being delivered.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        confirm();
        // A copy is iterated, since the work may queue more runnables while it runs.
        new ArrayList<>(background).forEach(Runnable::run);
        // Box 1 is ticked before idle delivers the deletion's result; afterwards only p1 remains,
        // and that tick must not break the refresh.
        checkBox(grid, 1).performClick();
        idle();

        assertFalse(photos[0].exists() || photos[2].exists());
        assertTrue(photos[1].exists() && other.exists());
        // Rows for three photos plus the other one make 4; two deleted leave 2.
        assertEquals(2, DatabaseUtils.queryNumEntries(media.db, "images"));
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void galleryDeletesFromADocumentTree() throws Exception {
        makePhotos(3);
        // The root is set before registering, so the first query already lists Cam.
        Documents.root = dir;
        Robolectric.setupContentProvider(Documents.class, "docs");
        start(GalleryActivity.class, new Intent().putExtra("directory", dir.getAbsolutePath()).putExtra("authorities", AUTHORITY)
                .putExtra("directoryUseUri", true).putExtra("directoryUri", "content://docs/tree/Cam"));
        GridView grid = activity.findViewById(R.id.PhoneImageGrid);
        tap("Select");
        checkBox(grid, 1).performClick();
        tap("Delete");
        confirm();

        assertFalse(photos[1].exists());
        // Three photos, one deleted, leave 2 cells.
        assertEquals(2, grid.getChildCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gallerySharesAndEmailsTheSelectionAsContentUris() throws Exception {
        GridView grid = startGallery();
        // Share with nothing selected only shows a toast.
        tap("Share");
        assertEquals("No photo selected", ShadowToast.getTextOfLatestToast());

        tap("Select");
        checkBox(grid, 1).performClick();
        checkBox(grid, 2).performClick();
        tap("Share");
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uris.get(0).getAuthority());
        // The URIs follow the order of the ticked cells, p1 then p2, and are FileProvider URIs,
        // not file paths.
        assertTrue(uris.get(0).getPath().endsWith("/Cam/p1.jpg") && uris.get(1).getPath().endsWith("/Cam/p2.jpg"));

        tap("Email");
        send = chooserTarget();
        // Email sends the same selection typed as mail.
        assertEquals("message/rfc822", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private ViewPager startPager() throws Exception {
        // Eight photos, so the pager holds more pages than it keeps alive at once; it is opened at
        // item "1".
        makePhotos(8);
        start(ViewImagesActivity.class, new Intent().putExtra("directory", dir.getAbsolutePath())
                .putExtra("currentItem", "1"));
        return activity.findViewById(R.id.viewPager);
    }

    /** Lets the pager's scroll run to its end, frame by frame as drawing would. */
    private static void settle(ViewPager pager) {
        // 60 frames of 16 ms, about a second; nothing draws under the test, so computeScroll is
        // called to move the scroller as drawing would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** The colour of the photo on the page shown, after a tap on it. */
    private static int tapShownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll is the one shown; the others are
            // off-screen neighbours.
            if (page.getLeft() == pager.getScrollX()) {
                page.performClick();
                // A tap toggles the task bar; the second of idle lets what the tap posted finish
                // before the pixel is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // (20, 15) is the centre of a 40 × 30 photo.
                return ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(20, 15);
            }
        }
        throw new AssertionError("No page shown");
    }

    @Test
    public void pagerShowsThePhotoItWasOpenedAtAndSwipesWithTheStrip() throws Exception {
        ViewPager pager = startPager();
        View taskBar = activity.findViewById(R.id.layoutTaskBar);
        assertEquals(View.GONE, taskBar.getVisibility());
        // Opened at item 1, the pager shows p1, green; the tap brings up the task bar.
        assertTrue(near(Color.GREEN, tapShownPage(pager)));
        assertEquals(View.VISIBLE, taskBar.getVisibility());

        pager.beginFakeDrag();
        // A drag to the left of 80 % of the width passes the threshold, so the pager settles on
        // item 2, p2, blue.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        settle(pager);
        assertEquals(2, pager.getCurrentItem());
        // The thumbnail strip has scrolled to the photo shown
        TwoWayView strip = activity.findViewById(R.id.listViewGallery);
        assertEquals(2, strip.getFirstVisiblePosition());
        // The strip lies below the task bar, so a tap on a button reaches the button
        int[] bar = new int[2], below = new int[2];
        taskBar.getLocationInWindow(bar);
        strip.getLocationInWindow(below);
        // The task bar's bottom must lie at or above the strip's top.
        assertTrue(bar[1] + taskBar.getHeight() <= below[1]);
        assertTrue(near(Color.BLUE, tapShownPage(pager)));
        // The second tap on a page hides the task bar again.
        assertEquals(View.GONE, taskBar.getVisibility());
    }

    @Test
    public void pagerDeletesAndSharesTheCurrentPhoto() throws Exception {
        ViewPager pager = startPager();
        // The tap shows the task bar, so its buttons are visible and tap can find them.
        tapShownPage(pager);
        tap("Share");
        Uri uri = chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Cam/p1.jpg"));

        tap("Delete");
        confirm();
        settle(pager);
        assertFalse(photos[1].exists());
        assertTrue(photos[0].exists() && photos[2].exists());
        // Eight pages less the deleted one leave 7; the pager moves to item 0, p0, red.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(near(Color.RED, tapShownPage(pager)));
    }

    @Test
    public void singleViewerShowsAPhotoAtScreenSizeAndDeletesIt() throws Exception {
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Halved, it would be a screen wide but not a screen high, so it is decoded whole.
        File photo = TestPhotos.jpeg(dir, "tall.jpg", 2 * screen.widthPixels, 2 * screen.heightPixels - 2, Color.GRAY);
        addRow(photo);
        start(ViewSingleImageActivity.class, new Intent().putExtra("photoPath", photo.getAbsolutePath()));
        Drawable shown = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        // The full width shows the photo was decoded without subsampling.
        assertEquals(2 * screen.widthPixels, shown.getIntrinsicWidth());
        tap("Share");
        assertEquals(AUTHORITY, ((Uri) chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        tap("Delete");
        confirm();
        assertFalse(photo.exists());
        // The photo's only row is gone along with the file, and the viewer closes.
        assertEquals(0, DatabaseUtils.queryNumEntries(media.db, "images"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleViewerSharesAndDeletesADocument() throws Exception {
        makePhotos(1);
        // Cam/p0.jpg has row 1, and the other p0.jpg has row 0.
        File other = otherPhoto("p0.jpg");
        Documents.root = dir;
        Robolectric.setupContentProvider(Documents.class, "docs");
        CameraSettings.setPhotoDirectory(dir.getAbsolutePath());
        Uri document = Uri.parse("content://docs/document/p0.jpg");
        // With photoPathUri on, photoPath is read as a document URI, here for document p0.jpg.
        start(ViewSingleImageActivity.class, new Intent().putExtra("photoPathUri", true).putExtra("photoPath", document.toString()));
        tap("Share");
        // A document is shared by its own URI, not through FileProvider.
        assertEquals(document, chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM));

        tap("Delete");
        confirm();
        assertFalse(photos[0].exists());
        assertTrue(other.exists());
        // Row 0 and the other file remain while Cam's row is gone, so the row was matched within
        // the photo folder set above, not by name alone.
        assertEquals(1, DatabaseUtils.queryNumEntries(media.db, "images", "_id = 0"));
        assertEquals(1, DatabaseUtils.queryNumEntries(media.db, "images"));
    }

    @Test
    public void galleryActivity2ShowsThePhotoWithThePagerOfItsFolder() throws Exception {
        makePhotos(3);
        // A photo outside the folder, with a media row; the pager's 3 pages show it is left out.
        addRow(TestPhotos.jpeg(new File(dir.getParentFile(), "Other"), "c.jpg", 40, 30, Color.RED));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity2.class)
                .putExtra("photoPath", photos[2].getAbsolutePath());
        // A tap before the photos have loaded hides the strip
        GalleryActivity2 early = Robolectric.buildActivity(GalleryActivity2.class, intent).create().get();
        early.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, early.findViewById(R.id.viewPager).getVisibility());
        // A new instance, this time fully started.
        start(GalleryActivity2.class, intent);

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        ImageView photo = activity.findViewById(R.id.imageViewPhoto);
        // Opened at photos[2], p2, the newest and blue.
        assertTrue(near(Color.BLUE, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 15)));

        // Newest first: p2, p1, p0. Previous stops at the first; Next shows p1, which is shared
        // and deleted, and the photo before it comes back.
        tap("Previous");
        assertTrue(near(Color.BLUE, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 15)));
        tap("Next");
        assertTrue(near(Color.GREEN, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 15)));
        tap("Share");
        Uri uri = chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Cam/p1.jpg"));
        tap("Delete");
        confirm();
        assertFalse(photos[1].exists());
        assertTrue(photos[0].exists() && photos[2].exists());
        // Four rows (three photos plus c.jpg), less p1's row, leave 3.
        assertEquals(3, DatabaseUtils.queryNumEntries(media.db, "images"));
        assertEquals(2, pager.getAdapter().getCount());
        // Once p1 is deleted, p2, the photo before it, is shown again.
        assertTrue(near(Color.BLUE, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 15)));
    }

    /** A 4 x 4 GIF that loops over a red frame and a blue frame, 100 ms each. */
    private static final String GIF = "47494638396104000400800000ff00000000ff21ff0b4e45545343415045322e"
            + "30030100000021f904000a0000002c000000000400040000020a040810204080000102050021f904000a00"
            + "00002c000000000400040000020a4c983061c28409132605003b";

    private static int centre(View view) {
        // Draws the view into a bitmap and reads its centre pixel, the colour rendered on screen
        // under native graphics.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void gifScreenPlaysAGifFile() throws Exception {
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.gif");
        // The hex string is turned into bytes and written as the GIF file.
        Files.write(gif.toPath(), new BigInteger(GIF, 16).toByteArray());
        start(GIFGalleryActivity.class, new Intent().putExtra("GIF_PATH", gif.getAbsolutePath()));
        View screen = activity.getWindow().getDecorView();

        assertEquals(Color.RED, centre(screen));
        // The decoder's frames follow the real clock: the blue frame comes within a second
        int shown = Color.RED;
        // Up to 50 rounds of 20 ms real sleep, each followed by 20 ms of looper time, about a
        // second in all.
        for (int i = 0; i < 50 && shown != Color.BLUE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            shown = centre(screen);
        }
        assertEquals(Color.BLUE, shown);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewShowsThePhotoUprightAndSaveReturnsOk() throws Exception {
        File photo = TestPhotos.jpeg(dir, "a.jpg", 40, 30, Color.RED);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Orientation is rotated 90°, so shown upright the 40 × 30 photo becomes 30 wide and 40
        // high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        start(SavePhotoActivity.class, new Intent().putExtra("photoPath", photo.getAbsolutePath()));
        Drawable shown = ((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable();
        assertEquals(30, shown.getIntrinsicWidth());
        assertEquals(40, shown.getIntrinsicHeight());

        tap("Save");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void previewCancelAndBackReturnCanceled() throws Exception {
        Intent intent = new Intent().putExtra("photoPath", TestPhotos.jpeg(dir, "a.jpg", 40, 30, Color.RED).getAbsolutePath());
        start(SavePhotoActivity.class, intent);
        tap("Cancel");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Back on a fresh instance also returns cancelled.
        start(SavePhotoActivity.class, intent).onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void descriptionEditorWritesTheDescriptionAndShowsTheCommonOne() throws Exception {
        makePhotos(3);
        // The editor lists the folder stored in the settings, not one passed in the intent.
        CameraSettings.setPhotoDirectory(dir.getAbsolutePath());
        start(EditPhotoDescriptionActivity.class, new Intent());
        GridView grid = activity.findViewById(R.id.PhoneImageGrid);
        EditText description = activity.findViewById(R.id.editTextDescription);

        checkBox(grid, 0).performClick();
        checkBox(grid, 1).performClick();
        // With p0 and p1 ticked and no description in either file, the field is empty.
        assertEquals("", description.getText().toString());
        description.setText("Sea");
        tap("Save");
        confirm();
        assertEquals("Image description saved", ShadowToast.getTextOfLatestToast());

        // Ticked anew, the photos show the description read from their files
        checkBox(grid, 0).performClick();
        checkBox(grid, 1).performClick();
        checkBox(grid, 0).performClick();
        assertEquals("Sea", description.getText().toString());
        checkBox(grid, 1).performClick();
        assertEquals("Sea", description.getText().toString());
        // p2 has none: no common description
        checkBox(grid, 2).performClick();
        assertEquals("", description.getText().toString());
        checkBox(grid, 2).performClick();
        assertEquals("Sea", description.getText().toString());

        // A folder that cannot be listed gives an empty grid whose buttons work
        CameraSettings.setPhotoDirectory(new File(dir, "missing").getAbsolutePath());
        start(EditPhotoDescriptionActivity.class, new Intent());
        tap("Copy");
        tap("Clear");
        tap("Save");
        confirm();
        assertEquals("Image description saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogScreenReturnsTheChosenColourEffect() {
        start(DialogActivity.class, new Intent()
                .putExtra(DialogActivity.EXTRA_TYPE, DialogActivity.TYPE_COLOR_EFFECT)
                .putStringArrayListExtra(DialogActivity.EXTRA_SUPPORTED_COLOR_EFFECTS,
                        new ArrayList<>(Arrays.asList("none", "mono", "sepia")))
                .putExtra(DialogActivity.EXTRA_COLOR_EFFECT, "mono"));
        AdapterView<?> list = ShadowDialog.getLatestDialog().findViewById(R.id.listViewMenu);
        assertEquals(3, list.getAdapter().getCount());

        // A click on position 2 with id 2 picks sepia, which is returned with OK.
        list.performItemClick(null, 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("sepia", shadowOf(activity).getResultIntent()
                .getStringExtra(DialogActivity.EXTRA_SELECTED_COLOR_EFFECT));
    }

    @Test
    public void dialogScreenStoresTheDateFormatAndExtraText() {
        // A custom pattern is added under the loader's next id and selected, so the spinner must
        // list it after the presets and start on it.
        DateFormatLoader loader = new DateFormatLoader(RuntimeEnvironment.getApplication());
        DateFormatEntry custom = new DateFormatEntry();
        custom.setId(loader.getNextId());
        custom.setPattern("yyyy");
        loader.add(custom);
        CameraSettings.setDateFormat(custom.getId());
        CameraSettings.setExtraText("Old");

        start(DialogActivity.class, new Intent().putExtra(DialogActivity.EXTRA_TYPE, DialogActivity.TYPE_EDIT_SETTINGS));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner formats = dialog.findViewById(R.id.spinnerDateFormat);
        EditText text = dialog.findViewById(R.id.editTextExtraText);
        // none, 14 presets, then the custom format
        assertEquals(16, formats.getCount());
        assertEquals(15, formats.getSelectedItemPosition());
        assertEquals("Old", text.getText().toString());

        // Position 3 is the third preset after none; the stored date format is 2.
        formats.setSelection(3);
        text.setText("Hello");
        // The switch's image button turns extra text on, which the save stores as enabled.
        dialog.findViewById(R.id.switchExtraText).findViewById(R.id.imageButton).performClick();
        confirm();
        assertEquals(2, CameraSettings.getDateFormat());
        assertEquals("Hello", CameraSettings.getExtraText());
        assertTrue(CameraSettings.isExtraTextEnabled());
        assertTrue(activity.isFinishing());
    }
}
