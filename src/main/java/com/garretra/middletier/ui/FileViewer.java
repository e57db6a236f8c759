/*
 * The constructor does all the work: it asks MediaScannerConnection to scan the file's absolute
 * path with no MIME type given, and passes the scan's path and Uri on to the listener.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scans a file into MediaStore and hands its path and content Uri to the listener, which opens
 * it. The listener is called on the scanner's thread.
 */
public class FileViewer {

    public FileViewer(Context context, File file, final OpenListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The Uri is null when the scan did not succeed, so listeners must handle
                        // that case.
                        listener.onOpen(path, uri);
                    }
                });
    }
}
