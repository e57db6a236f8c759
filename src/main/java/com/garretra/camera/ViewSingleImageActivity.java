/*
 * Shows one photo full screen, given either as a plain file path or as a document Uri, with a task
 * bar that a tap shows or hides. onCreate picks the source from the photoPathUri extra and keeps
 * documentFile for the Uri case, and deletePhoto and share branch on the same flag. Deleting first
 * removes the media store row found by absolute path, then deletes the photo itself and closes the
 * activity.
 */
package com.garretra.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.ConfirmDialog;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.timestampcamera.trial.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

public class ViewSingleImageActivity extends AppCompatActivity implements View.OnTouchListener {
    private LinearLayout taskBar;

    private int screenWidth;
    private int screenHeight;

    /**
     * A file system path, or a document Uri string when useUri is set.
     */
    private String photoPath;
    private File tempFile;

    private boolean useUri = false;
    private DocumentFile documentFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_view_single_image);

        getSupportActionBar().hide();

        // The photoPathUri flag says how to read photoPath; without it the value is taken as a
        // plain path.
        useUri = getIntent().getBooleanExtra("photoPathUri", false);
        photoPath = getIntent().getStringExtra("photoPath");
        if (useUri) {
            // A single-document Uri, not a tree, so the activity reaches only this one photo.
            documentFile = DocumentFile.fromSingleUri(this, Uri.parse(photoPath));
        }

        // Back press deletes this file.
        tempFile = new File(getFilesDir(), "temp.tmp");

        taskBar = (LinearLayout) findViewById(R.id.layoutTaskBar);
        // An empty listener makes the bar consume its own taps, so tapping a button area does not
        // hide the bar.
        taskBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size bounds the decode so a large photo is loaded scaled down.
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (useUri) {
            try {
                imageView.setImageBitmap(BitmapUtils.decodeSampledBitmapFromDocument(documentFile, this.getContentResolver(), screenWidth, screenHeight));
            } catch (IOException e) {
                // A read error is only printed, leaving the image view empty.
                e.printStackTrace();
            }
        } else {
            imageView.setImageBitmap(BitmapUtils.decodeSampledBitmap(photoPath, screenWidth, screenHeight));
        }

        if (AppConfig.showAds) {
            AdView adView = new AdView(this);

            adView.setAdSize(AdSize.BANNER);

            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            LinearLayout adsLayout = (LinearLayout) findViewById(R.id.layoutAds);
            adsLayout.addView(adView);

            AdRequest.Builder builder =
                    new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            adView.loadAd(builder.build());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift toggles the bar; other actions return false and are not consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int visibility = taskBar.getVisibility();
            if (visibility == View.VISIBLE) {
                taskBar.setVisibility(View.GONE);
            } else {
                taskBar.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to query media content by file path: the row whose stored path is the path.
     *
     * @param fileName
     * @return Media id, or null when nothing matches
     */
    private String queryMediaId(String fileName) {
        String mediaId = null;
        ContentResolver cr = getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = {fileName};

        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                selectionArgs, null);

        if (cursor.moveToNext()) {
            mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        }
        cursor.close();
        return mediaId;
    }

    // delete photo from the media store and from storage
    public void deletePhoto(View view) {

        new ConfirmDialog(this).show(null, ResourceStrings.getString(R.string.delete_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (useUri) {

                    // A document of the photo folder, whose path is the folder's path and its name
                    String mediaId = queryMediaId(new File(CameraSettings.getPhotoDirectory(), documentFile.getName()).getAbsolutePath());
                    // No matching row means the media store has no entry to remove, and only the
                    // file itself is deleted.
                    if (mediaId != null) {
                        // delete media
                        Uri photoUri = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
                        getContentResolver().delete(photoUri, null, null);
                    }

                    // The document is deleted after its media row, and then the activity closes.
                    documentFile.delete();

                    ViewSingleImageActivity.this.finish();
                } else {
                    // delete media
                    String mediaId = queryMediaId(photoPath);
                    if (mediaId != null) {
                        // delete media
                        Uri photoUri = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
                        getContentResolver().delete(photoUri, null, null);
                    }

                    // The file is removed after its media row, by the same path used for the
                    // query.
                    new File(photoPath).delete();

                    ViewSingleImageActivity.this.finish();
                }
            }
        });
    }

    /**
     * Starts a chooser to send the photo as JPEG; unlike the delete and toast paths, an error in
     * building the Uri propagates out of this handler.
     */
    public void share(View view) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // Another app reads the photo through a content Uri: the document's own or the FileProvider's
        sharingIntent.putExtra(Intent.EXTRA_STREAM, useUri ? documentFile.getUri() : FileProvider.getUriForFile(this,
                AppConfig.isFullVersion() ? "com.garretra.timestampcamera.fileprovider"
                        : "com.garretra.timestampcamera.trial.fileprovider", new File(photoPath)));
        sharingIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(sharingIntent, ResourceStrings.getString(R.string.share_photo)));
    }

    @Override
    public void onBackPressed() {
        tempFile.delete();
        super.onBackPressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Same toggle as onTouchEvent, for any view this is set on as a touch listener.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int visibility = taskBar.getVisibility();
            if (visibility == View.VISIBLE) {
                taskBar.setVisibility(View.GONE);
            } else {
                taskBar.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            return false;
        }
    }
}
