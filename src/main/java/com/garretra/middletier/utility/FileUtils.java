/*
 * File, bitmap and MediaStore helpers for the photo code. Directory listings are filtered by name
 * suffix and ordered by the shared NEWEST_FIRST comparator, so listPhotoFiles, sortFiles and
 * findLatestFile agree on which file comes first. copyDocumentToFile reuses the plain stream loop
 * in copy. The MediaStore lookups by display name share queryFirst, which returns one column of
 * the first row that matches. Failures show up as null or empty results, except in methods that
 * declare IOException.
 */
package com.garretra.middletier.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /** Newest first (last modified), then by name, Z to A. */
    private static final Comparator<File> NEWEST_FIRST = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            // The arguments are swapped to sort in descending order: a file modified at 2000 ms
            // comes before one modified at 1000 ms. On equal times the names are compared in
            // reverse, so "b.jpg" precedes "a.jpg" and ties always fall in the same order.
            int byTime = Long.compare(b.lastModified(), a.lastModified());
            return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
        }
    };

    /**
     * The photo files (.jpg, .jpeg, .png) directly in dir, newest first, or null when dir can't be
     * listed. Every listing of photos by position uses this, so an index means the same file in
     * each screen.
     */
    public static File[] listPhotoFiles(File dir) {
        File[] files = dir.listFiles(file -> {
            // Lower-cased with Locale.US, so "IMG.JPG" matches too and the test does not depend on
            // the device language.
            String name = file.getName().toLowerCase(Locale.US);
            // isFile leaves out folders whose names happen to end in ".jpg".
            return file.isFile()
                    && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
        });
        // listFiles gives null when dir is not a folder or can't be read; that null is passed on
        // unchanged.
        if (files != null) {
            sortFiles(files);
        }
        return files;
    }

    /** Sorts files in the order of listPhotoFiles: newest first. */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, NEWEST_FIRST);
    }

    /**
     * The most recently modified file directly in dir whose name ends with extension ("" for any),
     * or null when there is none.
     */
    public static File findLatestFile(File dir, String extension) {
        // Both the suffix and the names are lower-cased, so case is ignored on both sides; ""
        // matches every file, since every name ends with it.
        String suffix = extension.toLowerCase(Locale.US);
        File[] files = dir.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.US).endsWith(suffix));
        if (files == null || files.length == 0) {
            return null;
        }
        // After sorting, index 0 is the newest file, and among files with equal times the one
        // whose name sorts last.
        sortFiles(files);
        return files[0];
    }

    /** The last part of a path: "/DCIM/a.jpg" gives "a.jpg". */
    public static String getFileName(String path) {
        // Works on the string alone, with no file access; "/DCIM/" gives "DCIM".
        return new File(path).getName();
    }

    /** The EXIF orientation of the JPEG file, ExifInterface.ORIENTATION_NORMAL when it has none. */
    public static int getExifOrientation(String path) throws IOException {
        // The ExifInterface constructor reads the file and throws IOException when it can't be
        // opened.
        return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * True when the package manager knows the package; flags 0 ask for no extra details, since
     * only the lookup's success matters.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The image file decoded, or null when it is missing or can't be decoded. */
    public static Bitmap loadBitmap(String path) {
        // Decodes at full size, with no down-sampling.
        return BitmapFactory.decodeFile(path);
    }

    /** Writes bitmap as a JPEG of that quality; a null bitmap or a failed write saves nothing. */
    public static void saveBitmap(String path, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // compress's boolean result is ignored; quality runs from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.log(TAG, "Not saved: " + path);
            // Removes whatever was written to path before the failure, so no cut-off JPEG is left
            // there.
            new File(path).delete();
        }
    }

    /** Copies everything left in in to out; neither is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // read returns -1 only at the end of the stream; only count bytes are written, because the
        // last read can fill just part of the buffer.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Copies a SAF document into a plain file, creating the file or truncating it if it exists.
     */
    public static void copyDocumentToFile(DocumentFile document, File file, ContentResolver resolver)
            throws IOException {
        // openInputStream can return null; that is turned into an IOException so callers handle a
        // single kind of failure.
        InputStream in = resolver.openInputStream(document.getUri());
        if (in == null) {
            throw new IOException("Can't open " + document.getUri());
        }
        // Both streams are in the try-with-resources, so they close even when copy throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
    }

    /**
     * The file path that MediaStore records for a file of the document's name (DocumentFile's
     * getName), or "" while MediaStore has no row for it (a new file is indexed a moment after it
     * is written).
     */
    public static String getFilePath(String documentName, Context context) {
        // The Files table of the "external" volume covers every media type; DATA is its file path
        // column.
        String path = queryFirst(context.getContentResolver(), MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA, documentName);
        return path == null ? "" : path;
    }

    /** The MediaStore image id of the file of that name, or null when there is none. */
    public static String getMediaIdByName(String fileName, Context context) {
        // Only the Images table is searched, so a video or other file of that name gives null.
        return queryFirst(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns._ID, fileName);
    }

    private static String queryFirst(ContentResolver resolver, Uri table, String column, String displayName) {
        // The name is bound as a selection argument, not joined into the SQL, so quotes in a file
        // name can't break the query.
        try (Cursor cursor = resolver.query(table, new String[] { column },
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] { displayName }, null)) {
            // The cursor is null when the provider fails; when several files share the name, only
            // the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is the only column in the projection.
                return cursor.getString(0);
            }
        }
        return null;
    }
}
