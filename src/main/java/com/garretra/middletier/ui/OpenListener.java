/*
 * Called once per scan, possibly off the main thread; uri may be null.
 */
package com.garretra.middletier.ui;

import android.net.Uri;

/**
 * Receives a file that FileViewer has scanned into MediaStore, with its content Uri.
 */
public interface OpenListener {
    public void onOpen(String path, Uri uri);
}
