/*
 * Shows one photo full screen over a pager of thumbnails of the media-store images whose path
 * contains the folder of the photo named by the "photoPath" intent extra. onCreate starts a
 * CursorLoader, and onLoadFinished passes its cursor to loadPhotos, which copies ids and paths
 * into two parallel lists, builds the pager and shows the opened photo. nextPhoto, prevPhoto,
 * share and deletePhoto all work on currentIndex in those lists. showPhoto decodes the file and
 * turns it upright from its EXIF orientation. A tap that reaches the activity shows or hides the
 * pager and task bar together.
 */
package com.garretra.camera;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garretra.camera.config.AppConfig;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.ConfirmDialog;
import com.garretra.middletier.ui.OpenListener;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.timestampcamera.trial.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Loader callbacks use the raw LoaderCallbacks type, so loader results arrive as Object and have
 * to be cast.
 */
public class GalleryActivity2 extends AppCompatActivity implements LoaderManager.LoaderCallbacks, View.OnTouchListener, OpenListener{

    private static GalleryActivity2 instance;
    private ViewPager viewPager;
    private LinearLayout taskBar;
    private ImageView imageViewPhoto;
    /**
     * Path from the intent; it sets the folder that onCreateLoader queries and the row that
     * loadPhotos selects first.
     */
    private String photoPath;
    private Cursor cursor;
    /**
     * Paths in loader order; index i here and in photoIds is the same image, so every removal must
     * hit both lists at the same index.
     */
    private ArrayList<String> photoPaths;
    /**
     * Media store row ids, used to fetch thumbnails and to delete the row.
     */
    private ArrayList<Long> photoIds;
    private static int barColor = 0xff17bef7;
    /**
     * Set by onTouch so that the next event reaching onTouchEvent is skipped instead of toggling
     * the bars.
     */
    private boolean ignoreTouch = false;
    /**
     * Index of the photo on screen in both lists; only loadPhotos, nextPhoto, prevPhoto and
     * deletePhoto change it.
     */
    private int currentIndex = 0;

    /**
     * One page per entry, each showing a micro thumbnail; getCount reads photoPaths live, so when
     * the lists change a new adapter is set rather than the old one notified.
     */
    public class PhotoPagerAdapter extends PagerAdapter
    {
        private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the test.
            return view == object;
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, which is why restoreState has nothing to read.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.gallery_item, null);

            ImageView thumb = (ImageView)view.findViewById(R.id.imageViewThumb);

            // The thumbnail is looked up by media id on the calling thread; a null result leaves
            // the ImageView unset.
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), photoIds.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            if (bitmap!=null)
                thumb.setImageBitmap(bitmap);

            // The page has to join the container here because destroyItem removes that same view
            // object.
            container.addView(view, 0);

            return view;
        }

        @Override
        public void startUpdate(ViewGroup view) {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public void finishUpdate(ViewGroup view) {

        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The only loader started is the CursorLoader from onCreateLoader, so the data is cast to
        // Cursor.
        loadPhotos(loader,(Cursor)data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.gallery2);

        getSupportActionBar().hide();

        instance = this;

        // Set before the load, so a tap that comes first finds them
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        imageViewPhoto = (ImageView)findViewById(R.id.imageViewPhoto);
        taskBar = (LinearLayout)findViewById(R.id.layoutTaskBar);

        // Read before initLoader, because onCreateLoader builds its query from it.
        photoPath = getIntent().getStringExtra("photoPath");

        // Loader id 0 is the one loadPhotos destroys once the rows are copied.
        this.getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses up the one suppression set by onTouch; returning false leaves that event unhandled.
        if (ignoreTouch) {
            ignoreTouch = false;
            return false;
        }
        // Only the finger-up flips visibility, so one tap toggles once rather than on both down
        // and up.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (viewPager.getVisibility()==View.VISIBLE)
            {
                viewPager.setVisibility(View.GONE);
                taskBar.setVisibility(View.GONE);
            } else
            {
                viewPager.setVisibility(View.VISIBLE);
                taskBar.setVisibility(View.VISIBLE);
            }

            return true;
        }
        return false;
    }


    public void nextPhoto(View view)
    {
        // Clamped, not wrapped: with 3 photos and currentIndex 2, the index stays 2 and the same
        // photo is decoded and shown again.
        if (currentIndex < photoPaths.size()-1)
            currentIndex++;
        showPhoto(photoPaths.get(currentIndex));
    }

    public void prevPhoto(View view)
    {
        if(currentIndex>0)
            currentIndex--;
        showPhoto(photoPaths.get(currentIndex));
    }

    /**
     * Shares the photo at currentIndex as a content Uri of the FileProvider, as ViewImagesActivity
     * does.
     */
    public void share(View view)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        try {
            // The FileProvider authority depends on whether the build is full or trial and has to
            // match the provider declared for that build; getUriForFile throws when the file lies
            // outside the provider's paths, and the catch turns that into a toast.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    AppConfig.isFullVersion() ? "com.garretra.timestampcamera.fileprovider"
                            : "com.garretra.timestampcamera.trial.fileprovider",
                    new File(photoPaths.get(currentIndex))));
            sharingIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(sharingIntent, ResourceStrings.getString(R.string.share_photo)));
        } catch (Exception ex) {
            Toast.makeText(this, ResourceStrings.getString(R.string.error) + ": " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Once confirmed, deletes the photo at currentIndex, its file and its media store row, and
     * shows the photo before it; the screen closes when none is left.
     */
    public void deletePhoto(View view)
    {
        new ConfirmDialog(this).show(null, ResourceStrings.getString(R.string.delete_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ArrayList<Long>.remove(int) removes by index and returns the id, so the list
                // entry and the media row go in one step; the path is then removed at the same
                // index to keep both lists aligned.
                getContentResolver().delete(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoIds.remove(currentIndex)), null, null);
                new File(photoPaths.remove(currentIndex)).delete();
                if (photoPaths.isEmpty()) {
                    finish();
                    return;
                }
                // Steps back one: deleting index 2 of 4 shows index 1, while deleting index 0
                // stays at 0, which is now the old second photo.
                currentIndex = Math.max(currentIndex - 1, 0);
                // A fresh adapter makes the pager read the shrunken count.
                viewPager.setAdapter(new PhotoPagerAdapter());
                showPhoto(photoPaths.get(currentIndex));
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        try {
            // cursor is still null if back comes before loadPhotos runs; the empty catch absorbs
            // that and any close failure so back still works.
            cursor.close();
        }catch (Exception e)
        {}
        super.onBackPressed();
    }
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touched view still handle the touch, while the flag makes the
        // activity skip its next onTouchEvent.
        ignoreTouch = true;
        return false;
    }

    @Override
    public void onOpen(String path, Uri uri) {
        // Hands the Uri to any app that views images; the path argument is not used.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID};
        // images whose path contains the folder of the opened photo, newest first
        String[] selectionArgs = new String[]{
                "%" + new File(photoPath).getParent() + "%"};

        // The percent signs on both ends make LIKE match the folder anywhere in the path, so
        // subfolders match too: a parent of /sdcard/DCIM/Camera also matches
        // /sdcard/DCIM/Camera/old/a.jpg.
        return new CursorLoader(this,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + " like ? ",
                selectionArgs,
                MediaStore.Images.Media._ID  + " DESC");
    }
    public void loadPhotos(Loader<Cursor> loader, Cursor data)
    {
        // Kept so that onBackPressed can close it.
        cursor = data;
        int idColumn = cursor
                .getColumnIndex(MediaStore.Images.Media._ID);
        int dataColumn = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);

        photoPaths = new ArrayList<String>();
        photoIds = new ArrayList<Long>();
        // Every row is copied out, so nothing later reads the cursor; this matters because the
        // loader is destroyed at the end of this method.
        for (int i=0;i<cursor.getCount();i++)
        {
            cursor.moveToPosition(i);
            long id = cursor.getLong(idColumn);
            String path = cursor.getString(dataColumn);
            photoPaths.add(path);
            photoIds.add(id);
        }

        viewPager.setAdapter(new PhotoPagerAdapter());
        // An empty click listener makes the bar clickable, so the bar takes taps on it and they
        // never reach onTouchEvent, which would hide it.
        taskBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The loop does not stop at a match, so with duplicate paths the last one wins; when
        // nothing matches, no photo is shown and currentIndex keeps its value.
        for (int i=0;i<photoPaths.size();i++)
        {
            if (photoPaths.get(i).equals(photoPath))
            {
                currentIndex = i;
                showPhoto(photoPaths.get(i));
            }
        }

        // Destroying loader 0 stops further deliveries, so loadPhotos runs once for each onCreate.
        this.getLoaderManager().destroyLoader(0);
    }

    /**
     * The parameter hides the field of the same name, so this shows the file it is given, not the
     * one from the intent; the file is decoded at full size.
     */
    private void showPhoto(String photoPath) {
        int orientation = 0;
        Bitmap bm = BitmapFactory.decodeFile(photoPath);
        try {
            ExifInterface ei = new ExifInterface(photoPath);
            // If EXIF can't be read, orientation stays 0 and the bitmap is shown as decoded.
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // EXIF codes become degrees, and mirrored or transposed codes fall to default with no
        // rotation; for example ORIENTATION_ROTATE_90 becomes 90, and the bitmap is replaced by
        // rotateBitmap's result.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                orientation = 0;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;

            default:
                orientation = 0;
                break;
        }
        if (orientation!=0)
            bm = BitmapUtils.rotateBitmap(bm,orientation,true);

        imageViewPhoto.setImageBitmap(bm);
    }


}
