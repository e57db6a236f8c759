/*
 * Shows the photos of the camera's photo directory as a grid of checkable thumbnails and lets the
 * user read and rewrite the EXIF image description of the ticked photos. onCreate lists and sorts
 * the photos into filePaths and prunes stale cached thumbnails. It then sizes the parallel arrays
 * descriptions and selected to match before setupGrid attaches GalleryAdapter. Ticking a cell
 * reads that photo's description and puts the value shared by all ticked photos into the edit
 * field. Saving asks for confirmation, then writes the field's text into every ticked photo
 * through saveDescription, which rewrites the EXIF block into a temporary file that replaces the
 * original.
 */
package com.garretra.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.ConfirmDialog;
import com.garretra.middletier.ui.FileViewer;
import com.garretra.middletier.ui.OpenListener;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.timestampcamera.trial.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class EditPhotoDescriptionActivity extends AppCompatActivity implements OpenListener {
    private static String TAG = "EditPhotoDescriptionActivity";

    /**
     * Static, so every instance shares it and each onCreate replaces it; every cell shows it until
     * its real thumbnail has loaded.
     */
    static private Bitmap placeholderBitmap;
    private GalleryAdapter adapter;
    private Cursor cursor;
    /**
     * filePaths, descriptions and selected are parallel arrays indexed by grid position, so one
     * index means the same photo in all three; descriptions only gets a value when a photo is
     * ticked.
     */
    private String[] filePaths, descriptions;
    private boolean[] selected;
    private File thumbnailDir;
    private EditText descriptionEdit;
    /**
     * Null until copyDescription runs; pasteDescription treats null as nothing to paste.
     */
    private String copiedDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_description);
        int i;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getSupportActionBar().hide();

        placeholderBitmap = BitmapFactory.decodeResource(this
                .getResources(), R.drawable.grey);
        File photoDir = new File(CameraSettings.getPhotoDirectory());

        // Thumbnails are cached in app-private storage under a folder named after the photo
        // directory, one file per photo carrying the photo's file name, so the pruning below can
        // match them by name alone.
        thumbnailDir = new File(getFilesDir(), photoDir.getName());

        if (!thumbnailDir.exists())
            thumbnailDir.mkdir();
        // Holds the photo file names so the prune step can look up each cached thumbnail by name.
        Set<String> newFileNames = new HashSet<>();
        File[] photoFiles = photoDir.listFiles();
        // An image directory that cannot be listed gives an empty grid.
        if (photoFiles == null)
            photoFiles = new File[0];

        filePaths = new String[photoFiles.length];

        // Sorting happens before filePaths is filled, so grid positions follow the order sortFiles
        // gives.
        FileUtils.sortFiles(photoFiles);
        for (i = 0; i < photoFiles.length; i++) {
            newFileNames.add(photoFiles[i].getName());
            filePaths[i] = photoFiles[i].getAbsolutePath();
        }

        File[] thumbFiles = thumbnailDir.listFiles();

        // Remove cached thumbnails whose photos no longer exist
        if (thumbFiles != null)
            for (i = 0; i < thumbFiles.length; i++) {
                if (!newFileNames.contains(thumbFiles[i].getName())) {
                    thumbFiles[i].delete();
                    Log.e(TAG, thumbFiles[i].getName() + "deleted.");
                }
            }

        descriptionEdit = (EditText) findViewById(R.id.editTextDescription);

        // Sized after filePaths so each position has a slot; every entry starts null and false, so
        // no photo begins ticked.
        descriptions = new String[filePaths.length];
        selected = new boolean[filePaths.length];

        setupGrid();
    }

    private void setupGrid() {
        GridView gridView = (GridView) findViewById(R.id.PhoneImageGrid);
        adapter = new GalleryAdapter();
        gridView.setAdapter(adapter);
        gridView.invalidate();
    }

    class ViewHolder {
        ImageView thumbView;
        CheckBox checkBox;
        int position;
    }

    /**
     * Feeds the grid from filePaths; items are identified only by their position, which getItem
     * and getItemId both return.
     */
    public class GalleryAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) EditPhotoDescriptionActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return filePaths.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder holder;
            // A recycled cell keeps its ViewHolder in the view tag, so the child lookups happen
            // once per inflated cell.
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.gallery_item, null);
                holder.thumbView = (ImageView) v.findViewById(R.id.imageViewThumb);
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxSelect);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            // The position is stored as the view id of the checkbox and the image so the click
            // listener can recover the index from the clicked view. The box state is restored from
            // selected because a recycled cell may still show another photo's state.
            holder.checkBox.setId(position);
            holder.checkBox.setChecked(selected[position]);
            holder.thumbView.setId(position);
            // Reset to the placeholder first so a recycled cell does not keep showing the previous
            // photo's thumbnail while the new one loads.
            holder.thumbView.setImageBitmap(placeholderBitmap);
            // Rewritten each time the cell is reused; the thumbnail task below compares against it
            // to detect reuse.
            holder.position = position;

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    // Ticking an item reads its current image description into descriptions, then
                    // refreshes the edit field with the common value. If the parse throws, the
                    // item stays selected and the field is left unchanged.
                    if (cb.isChecked()) {
                        selected[id] = true;
                        File imageFile = new File(filePaths[id]);
                        try {
                            JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(imageFile);
                            if (jpegMetadata != null) {
                                TiffField item = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION);
                                if (item != null) {
                                    descriptions[id] = item.getStringValue();
                                    descriptionEdit.setText(commonDescription());
                                } else {
                                    descriptions[id] = null;
                                    descriptionEdit.setText(commonDescription());
                                }
                            } else {
                                descriptions[id] = null;
                                descriptionEdit.setText(commonDescription());
                            }
                        } catch (Exception e) {
                            // File cannot be parsed
                        }

                    } else {
                        // Unticking clears the stored description so it no longer takes part in
                        // commonDescription.
                        selected[id] = false;
                        descriptions[id] = null;
                        descriptionEdit.setText(commonDescription());
                    }
                }
            });

            // Loads the thumbnail of this position off the UI thread. The holder is handed to the
            // task, which shows the thumbnail only while the holder still has this position.
            new AsyncTask<ViewHolder, Void, Bitmap>() {
                ViewHolder taskHolder;

                // Runs off the UI thread. A thumbnail cached by an earlier run is loaded from
                // disk; otherwise it is decoded from the photo and saved under the photo's name
                // for next time.
                protected Bitmap doInBackground(ViewHolder... params) {
                    taskHolder = params[0];
                    Bitmap thumbnail;
                    File thumbFile = new File(thumbnailDir, FileUtils
                            .getFileName(filePaths[position]));
                    if (thumbFile.exists()) {
                        thumbnail = FileUtils.loadBitmap(thumbFile.getAbsolutePath());
                    } else {
                        thumbnail = BitmapUtils.decodeThumbnail(filePaths[position],
                                300);
                        FileUtils.saveBitmap(thumbFile.getAbsolutePath(), thumbnail, 60);
                    }
                    return thumbnail;
                }

                protected void onPostExecute(Bitmap thumbnail) {
                    super.onPostExecute(thumbnail);
                    // If the cell was reused for another position before the decode finished,
                    // holder.position no longer equals this task's position and the bitmap is
                    // dropped, e.g. a task for position 3 whose cell now shows position 17.
                    if (thumbnail != null && taskHolder.position == position)
                        taskHolder.thumbView.setImageBitmap(thumbnail);
                }
            }.execute(holder);

            return v;
        }

        // Returns the description shared by all selected items, "" if there is none, or null if they differ
        private String commonDescription() {
            int i;
            // Walks every ticked index: the first non-null description becomes the candidate, and
            // a later one that is null or different ends the walk with null. Examples: nothing
            // ticked gives ""; ticked "A" and "A" give "A"; ticked "A" and "B" give null; a ticked
            // photo with no description gives null.
            String commonDescription = null;
            for (i = 0; i < selected.length; i++)
                if (selected[i]) {
                    if (commonDescription == null && descriptions[i] != null)
                        commonDescription = descriptions[i];
                    else if (descriptions[i] == null
                            || !commonDescription.equals(descriptions[i]))
                        return null;
                }
            // Reached only when no ticked photo ended the walk; with none ticked the candidate is
            // still null and becomes "".
            if (commonDescription == null)
                commonDescription = "";
            return commonDescription;
        }
    }

    /**
     * Sets the image description in the file at path to description. The output goes to a
     * temporary file that then replaces the original.
     */
    private void saveDescription(String path, String description) throws IOException, ImageReadException, ImageWriteException {
        File f = new File(path);
        // The temporary file sits beside the photo and is named by appending to the full path, so
        // a.jpg is written as a.jpgtemp.jpg.
        File tempFile = new File(path + "temp.jpg");
        OutputStream os = null;
        try {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(f);
            TiffOutputSet outputSet = null;

            // A photo with no readable JPEG or EXIF metadata gets a fresh output set, so the
            // description is still written.
            if (jpegMetadata != null) {
                TiffImageMetadata exifMetadata = jpegMetadata
                        .getExif();
                if (exifMetadata != null)
                    outputSet = exifMetadata.getOutputSet();
            }

            if (outputSet == null)
                outputSet = new TiffOutputSet();
            TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
            // Removing the field first leaves a single description field when the photo already
            // has one.
            exifDirectory.removeField(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION);
            // Sanselan's TiffOutputField.create gives a text field a count of 1, which keeps only
            // the first letter, and refuses this tag: the field is made with the text's length.
            byte[] descriptionBytes = TiffConstants.FIELD_TYPE_ASCII.writeData(description, outputSet.byteOrder);
            exifDirectory.add(new TiffOutputField(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION,
                    TiffConstants.FIELD_TYPE_ASCII, descriptionBytes.length, descriptionBytes));

            os = new FileOutputStream(tempFile);
            os = new BufferedOutputStream(os);
            // The image data is copied unchanged; only the EXIF block built from outputSet is
            // replaced in the stream.
            new ExifRewriter().updateExifMetadataLossless(f, os, outputSet);
            // Closing before the rename flushes the buffer; os is then nulled so the finally block
            // does not close it a second time.
            os.close();
            os = null;

            // The original is deleted before the rename, so from here until the rename succeeds
            // the new data exists only in the temporary file.
            f.delete();
            if (!tempFile.renameTo(f))
                throw new IOException("Cannot rename " + tempFile + " to " + f.getName());

            // The rewritten file is handed to FileViewer with this activity as its listener.
            // onOpen ignores the result.
            new FileViewer(this, new File(path), this);

        } finally {
            // os is only non-null when a step failed before the normal close; an error while
            // closing it here is ignored so it does not replace the first exception.
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onOpen(String name, Uri uri) {

    }

    @Override
    public void onDestroy() {
        // The cursor is closed only when the activity is really finishing; any exception from
        // closing is ignored.
        if (isFinishing()) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    public void saveDescription(View v) {
        new ConfirmDialog(this)
                .show(
                        null,
                        "Save the image description for the selected items?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                int i;
                                // Walks from the last position to the first and writes the same
                                // edit-field text into every ticked photo. The first failure shows
                                // the error and returns, so ticked photos at lower positions are
                                // left untouched and the saved message is not shown.
                                for (i = selected.length - 1; i >= 0; i--)
                                    if (selected[i]) {
                                        try {
                                            saveDescription(filePaths[i], descriptionEdit
                                                    .getText().toString());
                                        } catch (Exception e) {
                                            Toast.makeText(
                                                    EditPhotoDescriptionActivity.this,
                                                    ResourceStrings.getString(R.string.error)
                                                            + ": " + e.getMessage(),
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Log.e(TAG, "description saved");
                                    }
                                Toast.makeText(EditPhotoDescriptionActivity.this,
                                        R.string.image_description_saved,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

    }

    public void clearDescription(View view) {
        descriptionEdit.setText("");
    }

    public void copyDescription(View view) {
        copiedDescription = descriptionEdit.getText().toString();
    }

    public void pasteDescription(View view) {
        if (copiedDescription == null)
            return;
        // Without a selection the start and end come back as -1 and are clamped to 0. min and max
        // order the ends because a backward selection has start after end. A range replaces the
        // selected text, and an empty range inserts at the cursor.
        int start = Math.max(descriptionEdit.getSelectionStart(), 0);
        int end = Math.max(descriptionEdit.getSelectionEnd(), 0);

        descriptionEdit.getText().replace(Math.min(start, end),
                Math.max(start, end), copiedDescription, 0,
                copiedDescription.length());
    }
}
