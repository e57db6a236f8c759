/*
 * Shows a directory's photo files as a grid of thumbnails, lets the user mark photos and delete,
 * share or email them, and opens a tapped photo in another app or in a viewer activity. Intent
 * extras choose the directory, whether its files are reached through a document tree URI, the
 * FileProvider authority, ads and the viewing mode. The file list and the parallel selected array
 * with selectedCount form the selection state that the grid rows, delete, share and email all
 * read. Thumbnails are cached as files in an app-private folder, and finish removes cached
 * thumbnails whose photo is no longer listed.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.security.FileNames;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.Logger;
import com.garretra.timestampcamera.trial.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class GalleryActivity extends Activity implements OpenListener
{
    private static String TAG = GalleryActivity.class.getSimpleName();
    AdView adView;
    /**
     * Null until loadPhotos first succeeds; index i is grid position i and the same index as in
     * selected.
     */
    private ArrayList<File> photoFiles;
    /**
     * Must have the same length as photoFiles, because getView reads selected[position] for every
     * row.
     */
    private boolean[] selected;

    private GridView gridView;
    private ProgressBar progressBar;
    private String directory;
    private boolean showAds = false;
    private String adsId = "";
    private boolean directoryUseUri = false;
    private String directoryUri;
    private boolean selectMode = false;
    /**
     * Number of true flags in selected, updated by checkbox clicks, select, selectAll and delete;
     * share, email and delete refuse to run while it is zero or below.
     */
    private int selectedCount = 0;
    /**
     * True from the confirmed delete until its task finishes; it blocks a second delete and the
     * back button.
     */
    private boolean busy = false;
    private boolean viewWithDefaultApp = false;
    private ImageAdapter adapter;
    /**
     * Static, so it is shared by every instance of the activity; each grid row shows it until its
     * real thumbnail has loaded.
     */
    private static Bitmap placeholderBitmap;
    private int thumbSize = 300;
    /**
     * First visible grid position saved in onPause and applied when loadPhotos builds the grid.
     */
    private int scrollPosition = 0;
    private File thumbDir;
    private DocumentFile documentDir;
    /**
     * FileProvider authority used by buildShareUris on Android N and later.
     */
    private String authorities="";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_gallery);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The launching intent must carry extras; getExtras() is dereferenced directly, and
        // "directory" is used to name the thumbnail folders and to list photos.
        directory = getIntent().getExtras().getString("directory");
        authorities = getIntent().getExtras().getString("authorities");
        showAds = getIntent().getExtras().getBoolean("showAds", false);
        viewWithDefaultApp = getIntent().getExtras().getBoolean("viewWithDefaultApp", false);
        directoryUseUri = getIntent().getBooleanExtra("directoryUseUri", false);
        directoryUri = getIntent().getExtras().getString("directoryUri");

        // documentDir is set only in URI mode; delete and buildShareUris read it only when
        // directoryUseUri is true.
        if (directoryUseUri)
        {
            documentDir = DocumentFile.fromTreeUri(this, Uri.parse(directoryUri));
        }
        // Remove the older thumbnail folder, then use the gallery one
        thumbDir = new File(this.getFilesDir(), FileNames.toFileName(directory));
        // Only the folder's direct files are deleted, and File.delete removes a directory only
        // when it is empty, so the folder survives if anything else is left inside it.
        if (thumbDir.exists())
        {
            File[] files = thumbDir.listFiles();
            if (files != null && files.length > 0)
            {
                for (int i = 0; i < files.length; i++)
                {
                    files[i].delete();
                }
            }
            thumbDir.delete();
        }
        // The cache folder name is built from the directory plus "Gallery" through
        // FileNames.toFileName, so each photo directory gets its own thumbnail folder.
        thumbDir = new File(this.getFilesDir(), FileNames.toFileName(directory + "Gallery"));
        if (!thumbDir.exists())
        {
            thumbDir.mkdir();
        }
        if (showAds){
            adsId = getIntent().getExtras().getString("adsID");
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adsId);
            LinearLayout layoutAds = (LinearLayout) findViewById(R.id.layoutAds);
            layoutAds.addView(adView);
            AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(adRequest);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarWait);
        progressBar.setVisibility(View.GONE);
        DisplayMetrics dm=BitmapUtils.getDisplayMetrics(this);
        // A third of the shorter screen side, at least 300: a 1080x1920 screen gives 360, while
        // 720x1280 gives 240, which is raised to 300.
        thumbSize=Math.min(dm.widthPixels,dm.heightPixels)/3;
        thumbSize=Math.max(300,thumbSize);
        placeholderBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.grey);
        // The grey placeholder is only enlarged, by thumbSize divided by its width; for example,
        // width 100 with thumbSize 360 gives a scale of 3.6.
        if (thumbSize > placeholderBitmap.getWidth()){
            float scale = (float)thumbSize/(float)placeholderBitmap.getWidth();
            placeholderBitmap = BitmapUtils.transformBitmap(placeholderBitmap,0,scale,true);
        }

    }

    /**
     * Builds the list and the grid only while photoFiles is null, so later resumes keep the
     * existing list and selection. If listPhotoFiles returns null, gridView stays null and the
     * delete, select, share and email handlers return at once.
     */
    private void loadPhotos()
    {
        if (photoFiles == null){
            File[] files = FileUtils.listPhotoFiles(new File(directory));
            if (files == null)
                return;
            photoFiles = new ArrayList<File>();
            for (int i=0;i<files.length;i++){
                photoFiles.add(files[i]);
            }
            selected = new boolean[photoFiles.size()];
            selectedCount = 0;
            gridView = (GridView) findViewById(R.id.PhoneImageGrid);
            adapter = new ImageAdapter();
            gridView.setAdapter(adapter);
            // Clamps the saved scroll position to the last item, so a position beyond a now
            // shorter list still lands on a valid row.
            gridView.setSelection(Math.min(scrollPosition, gridView.getCount() - 1));
        }
    }

    @Override
    public void finish() {
        // Prunes the thumbnail cache before the activity closes, using the current photo list.
        cleanThumbnails();
        super.finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        loadPhotos();
        if (adView!=null)
        {
            adView.resume();
        }
    }

    @Override
    public void onPause(){
        if (adView != null){
            adView.pause();
        }
        // gridView is null when no photos were loaded, so there is no position to save then.
        if (gridView != null)
            scrollPosition = gridView.getFirstVisiblePosition();

        super.onPause();
    }

    /**
     * Holds a recycled row's views; position is the grid position the row shows now, which the
     * thumbnail task compares against before drawing.
     */
    class ViewHolder{
        ImageView thumb;
        CheckBox checkBox;
        int position;
    }

    /**
     * Thumbnails are saved under their photo's file name, so any cached file whose name is not in
     * the current list is deleted; with photoFiles null the set is empty and every thumbnail is
     * removed.
     */
    private void cleanThumbnails(){
        HashSet<String> fileSet = new HashSet<String>();
        for (int i=0;photoFiles!=null && i<photoFiles.size();i++){
            fileSet.add(photoFiles.get(i).getName());
        }
        File[] files = thumbDir.listFiles();
        for (int i=0;files!=null && i<files.length;i++){
            if (!fileSet.contains(files[i].getName())){
                files[i].delete();
                Logger.log(TAG,files[i].getAbsolutePath()+"deleted.");
            }
        }
    }

    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ImageAdapter() {
            inflater = (LayoutInflater) GalleryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (photoFiles != null) {
                return photoFiles.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; the row data is read from photoFiles
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder=null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.gallery_thumb_item, null);
                viewHolder.thumb = (ImageView) view.findViewById(R.id.thumbImage2);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.itemCheckBox);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The thumbnail and the checkbox carry the position as their view id, which the click
            // listeners below read back as the index into photoFiles and selected.
            viewHolder.thumb.setId(position);
            // The placeholder goes in first so that a recycled row doesn't show the previous photo
            // while the new thumbnail loads.
            viewHolder.thumb.setImageBitmap(placeholderBitmap);
            viewHolder.checkBox.setId(position);
            viewHolder.position = position;
            // Checkboxes appear only in select mode, yet their checked state is restored from
            // selected in both modes.
            viewHolder.checkBox.setVisibility((selectMode) ? View.VISIBLE : View.GONE);
            viewHolder.checkBox.setChecked(selected[position]);

            viewHolder.thumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    // In default-app mode a FileViewer is given this activity as its listener;
                    // this class's onOpen sends an ACTION_VIEW intent for the image URI.
                    if (viewWithDefaultApp) {

                        File photoFile = photoFiles.get(id);
                        if (photoFile.exists()) {
                            new FileViewer(
                                    GalleryActivity.this,
                                    photoFile,
                                    GalleryActivity.this);
                        } else {
                            Toast.makeText(
                                    GalleryActivity.this,
                                    ResourceStrings.getString(R.string.file_deleted),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        File photoFile = photoFiles.get(id);
                        if (photoFile.exists()) {
                            try {
                                // The viewer activity is found by class name at run time; if that
                                // class is not in the app, the exception is only printed and the
                                // tap does nothing.
                                Class viewerClass = Class.forName("com.garretra.camera.ViewImagesActivity");
                                Intent viewIntent = new Intent(GalleryActivity.this, viewerClass);
                                viewIntent.putExtra("directoryUseUri", directoryUseUri);
                                viewIntent.putExtra("directoryUri", directoryUri);
                                viewIntent.putExtra("directory", directory);
                                viewIntent.putExtra("currentItem", "" + id);
                                GalleryActivity.this.startActivity(viewIntent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(GalleryActivity.this,
                                    ResourceStrings.getString(R.string.file_deleted),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                }});

            final ViewHolder holderRef = viewHolder;
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    // The flag is set from the checkbox's new state and the count moves by one,
                    // which keeps selectedCount equal to the number of true flags while rows are
                    // toggled one at a time.
                    selected[id] = holderRef.checkBox.isChecked();
                    if (holderRef.checkBox.isChecked()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                }
            });

            // Loads this position's thumbnail, shown only while the row still has this position
            AsyncTask<ViewHolder,Void,Bitmap> asyncTask=new AsyncTask<ViewHolder, Void, Bitmap>() {
                private ViewHolder holder;
                @Override
                protected Bitmap doInBackground(ViewHolder... params) {
                    holder = params[0];
                    // Cache hit: load the saved thumbnail. Miss: decode the photo at thumbSize and
                    // save it under the photo's file name with the value 60, so later rows and
                    // later visits read the cached file.
                    File file = new File(thumbDir, photoFiles.get(position).getName());
                    Bitmap bitmap = null;
                    if (file.exists()) {
                        bitmap = FileUtils.loadBitmap(file.getAbsolutePath());
                    } else {
                        bitmap = BitmapUtils.decodeThumbnail(photoFiles.get(position).getAbsolutePath(), thumbSize);
                        FileUtils.saveBitmap(file.getAbsolutePath(), bitmap, 60);
                        Logger.log(TAG, "Thumbnail created for " + file.getAbsolutePath());
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // If the row was recycled while loading (for example a row started for
                    // position 5 now shows position 17), the bitmap is dropped, though the cached
                    // file has already been written.
                    if (bitmap!=null && holder.position == position)
                        holder.thumb.setImageBitmap(bitmap);
                }
            };

            // AsyncTask.execute queues every row's task on one shared background executor, so
            // thumbnails arrive one after another.
            asyncTask.execute(viewHolder);
            return view;
        }
    }

    /**
     * Returns the _ID of the media row whose path is the given path, or null.
     */
    private String findMediaId(String path){
        ContentResolver resolver = getContentResolver();
        String[] projection = new String[] { MediaStore.Images.Media._ID };
        // Matches the media store's DATA column exactly against the absolute path, so a path in
        // another form finds no row.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null);
        // Only the first matching row is used; the cursor is closed on both paths.
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return id;
        }
        cursor.close();
        return null;
    }
    public void delete(View view) {
        if (gridView==null){
            return;
        }

        // With nothing selected only a short toast is shown; otherwise the user must confirm
        // first.
        if (selectedCount <= 0) {
            Toast.makeText(GalleryActivity.this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            // The text "13" in the resource string is replaced by the selected count before the
            // dialog shows it.
            confirmDialog.show(null,
                    ResourceStrings.getString(R.string.delete_multiple_photos).replace("13", "" + selectedCount),
                    ResourceStrings.getString(android.R.string.ok),
                    ResourceStrings.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A second confirmation while a deletion is still running is ignored.
                            if (busy) {
                                return;
                            }
                            busy = true;
                            AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
                                // Filled in the background; the list and the flags, which the grid
                                // reads, change only in onPostExecute, on the UI thread.
                                HashSet<File> removeList = new HashSet<File>();

                                @Override
                                protected void onPreExecute()
                                {
                                    progressBar.setVisibility(View.VISIBLE);
                                    super.onPreExecute();
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // For each selected photo, its media store row is removed if
                                    // one is found, then the file itself through the document tree
                                    // or the File API. The file goes into removeList whether or
                                    // not those deletions succeeded.
                                    if (photoFiles != null) {
                                        for (int i = 0; i < photoFiles.size(); i++) {
                                            if (selected[i]) {
                                                String id = findMediaId(photoFiles.get(i).getAbsolutePath());

                                                if (id != null){
                                                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
                                                    getContentResolver().delete(uri,null,null);
                                                }

                                                if(directoryUseUri)
                                                {
                                                    DocumentFile document = documentDir.findFile(photoFiles.get(i).getName());
                                                    // null when the media store deletion took the file
                                                    if (document != null && document.exists()){
                                                        document.delete();
                                                    }
                                                }
                                                else
                                                {
                                                    photoFiles.get(i).delete();
                                                }
                                                removeList.add(photoFiles.get(i));
                                            }
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    Iterator<File> removeIter = removeList.iterator();
                                    while (removeIter.hasNext())
                                    {
                                        // Removal matches File objects by path, and the list is
                                        // changed only here, on the UI thread.
                                        photoFiles.remove(removeIter.next());
                                    }
                                    // Reallocation clears every flag for the new size.
                                    selected = new boolean[photoFiles.size()];
                                    selectedCount=0;
                                    progressBar.setVisibility(View.GONE);
                                    // Redraws the grid from the shorter list with every checkbox
                                    // cleared.
                                    adapter.notifyDataSetChanged();
                                    busy = false;
                                }
                            };
                            deleteTask.execute();
                        }
                    });
        }
    }

    /**
     * Toggles select mode and rebuilds the adapter at the same scroll position, so every visible
     * row redraws with checkboxes shown or hidden. Leaving select mode clears all flags and the
     * count and hides the select-all button.
     */
    public void select(View view) {
        if (gridView==null){
            return;
        }
        selectMode = (!selectMode);
        int scroll = gridView.getFirstVisiblePosition();
        gridView = (GridView) findViewById(R.id.PhoneImageGrid);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setSelection(scroll);
        ImageButton imageButton = (ImageButton) findViewById(R.id.buttonSelectAll);
        if (!selectMode) {
            selectedCount = 0;
            for (int i = 0; i < selected.length; i++) {
                selected[i] = false;
            }
            imageButton.setVisibility(View.GONE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks every photo, sets the count to the array length and rebuilds the adapter so visible
     * rows show their checked boxes.
     */
    public void selectAll(View view) {
        if (gridView==null){
            return;
        }
        selectMode = true;
        selectedCount = selected.length;
        for (int i = 0; i < selected.length; i++) {
            selected[i] = true;
        }
        int scroll = gridView.getFirstVisiblePosition();
        gridView = (GridView) findViewById(R.id.PhoneImageGrid);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setSelection(scroll);
    }

    /**
     * Every file in the cache folder is deleted first, so copies from earlier shares don't build
     * up. In URI mode each selected document is copied into the cache folder, because FileProvider
     * needs a File; on Android N and later a FileProvider content URI is built with authorities,
     * otherwise a file URI. The URIs follow the order of photoFiles.
     */
    private ArrayList<Uri> buildShareUris() throws IOException
    {
        File[] files = getCacheDir().listFiles();
        for (int i = 0; i < files.length; i++)
        {
            files[i].delete();
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (photoFiles != null) {
            for (int i = 0; i < photoFiles.size(); i++)
            {
                if (selected[i]) {
                    File outFile = photoFiles.get(i);
                    Uri uri;
                    if(directoryUseUri)
                    {
                        outFile = new File(getCacheDir(), photoFiles.get(i).getName());
                        DocumentFile inDoc = documentDir.findFile(photoFiles.get(i).getName());
                        FileUtils.copyDocumentToFile(inDoc, outFile, getContentResolver());
                    }
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                    {
                        uri = FileProvider.getUriForFile(this,authorities,outFile);
                    }
                    else
                    {
                        uri = Uri.fromFile(outFile);
                    }
                    uris.add(uri);
                }
            }
        }

        return uris;
    }

    /**
     * Builds the URI list and starts the chooser in the background; any exception's message comes
     * back through errorMessage and is shown as a toast in onPostExecute.
     */
    public void share(View view)
    {
        if (gridView==null)
        {
            return;
        }

        if (selectedCount <= 0) {
            Toast.makeText(GalleryActivity.this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
        } else {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
            {
                String errorMessage = null;

                @Override
                protected void onPreExecute()
                {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        Intent shareIntent = new android.content.Intent();
                        shareIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                        ArrayList<Uri>uris=buildShareUris();
                        shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,uris);
                        shareIntent.setType("image/*");
                        // Lets the receiving app read the content URIs that FileProvider produced.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        GalleryActivity.this.startActivity(Intent.createChooser(shareIntent, ResourceStrings
                                .getString(R.string.share_photos)));
                    } catch (Exception e)
                    {
                        errorMessage = e.getMessage();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    if (errorMessage != null)
                    {
                        Toast.makeText(GalleryActivity.this,
                                ResourceStrings
                                        .getString(R.string.error)
                                        + ": " + errorMessage,
                                Toast.LENGTH_LONG).show();

                    }
                    progressBar.setVisibility(View.GONE);
                }
            };
            asyncTask.execute();
        }
    }

    /**
     * Works like share, but uses the message/rfc822 type so that the chooser offers apps that
     * handle that type, with empty address, subject and body extras.
     */
    public void email(View view) {
        if (gridView==null)
        {
            return;
        }

        if (selectedCount <= 0) {
            Toast.makeText(GalleryActivity.this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
        } else {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
            {
                String errorMessage = null;

                @Override
                protected void onPreExecute()
                {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        Intent emailIntent = new android.content.Intent();
                        emailIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                        ArrayList<Uri>uris=buildShareUris();

                        emailIntent
                                .putExtra(
                                        android.content.Intent.EXTRA_EMAIL,
                                        "");
                        emailIntent
                                .putExtra(
                                        android.content.Intent.EXTRA_SUBJECT,
                                        "");
                        emailIntent
                                .putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        "");
                        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,uris);
                        emailIntent.setType("message/rfc822");
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Catching ActivityNotFoundException here shows a toast saying email is
                        // not available, instead of the generic error message from the outer
                        // catch.
                        try
                        {
                            GalleryActivity.this.startActivity(Intent.createChooser(
                                    emailIntent,
                                    ResourceStrings.getString(R.string.email) + "..."));
                        } catch (ActivityNotFoundException ex)
                        {
                            // A toast is shown on the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            GalleryActivity.this.getBaseContext(),
                                            ResourceStrings.getString(R.string.email_not_available),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e)
                    {
                        errorMessage = e.getMessage();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    if (errorMessage != null)
                    {
                        Toast.makeText(GalleryActivity.this,
                                ResourceStrings
                                        .getString(R.string.error)
                                        + ": " + errorMessage,
                                Toast.LENGTH_LONG).show();

                    }
                    progressBar.setVisibility(View.GONE);
                }
            };
            asyncTask.execute();
        }

    }

    @Override
    public void onBackPressed(){
        // Back is ignored while a deletion runs, so the activity can't close before the list and
        // flags are updated.
        if (!busy){
            super.onBackPressed();
        }
    }

    @Override
    public void onOpen(String path, Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }
}
