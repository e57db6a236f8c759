/*
 * Lets the user choose which photos of a burst to keep. onCreate resolves the intent's paths into
 * photos and sizes keep and thumbnails to match, so one index names the same photo in all three.
 * The grid adapter reads them by position, and each check box writes its state back into keep. On
 * the button, deleteUnticked walks keep, deletes the unticked files, has the media scanner rescan
 * the deleted paths, and finishes.
 */
package com.garretra.silentcamera;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.timestampcamera.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the photos of a burst ("PhotoPaths"; a name without a folder is taken in
 * "PictureDirectory"), each with a tick. All start ticked; the keep button deletes the unticked
 * ones and returns RESULT_OK. Back deletes nothing.
 */
public class BurstShotsSelectActivity extends AppCompatActivity {
    /**
     * Photos in the order the intent lists them; grid positions index into this list.
     */
    private final ArrayList<File> photos = new ArrayList<File>();
    /**
     * Parallel to photos: keep[i] is the tick state of photos.get(i).
     */
    private boolean[] keep;
    /**
     * Cache of decoded thumbnails by position, filled on first display and kept while the activity
     * lives, so scrolling back does not decode again.
     */
    private Bitmap[] thumbnails;
    /**
     * 120 dp in pixels: at density 2.0 this is 240.
     */
    private int thumbnailSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burst_shots_select);

        String pictureDirectory = getIntent().getStringExtra("PictureDirectory");
        ArrayList<String> paths = getIntent().getStringArrayListExtra("PhotoPaths");
        // With no "PhotoPaths" extra the grid is empty and the button just returns RESULT_OK.
        if (paths != null) {
            for (String path : paths) {
                File photo = new File(path);
                // A relative path with no "PictureDirectory" stays relative and is resolved
                // against the process working directory.
                if (!photo.isAbsolute() && pictureDirectory != null) {
                    photo = new File(pictureDirectory, path);
                }
                photos.add(photo);
            }
        }
        // Sized from photos after it is filled, so every position has an entry.
        keep = new boolean[photos.size()];
        Arrays.fill(keep, true);
        thumbnails = new Bitmap[photos.size()];
        thumbnailSize = (int) (120 * getResources().getDisplayMetrics().density);

        GridView grid = (GridView) findViewById(R.id.gridViewBurstShots);
        grid.setAdapter(new ShotAdapter());

        findViewById(R.id.buttonKeepSelected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteUnticked();
            }
        });
    }

    /**
     * Deletes each unticked photo and has the media scanner drop it from the media store.
     */
    private void deleteUnticked() {
        ArrayList<String> deleted = new ArrayList<String>();
        for (int i = 0; i < photos.size(); i++) {
            // The && means delete is tried only for unticked photos; a failed delete is not listed
            // and not reported.
            if (!keep[i] && photos.get(i).delete()) {
                deleted.add(photos.get(i).getAbsolutePath());
            }
        }
        if (!deleted.isEmpty()) {
            // Null MIME types and callback: the scanner works out the types itself, and finish
            // below does not wait for it.
            MediaScannerConnection.scanFile(this, deleted.toArray(new String[0]), null, null);
        }
        // RESULT_OK is set even when nothing was unticked or some deletes failed.
        setResult(RESULT_OK);
        finish();
    }

    private class ShotAdapter extends BaseAdapter {
        private final LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; the list never changes after onCreate, so ids stay
            // stable.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid offers one.
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.burst_shot_item, parent, false);

            // Decoding runs on the UI thread the first time a position shows; a null result, such
            // as an unreadable file, leaves the slot null, so it is tried again on every bind.
            if (thumbnails[position] == null) {
                thumbnails[position] = BitmapUtils.decodeThumbnail(
                        photos.get(position).getAbsolutePath(), thumbnailSize);
            }
            ((ImageView) view.findViewById(R.id.imageViewBurstShot))
                    .setImageBitmap(thumbnails[position]);

            CheckBox keepBox = (CheckBox) view.findViewById(R.id.checkBoxKeep);
            // The listener of a reused row is dropped first, so setting the tick changes nothing.
            keepBox.setOnCheckedChangeListener(null);
            keepBox.setChecked(keep[position]);
            // Each bind puts in a new listener holding the current position, so a reused row
            // writes to the right index in keep.
            keepBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    keep[position] = checked;
                }
            });
            return view;
        }
    }
}
