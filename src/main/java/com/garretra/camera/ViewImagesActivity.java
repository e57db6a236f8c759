/*
 * Shows the photos of one directory in a full-screen swipeable pager, with a hideable top task
 * bar, a horizontal thumbnail strip, and delete, share and e-mail actions. onCreate reads the
 * directory, an optional tree Uri and the start index from the intent extras, then loadImages
 * builds the shared files list. Both adapters, currentIndex and every action index into that list,
 * so it must exist before any of them run. Tapping a loaded photo slides the controls in or out,
 * and tapping a thumbnail moves the pager. Thumbnails are cached as files in a private
 * per-directory folder, and finish() prunes entries whose photo is no longer listed.
 */
package com.garretra.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.ui.ExtendedViewPager;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.ConfirmDialog;
import com.garretra.middletier.utility.Logger;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.timestampcamera.trial.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ortiz.touchview.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.lucasr.twowayview.TwoWayView;

public class ViewImagesActivity extends AppCompatActivity {
    /**
     * Also the prefix of every cached thumbnail file name, both when the thumbnail is written and
     * when stale ones are pruned; changing it makes every existing cached thumbnail stale.
     */
    private static String TAG = "ViewImagesActivity";

    private ExtendedViewPager viewPager;
    private LinearLayout taskBar;
    private TwoWayView thumbList;
    private ThumbnailStripAdapter thumbAdapter;
    private PhotoPagerAdapter pagerAdapter;

    /**
     * Photos in pager order, shared by both adapters and all actions. It stays null when the
     * directory gives no listing, which both getCount methods treat as zero.
     */
    private ArrayList<File> files;
    private String directory;

    private int thumbSize;
    /**
     * Private folder for this directory's thumbnails, named from the directory path plus a fixed
     * suffix.
     */
    private File thumbDir;

    private int screenWidth;
    private int screenHeight;

    /**
     * Set only when a slide animation ends, not when it starts, so during a slide-in it is still
     * false and page changes do not move the strip.
     */
    private boolean controlsVisible = false;
    /**
     * True when photos live under a document tree: deletes and copies then go through
     * documentFile, while listing still reads the plain directory path.
     */
    private boolean useUri = false;
    private String directoryUri;
    private DocumentFile documentFile;

    /**
     * First the page to open, then the page last synced with the strip or chosen from a thumbnail.
     */
    private int currentIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, so it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_view_images);

        getSupportActionBar().hide();

        // The intent must carry an extras bundle; without one this line throws.
        directory = getIntent().getExtras().getString("directory");
        useUri = getIntent().getBooleanExtra("directoryUseUri", false);
        directoryUri = getIntent().getExtras().getString("directoryUri");
        if (useUri) {
            // The tree is parsed once, and later document lookups search it by file name.
            documentFile = DocumentFile.fromTreeUri(this, Uri.parse(directoryUri));
        }

        thumbDir = new File(this.getFilesDir(), com.garretra.middletier.security.FileNames.toFileName(directory + "ViewImages"));
        if (!thumbDir.exists()) {
            // A single mkdir is enough because the parent is the app's own files folder.
            thumbDir.mkdir();
        }
        // Thumbnail edge in pixels for a 75 dp size, used when decoding photos that have no cached
        // thumbnail.
        thumbSize = (int) BitmapUtils.dpToPx(75.0F, this);
        Logger.log("thumbWidth", thumbSize + "");

        String currentItem = getIntent().getExtras().getString("currentItem");
        if (currentItem != null) {
            // The start index arrives as a decimal string; text that is not a number throws
            // NumberFormatException here.
            currentIndex = Integer.parseInt(currentItem);
        }

        taskBar = (LinearLayout) findViewById(R.id.layoutTaskBar);
        // An empty listener makes the bar consume its own taps so they do not reach the photo
        // beneath it.
        taskBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Both controls start hidden, matching controlsVisible being false.
        taskBar.setVisibility(View.GONE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size bounds each full-photo decode in the pager.
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        thumbList = (TwoWayView) findViewById(R.id.listViewGallery);

        thumbList.setVisibility(View.GONE);

        // Runs after the thumbnail size, the screen size and currentIndex are set, because both
        // adapters read them.
        loadImages();

        // Attaches a banner ad below the content only when ads are enabled in the app config.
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

    private void loadImages() {
        File[] listFiles = FileUtils.listPhotoFiles(new File(directory));

        // A null listing returns before any adapter is attached, leaving files null and the pager
        // empty.
        if (listFiles == null)
            return;

        files = new ArrayList<>();
        for (int i = 0; i < listFiles.length; i++) {
            files.add(listFiles[i]);
        }

        int itemCount = files != null ? files.size() : 0;

        viewPager = (ExtendedViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // The start page is applied only when there is at least one photo.
        if (itemCount > 0) {
            viewPager.setCurrentItem(currentIndex);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // The strip follows the pager only while the controls are fully shown;
                // toggleControls syncs it again when they open.
                if (controlsVisible) {
                    currentIndex = viewPager.getCurrentItem();
                    thumbList.setSelection(currentIndex);
                }
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        thumbAdapter = new ThumbnailStripAdapter();
        thumbList.setAdapter(thumbAdapter);
    }

    public void deletePhoto(View view) {

        new ConfirmDialog(this).show(null, ResourceStrings.getString(R.string.delete_photo), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The photo removed is the page showing when the user confirms.
                File selectedPhotoFile = files.get(viewPager.getCurrentItem());
                if (useUri) {
                    // The listed File supplies only the name, which is then looked up in the
                    // document tree.
                    DocumentFile selectedDocument = documentFile.findFile(selectedPhotoFile.getName());
                    if (selectedDocument.exists()) {
                        selectedDocument.delete();
                    }
                } else {
                    selectedPhotoFile.delete();
                }
                // Deleting the only photo closes the viewer instead of leaving an empty pager.
                if (files.size() == 1) {
                    ViewImagesActivity.this.finish();
                } else {
                    // The photo is removed by its pager index, and the view steps back one page.
                    // For example, deleting index 3 of 5 leaves 4 photos and shows index 2, while
                    // deleting index 0 stays on index 0.
                    files.remove(viewPager.getCurrentItem());
                    currentIndex = Math.max(viewPager.getCurrentItem() - 1, 0);
                    thumbAdapter.notifyDataSetChanged();
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page
                    // against the shortened list.
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentIndex);
                }

                try {
                    // Asks the media scanner to rescan the deleted path so media indexes see the
                    // change; any exception is swallowed.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{selectedPhotoFile.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String newFileName, Uri newFileUri) {
                                }

                            });
                } catch (Exception e) {
                }
            }
        });
    }

    public void share(View view) {
        // The cache is emptied first, so only the copy staged for this share is left there.
        File cacheDir = ViewImagesActivity.this.getCacheDir();
        File[] filesInCache = cacheDir.listFiles();
        for (int i = 0; i < filesInCache.length; i++) {
            filesInCache[i].delete();
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        File f = files.get(viewPager.getCurrentItem());
        try {
            if (useUri) {
                // A tree photo is copied into the cache under the same name, so the share has a
                // real file to point at.
                f = new File(cacheDir, f.getName());
                FileUtils.copyDocumentToFile(documentFile.findFile(f.getName()), f, getContentResolver());
            }

            // The FileProvider authority depends on AppConfig.isFullVersion(). A file outside the
            // provider's configured paths makes getUriForFile throw, which ends in the error
            // toast.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // a file uri cannot be shared on this version,
                // content uri must be used instead
                if (AppConfig.isFullVersion()) {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(ViewImagesActivity.this,
                                    "com.garretra.timestampcamera.fileprovider", f));
                } else {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(ViewImagesActivity.this,
                                    "com.garretra.timestampcamera.trial.fileprovider", f));
                }
            } else {
                // Below N, a plain file Uri of the listed photo is attached.
                Uri uri = Uri.fromFile(files.get(viewPager.getCurrentItem()));

                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            sharingIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(sharingIntent,
                    ResourceStrings.getString(R.string.share_photo)));
        } catch (Exception ex) {
            // Any failure in copying or building the Uri shows a long toast with the message, and
            // no chooser opens.
            Toast.makeText(ViewImagesActivity.this, ResourceStrings.getString(R.string.error) + ": " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same cache staging and Uri choice as share, but with a mail MIME type and empty
     * address, subject and body extras.
     */
    public void email(View view) {
        File cacheDir = ViewImagesActivity.this.getCacheDir();
        File[] filesInCache = cacheDir.listFiles();
        for (int i = 0; i < filesInCache.length; i++) {
            filesInCache[i].delete();
        }

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        File f = files.get(viewPager.getCurrentItem());

        sharingIntent.putExtra(Intent.EXTRA_EMAIL, "");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                "");
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                "");

        try {
            if (useUri) {
                f = new File(cacheDir, f.getName());
                FileUtils.copyDocumentToFile(documentFile.findFile(f.getName()), f, getContentResolver());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // a file uri cannot be shared on this version,
                // content uri must be used instead
                if (AppConfig.isFullVersion()) {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(ViewImagesActivity.this,
                                    "com.garretra.timestampcamera.fileprovider", f));
                } else {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(ViewImagesActivity.this,
                                    "com.garretra.timestampcamera.trial.fileprovider", f));
                }
            } else {
                Uri uri = Uri.fromFile(files.get(viewPager.getCurrentItem()));

                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // message/rfc822 narrows the chooser to apps that accept mail.
            sharingIntent.setType("message/rfc822");
        } catch (Exception ex) {
            // A staging or Uri error is reported here, and the chooser below still opens.
            Toast.makeText(ViewImagesActivity.this, ResourceStrings.getString(R.string.error) + ": " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        try {
            // If no app can take the intent, a short toast is shown instead.
            startActivity(Intent.createChooser(sharingIntent, ResourceStrings.getString(R.string.email) + "..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ViewImagesActivity.this,
                    ResourceStrings.getString(R.string.email_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Slides the task bar and thumbnail strip out or in together. controlsVisible changes only in
     * an animation-end callback, so a tap during a slide still reads the old state and starts the
     * same direction again.
     */
    private void toggleControls() {
        if (controlsVisible) {

            Animation hideTopPanel = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_out_top);
            hideTopPanel.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar stays laid out until its slide ends, then leaves the layout.
                    controlsVisible = false;
                    taskBar.setVisibility(View.GONE);
                }
            });
            taskBar.startAnimation(hideTopPanel);

            Animation hideBottomPanel = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_out_bottom);
            hideBottomPanel.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The strip leaves the layout once its own slide-out finishes.
                    thumbList.setVisibility(View.GONE);
                }
            });
            thumbList.startAnimation(hideBottomPanel);
        } else {
            // The strip is scrolled to the current page before it appears, because onPageSelected
            // skipped syncing while the controls were hidden.
            currentIndex = viewPager.getCurrentItem();
            thumbList.setSelection(currentIndex);

            // The views are made visible before their slide-in starts, so the animation has
            // something to draw.
            taskBar.setVisibility(View.VISIBLE);
            thumbList.setVisibility(View.VISIBLE);

            Animation showTopPanel = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_in_top);
            taskBar.startAnimation(showTopPanel);

            Animation showBottomAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_in_bottom);
            showBottomAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set only after the bottom slide ends; from then on, page changes keep the
                    // strip in step.
                    controlsVisible = true;
                }
            });
            thumbList.startAnimation(showBottomAnim);
        }
    }

    /**
     * Ties a page view to the index it was created for, for use by its background decode.
     */
    class PhotoHolder {
        TouchImageView photoView;
        int position;
    }

    /**
     * Row parts kept in the row's tag, plus the position the row currently shows, which the load
     * task checks to detect reuse.
     */
    class ThumbHolder {
        View itemView;
        ImageView thumbView;
        CheckBox checkBox;
        int position;
    }

    /**
     * Each page is a TouchImageView created on demand and filled by its own background decode.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public PhotoPagerAdapter() {
            inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPhotoView(container, position);
        }

        @Override
        public int getCount() {
            return files != null ? files.size() : 0;
        }

        public View createPhotoView(ViewGroup container, int position) {
            TouchImageView photoView = new TouchImageView(container.getContext());
            // The page is added to the container before it is returned, and that same view serves
            // as the page key.
            container.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            PhotoHolder holder = new PhotoHolder();
            holder.photoView = photoView;
            holder.position = position;

            // Decodes off the main thread within the screen bounds, then sets the bitmap and its
            // tap handler on the main thread.
            AsyncTask<PhotoHolder, Void, Bitmap> task = new AsyncTask<PhotoHolder, Void, Bitmap>() {
                private PhotoHolder holder;

                @Override
                protected Bitmap doInBackground(PhotoHolder... params) {
                    // Stored during the background step and read in onPostExecute, which AsyncTask
                    // always runs after doInBackground.
                    holder = params[0];

                    return loadPhoto(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    showPhoto(result);
                }

                protected Bitmap loadPhoto(PhotoHolder... params) {
                    return BitmapUtils.decodeSampledBitmap(files.get(holder.position).getAbsolutePath(), screenWidth, screenHeight);
                }

                protected void showPhoto(Bitmap result) {
                    super.onPostExecute(result);

                    // A null decode leaves the page blank and without the tap handler, so that
                    // page cannot toggle the controls.
                    if (result != null) {
                        holder.photoView.setImageBitmap(result);

                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleControls();
                            }
                        });
                    }
                }
            };
            // With plain execute, these tasks run one at a time on a shared background thread,
            // together with the thumbnail loads.
            task.execute(holder);

            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity with the view that instantiateItem returned.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
            // pages, which deletePhoto depends on after the list shrinks.
            return POSITION_NONE;
        }
    }

    /**
     * Fills the thumbnail strip, one row per photo, loading each thumbnail in the background from
     * the cache folder or from the photo.
     */
    public class ThumbnailStripAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ThumbnailStripAdapter() {
            inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return files != null ? files.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbHolder holder;
            View v = convertView;
            // A row is inflated only when none is offered for reuse, and its parts are kept in the
            // tag for later calls.
            if (convertView == null) {
                holder = new ThumbHolder();
                v = inflater.inflate(R.layout.gallery_item, null);
                holder.thumbView = (ImageView) v.findViewById(R.id.imageViewThumb);
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxSelect);
                v.setTag(holder);
            } else {
                holder = (ThumbHolder) convertView.getTag();
            }
            // The view ids carry the position, and the click handler reads it back from the id to
            // pick the page.
            holder.thumbView.setId(position);
            holder.checkBox.setId(position);
            holder.position = position;

            // The selection box is always hidden in this strip.
            holder.checkBox.setVisibility(View.GONE);

            holder.itemView = v;
            holder.itemView.setId(position);
            // Tapping a row jumps the pager to that row's photo.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentIndex = v.getId();
                    viewPager.setCurrentItem(currentIndex);
                }
            });

            // Each getView call starts its own load, including for recycled rows. The task loads
            // this call's position and shows it only while the row still holds that position.
            AsyncTask<ThumbHolder, Void, Bitmap> task = new AsyncTask<ThumbHolder, Void, Bitmap>() {
                private ThumbHolder holder;

                @Override
                protected Bitmap doInBackground(ThumbHolder... params) {
                    return loadThumbnail(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    showThumbnail(result);
                }

                protected Bitmap loadThumbnail(ThumbHolder... params) {
                    holder = params[0];

                    // The cache name is TAG plus the photo's file name, the same form that
                    // deleteStaleThumbnails keeps.
                    File thumbFile = new File(thumbDir, TAG + files.get(position).getName());

                    Bitmap bitmap = null;
                    // A cached thumbnail is loaded as is; otherwise the photo is decoded down to
                    // thumbSize and saved so later views skip the decode.
                    if (thumbFile.exists()) {
                        bitmap = FileUtils.loadBitmap(thumbFile.getAbsolutePath());
                    } else {
                        bitmap = BitmapUtils.decodeThumbnail(files.get(position).getAbsolutePath(), thumbSize);
                        FileUtils.saveBitmap(thumbFile.getAbsolutePath(), bitmap, 60);
                    }

                    return bitmap;
                }

                protected void showThumbnail(Bitmap result) {
                    super.onPostExecute(result);

                    // For example, a row bound to position 2 is reused for 9: the task for 2
                    // finishes, sees 9 in the holder, and drops its bitmap.
                    if (result != null && holder.position == position) {
                        holder.thumbView.setImageBitmap(result);
                    }
                }
            };
            task.execute(holder);

            return v;
        }
    }

    /**
     * Deletes cached thumbnails that no longer belong to a listed file
     */
    private void deleteStaleThumbnails() {
        // Builds names the same way the thumbnail load builds them, and deletes any file in the
        // folder that is not among them; with files null, every cached thumbnail is removed.
        HashSet<String> fileNames = new HashSet<>();
        for (int i = 0; files != null && i < files.size(); i++) {
            fileNames.add(TAG + files.get(i).getName());
        }

        File[] thumbs = thumbDir.listFiles();

        // A null listing, such as for a missing folder, skips pruning.
        for (int i = 0; thumbs != null && i < thumbs.length; i++) {
            if (!fileNames.contains(thumbs[i].getName())) {
                thumbs[i].delete();
                Logger.log(TAG, thumbs[i].getAbsolutePath() + " deleted.");
            }
        }
    }

    @Override
    public void finish() {
        // Pruning runs on every finish, including the one triggered by deleting the only photo.
        deleteStaleThumbnails();

        super.finish();
    }

}
