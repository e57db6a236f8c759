/*
 * Gates every launch of the camera: it checks the app's edition and integrity, collects
 * permissions, fixes a save folder, and for the base edition verifies a license before starting
 * the camera screen. onCreate decides the edition by comparing an app string with two decoded
 * values. Any failed check stops at a dialog whose button finishes the activity. Permissions are
 * requested one at a time, and onRequestPermissionsResult re-enters the same checks until all are
 * held, after which selectSaveFolder either continues or opens a folder picker whose result
 * onActivityResult turns into a filesystem path stored in CameraSettings. launchCameraOrSetup then
 * starts the camera, first checking the cached license pair or running a license check whose
 * LicenseCallback launches the camera or shows the failure dialog. Image-capture requests from
 * other apps start the camera for result 1856, and that result is passed back to the caller.
 */
package com.garretra.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.security.AppSecurity;
import com.garretra.middletier.security.StringDecoder;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.middletier.utility.AlertDialogs;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.Logger;
import com.garretra.middletier.utility.PrefsStore;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.prefs.VideoPreferences;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ValidationException;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.OutputStream;
import java.util.UUID;

public class EULAActivity extends AppCompatActivity {
    /**
     * Static, created with the no-argument constructor, so it is bound to the Looper of the thread
     * that initializes the class. The license callbacks may run off the main thread, so they post
     * spinner and dialog work through it.
     */
    static Handler handler = new Handler();
    private static String TAG = "EULAActivity";
    // Placeholder salt; set the app's own 20 random bytes here.
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static String obfuscationKey = "/OrGa96hllxvnMiLcL5D//MhOyk=";
    /**
     * Static, and created only on the uncached base-edition path of launchCameraOrSetup.
     * runLicenseCheck shows it and each callback dismisses it inside a try, so code that uses it
     * must run after that path has created it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set on the license worker thread in launchCameraOrSetup and reused by runLicenseCheck for
     * every recheck.
     */
    private LicenseCheckerCallback callback;
    /**
     * Built in launchCameraOrSetup before the cache check. isLicenseValid, LicenseCallback.allow
     * and the ServerManagedPolicy all depend on it being set first.
     */
    private com.google.android.vending.licensing.AESObfuscator obfuscator;
    /**
     * Created on the worker thread together with callback. onPause releases it only when the
     * activity is finishing.
     */
    private com.google.android.vending.licensing.LicenseChecker licenseChecker;

    /**
     * Reruns the license check from the failure dialog's Recheck button. It relies on
     * licenseChecker, callback and progressDialog that launchCameraOrSetup created during the
     * first check, which is the only path that leads to the failure dialog. The spinner is shown
     * through handler so the call works from any thread.
     */
    private void runLicenseCheck() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        licenseChecker.checkAccess(callback);
    }

    private boolean isLicenseValid() {
        String licensedKey = PrefsStore.getString(this, "EFgtH&ujm", "");
        String obfuscatedKey = PrefsStore.getString(this, "BT%f#$DFojM", "");
        if (StringUtils.isNullOrEmpty(licensedKey) || StringUtils.isNullOrEmpty(obfuscatedKey)) {
            return false;
        } else {
            boolean isLicensed;
            try {
                isLicensed = (licensedKey.equals(this.obfuscator.unobfuscate(obfuscatedKey, obfuscationKey)));
            } catch (ValidationException e1) {
                e1.printStackTrace();
                return false;
            }
            if (isLicensed) {

                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        return new AlertDialog.Builder(this)
                .setTitle(ResourceStrings.getString(R.string.license_check_failed))
                .setMessage(ResourceStrings.getString(R.string.license_check_failed_instruction))
                .setPositiveButton(ResourceStrings.getString(R.string.buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing for this package. The activity then finishes, so
                        // returning to the app starts the whole gate again.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton(ResourceStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the gate, and the camera is not started.
                        finish();
                    }
                })
                .setNeutralButton(ResourceStrings.getString(R.string.recheck), new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int i) {
                                          // Recheck leaves the activity open and starts a new
                                          // license check, which shows the spinner again.
                                          runLicenseCheck();
                                      }
                                  }
                )
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        finish();
                        return true;
                    }
                })
                .create();
    }

    /**
     * Holds the last failure dialog so that a repeated failure dismisses the earlier one before
     * showing a new one, instead of stacking them.
     */
    private Dialog failureDialog = null;

    /**
     * Builds and shows a new failure dialog each time it is called. It touches views, so the
     * callbacks only ever call it through handler.post.
     */
    protected void showLicenseFailedDialog() {
        if (failureDialog != null && failureDialog.isShowing()) failureDialog.dismiss();

        failureDialog = new AlertDialog.Builder(this)
                .setTitle(ResourceStrings.getString(R.string.license_check_failed))
                .setMessage(ResourceStrings.getString(R.string.license_check_failed_instruction))
                .setPositiveButton(ResourceStrings.getString(R.string.buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton(ResourceStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton(ResourceStrings.getString(R.string.recheck), new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int i) {
                                          runLicenseCheck();
                                      }
                                  }
                )
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        finish();
                        return true;
                    }
                })
                .create();

        failureDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are static and are read later by launchCameraOrSetup and
        // AppConfig.getAppName. The two encoded values differ only in their suffix, so at most one
        // flag can be true.
        AppConfig.isProVersion = AppSecurity.readAppString(this).equals(StringDecoder.decode("myw.kcmoxnkzzc.dswocdkwzmkwobk.dbskv", 10));
        AppConfig.isBaseVersion = AppSecurity.readAppString(this).equals(StringDecoder.decode("myw.kcmoxnkzzc.dswocdkwzmkwobk", 10));
        if (AppConfig.isProVersion) {
            // In the pro edition, when the other package is installed, control passes to that
            // package and this activity ends before any view is set.
            if (FileUtils.isPackageInstalled("com.garretra.timestampcamera", getPackageManager())) {
                startActivity(getPackageManager().getLaunchIntentForPackage("com.garretra.timestampcamera"));
                finish();
                return;
            }

        }

        // Must be called before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_eula_no_gps);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();

        // An app string that matches neither edition stops here. The dialog's OK button finishes
        // the activity.
        if (!AppConfig.isProVersion && !AppConfig.isBaseVersion) {
            new MessageDialog(this).show(new String(Base64.decode("U2VjdXJpdHkgQWxlcnQ=", 0)), new String(Base64.decode("VGhpcyBhcHAgaGFzIGJlZW4gbW9kaWZpZWQh", 0)), ResourceStrings.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            return;
        }

        // The signing certificate must match the expected digest. Otherwise the same alert is
        // shown and setup stops.
        if (!AppSecurity.checkSignature(this, "/owMkyt+N6WKrznFwajS9vPdKsY=")) {
            new MessageDialog(this).show(new String(Base64.decode("U2VjdXJpdHkgQWxlcnQ=", 0)), new String(Base64.decode("VGhpcyBhcHAgaGFzIGJlZW4gbW9kaWZpZWQh", 0)), ResourceStrings.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            return;
        }

        // Debuggable builds are refused with their own message.
        if (AppSecurity.isDebuggable(this)) {
            new MessageDialog(this).show(new String(Base64.decode("U2VjdXJpdHkgQWxlcnQ=", 0)), new String(Base64.decode("VGhpcyBhcHAgY2Fubm90IGJlIGRlYnVnZ2FibGUh", 0)), ResourceStrings.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            return;
        }

        // Starts the permission chain. Each has* method requests the first missing permission and
        // returns false, and onRequestPermissionsResult carries the chain on. Location is only
        // required when photo or video location tagging is enabled.
        if (hasStoragePermissions()) {
            if (CameraSettings.isIncludeLocation() || VideoPreferences.isIncludeLocation()) {
                if (hasLocationPermissions()) {
                    selectSaveFolder();
                }
            } else {
                selectSaveFolder();
            }
        }
    }

    /**
     * Last step of setup, reached only after permissions are held and a folder is chosen. Non-base
     * editions go straight to the camera. The base edition first tries the cached license pair
     * and, on a miss, runs a license check with a spinner.
     */
    private void launchCameraOrSetup() {
        // Set before any camera activity starts, on every path through this method.
        AppConfig.dataDirectory = new File(this.getFilesDir(), "data").getAbsolutePath();
        if (AppConfig.isBaseVersion) {
            String androidId = AppSecurity.readAppString(this);
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            obfuscator = new com.google.android.vending.licensing.AESObfuscator(salt, androidId, deviceId);
            if (isLicenseValid()) {  //check cache first

                // The camera implementation is chosen by the useCamera2 setting. The same intent
                // logic is repeated in each launch path below.
                Intent i = new Intent(getBaseContext(), CameraSettings.useCamera2() ? Camera2Activity.class : AACameraActivity.class);
                if (this.getIntent() != null && this.getIntent().getAction() != null) {
                    // For an image-capture request from another app, the action and extras are
                    // forwarded and this activity stays alive, using request code 1856, so
                    // onActivityResult can pass the result back. Any other launch simply hands
                    // over and finishes.
                    if (this.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (this.getIntent().getExtras() != null) {
                            i.putExtras(this.getIntent().getExtras());
                        }
                        this.startActivityForResult(i, 1856);
                    } else {
                        startActivity(i);
                        finish();
                    }
                } else {
                    startActivity(i);
                    finish();
                }
            } else {
                // Package info is only used for the version name in the spinner message. If the
                // lookup fails, pi stays null and the message shows the app name alone.
                PackageInfo pi = null;
                try {
                    pi = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(AppConfig.getAppName(AppConfig.isProVersion) + " " + (pi != null ? pi.versionName : ""));
                progressDialog.setTitle(getString(R.string.loading));
                progressDialog.show();
                // The checker and callback are built on a worker thread whose Looper is prepared
                // first. The spinner shown above stays up until a LicenseCallback method dismisses
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        callback = new LicenseCallback();
                        licenseChecker = new com.google.android.vending.licensing.LicenseChecker(EULAActivity.this,
                                new ServerManagedPolicy(EULAActivity.this,
                                        obfuscator),
                                "YOUR_BASE64_PUBLIC_KEY");  // Your public licensing key.
                        licenseChecker.checkAccess(callback);
                    }
                }).start();
            }
        } else {
            // Editions other than the base edition skip licensing entirely.
            Intent i = new Intent(getBaseContext(), CameraSettings.useCamera2() ? Camera2Activity.class : AACameraActivity.class);
            if (this.getIntent() != null && this.getIntent().getAction() != null) {
                if (this.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (this.getIntent().getExtras() != null) {
                        i.putExtras(this.getIntent().getExtras());
                    }
                    this.startActivityForResult(i, 1856);
                } else {
                    startActivity(i);
                    finish();
                }
            } else {
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Effectively final, so the folder-resolving worker thread below can capture it.
        int maxRetry = 5;
        // Passes the camera's result back to the app that sent the capture request. On OK the data
        // URI is copied; otherwise RESULT_CANCELED is returned with an empty intent. The gate
        // finishes in both cases.
        if (requestCode == 1856) { //request by another app
            if (resultCode == RESULT_OK) {
                Intent returnIntent = new Intent();
                returnIntent.setData(data.getData());
                this.setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                Intent returnIntent = new Intent();
                this.setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        } else if (requestCode == 800) { //SAF
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    int takeFlags = data.getFlags();
                    // Keeps only the read and write grant bits from the returned flags and makes
                    // them persistable, so the tree stays writable after a restart.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    ContentResolver resolver = this.getContentResolver();
                    resolver.takePersistableUriPermission(uri, takeFlags);
                    // Shared by the synchronous failure path, which runs it directly, and the
                    // worker thread, which posts it with runOnUiThread.
                    final Runnable showFolderError = new Runnable() {
                        @Override
                        public void run() {
                            new MessageDialog(EULAActivity.this).show(ResourceStrings.getString(R.string.error), ResourceStrings.getString(R.string.select_directory_error), ResourceStrings.getString(android.R.string.ok));
                        }
                    };
                    try {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
                        // A missing or inaccessible folder only shows a toast and returns. No
                        // folder is saved, so isFolderSelected stays false.
                        if (!pickedDir.exists()) {
                            Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!pickedDir.canRead() || !pickedDir.canWrite()) {
                            Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Maps the picked tree to a filesystem path through the first existing
                        // file whose name FileUtils can resolve; that file's parent becomes the
                        // photo directory. A path that can't be resolved throws, for example when
                        // new File("").getParentFile() is null, and the loop moves on to the next
                        // file. Example: a.jpg resolving to /storage/emulated/0/DCIM/Foo/a.jpg
                        // gives /storage/emulated/0/DCIM/Foo.
                        final DocumentFile dir = DocumentFile.fromTreeUri(this, uri);
                        DocumentFile[] files = dir.listFiles();
                        // An empty folder skips the loop and falls through to the temporary-file
                        // path.
                        for (DocumentFile file : files) {
                            try {
                                String filePath = FileUtils.getFilePath(file.getName(), this);
                                File resolvedFile = new File(filePath);
                                File photoFolder = resolvedFile.getParentFile();
                                CameraSettings.setPhotoDirectory(photoFolder.getAbsolutePath());
                                CameraSettings.setDocumentTreeUri(uri.toString());
                                CameraSettings.setUsingDocumentTree(true);
                                CameraSettings.setFolderSelected(true);
                                // The return prevents the temporary file below from being created
                                // once a path has been found.
                                launchCameraOrSetup();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // No usable existing file: create a temporary image to resolve the folder path
                        DocumentFile file = dir.createFile("image/jpg", UUID.randomUUID().toString() + ".jpg");
                        // The temporary file gets real JPEG content, the gallery icon at quality
                        // 90. The stream is closed before the worker thread looks up the file's
                        // path.
                        OutputStream stream = getContentResolver().openOutputStream(file.getUri());
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gallery);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        stream.close();
                        // An empty path is retried up to maxRetry times, one second apart, on a
                        // worker thread so the screen stays responsive. With 5 retries that is
                        // about 5 s, then the temporary file is deleted, an error dialog is shown
                        // and no folder is saved.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts retries. With maxRetry 5 there are six lookups at most:
                                // one immediately, then five more after one-second sleeps.
                                int currentCount = 0;
                                try {
                                    String filePath = FileUtils.getFilePath(file.getName(), EULAActivity.this);
                                    // An empty string means the name has not resolved yet. Any
                                    // other value, even a wrong one, ends the loop.
                                    while (filePath.equals("")) {
                                        if (currentCount < maxRetry) {
                                            Thread.sleep(1000);
                                            filePath = FileUtils.getFilePath(file.getName(), EULAActivity.this);
                                            ++currentCount;
                                        } else {
                                            file.delete();
                                            runOnUiThread(showFolderError);
                                            return;
                                        }
                                    }
                                    // Saves the same four settings as the existing-file path, so
                                    // the rest of the app sees the same state whichever path found
                                    // the folder.
                                    File resolvedFile = new File(filePath);
                                    File photoFolder = resolvedFile.getParentFile();
                                    CameraSettings.setPhotoDirectory(photoFolder.getAbsolutePath());
                                    CameraSettings.setDocumentTreeUri(uri.toString());
                                    CameraSettings.setUsingDocumentTree(true);
                                    CameraSettings.setFolderSelected(true);
                                    // The folder is recorded before the temporary file is deleted.
                                    // The MediaStore row with the same file name is also deleted
                                    // when one is found. A non-numeric id throws and lands in the
                                    // catch below.
                                    file.delete();
                                    String fileId = FileUtils.getMediaIdByName(resolvedFile.getName(), EULAActivity.this);
                                    if (fileId != null) {
                                        Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(fileId));
                                        getContentResolver().delete(imageUri, null, null);
                                    }
                                    // Logs the path that was resolved, after the cleanup above.
                                    Logger.log("path", filePath);
                                    // launchCameraOrSetup starts activities and may show a
                                    // spinner, so it runs on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            launchCameraOrSetup();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(showFolderError);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        // Failures before the worker thread starts, such as creating or writing
                        // the temporary file, are already on the UI thread, so the error runs
                        // directly.
                        e.printStackTrace();
                        showFolderError.run();
                    }
                }
            } else {
                // Cancelling the picker finishes the gate without saving a folder, so the next
                // launch asks for one again.
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        // The checker is destroyed with licenseChecker.onDestroy only when the activity is really finishing,
        // not on an ordinary pause.
        if (isFinishing() && licenseChecker != null) {
            // Unbinds the checker from the licensing service and releases its resources.
            licenseChecker.onDestroy();
        }
        super.onPause();
    }

    /**
     * Checks in a fixed order: write storage (500), read storage (600), then camera (700). Only
     * the first missing permission is requested, so at most one request is pending at a time.
     * Returns true only when all three are held.
     */
    private boolean hasStoragePermissions() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 500);
            return false;
        }
        // READ_EXTERNAL_STORAGE exists from API 16, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 600);
            return false;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(android.Manifest.permission.CAMERA, 700);
            return false;
        }
        return true;
    }

    /**
     * Same pattern for location: fine (300), then coarse (400). True only when both are held.
     */
    private boolean hasLocationPermissions() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, 300);
            return false;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, 400);
            return false;
        }
        return true;
    }

    /**
     * Checks the permission again before asking, so a permission that is already held triggers no
     * dialog.
     */
    private void requestPermission(String permission, int requestId) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);
        }
    }

    /**
     * Once a folder has been saved, setup goes straight on. Otherwise an explanation dialog leads
     * to the tree picker with request code 800, limited to local storage and starting at the last
     * saved photo directory.
     */
    private void selectSaveFolder() {
        if (!CameraSettings.isFolderSelected()) {
            AlertDialogs.showDialog(this, ResourceStrings.getString(R.string.select_folder_title),
                    ResourceStrings.getString(R.string.select_folder_message), null, ResourceStrings.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(CameraSettings.getPhotoDirectory())));
                            EULAActivity.this.startActivityForResult(intent, 800);
                        }
                    });
        } else {
            launchCameraOrSetup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 300: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasLocationPermissions()) {
                        selectSaveFolder();
                    }
                } else {
                    finish();
                }
                break;
            }
            case 400: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasLocationPermissions()) {
                        selectSaveFolder();
                    }
                } else {
                    finish();
                }
                break;
            }
            case 500:
            case 600:
            case 700: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasStoragePermissions()) {
                        if (CameraSettings.isIncludeLocation() || VideoPreferences.isIncludeLocation()) {
                            if (hasLocationPermissions()) {
                                selectSaveFolder();
                            }
                        } else {
                            selectSaveFolder();
                        }
                    }
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * The license callbacks work as follows. allow stores a new cache pair and launches the camera.
     * dontAllow and applicationError fall back to the cached result as shown. Each first posts a dismissal of the spinner.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // A new random token on each allow replaces the previous pair, so isLicenseValid
            // succeeds on later launches without a new check.
            String ss = UUID.randomUUID().toString();
            PrefsStore.putString(EULAActivity.this, "EFgtH&ujm", ss);
            PrefsStore.putString(EULAActivity.this, "BT%f#$DFojM", obfuscator.obfuscate(ss, obfuscationKey));  //save result to cache
            Intent i = new Intent(getBaseContext(), CameraSettings.useCamera2() ? Camera2Activity.class : AACameraActivity.class);
            if (EULAActivity.this.getIntent() != null && EULAActivity.this.getIntent().getAction() != null) {
                if (EULAActivity.this.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (EULAActivity.this.getIntent().getExtras() != null) {
                        i.putExtras(EULAActivity.this.getIntent().getExtras());
                    }
                    startActivityForResult(i, 1856);
                } else {
                    startActivity(i);
                    finish();
                }
            } else {
                startActivity(i);
                finish();
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Only reason 291 falls back to the cached pair, launching the camera when it is
            // valid. Every other reason goes straight to the failure dialog.
            if (policyReason == 291) {
                if (isLicenseValid()) {  //first check cache

                    Intent i = new Intent(getBaseContext(), CameraSettings.useCamera2() ? Camera2Activity.class : AACameraActivity.class);
                    if (EULAActivity.this.getIntent() != null && EULAActivity.this.getIntent().getAction() != null) {
                        if (EULAActivity.this.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                            i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (EULAActivity.this.getIntent().getExtras() != null) {
                                i.putExtras(EULAActivity.this.getIntent().getExtras());
                            }
                            startActivityForResult(i, 1856);
                        } else {
                            startActivity(i);
                            finish();
                        }
                    } else {
                        startActivity(i);
                        finish();
                    }
                } else {
                    // The dialog is built through handler because this callback may not be on the
                    // main thread. Exceptions while showing it are swallowed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showLicenseFailedDialog();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

            } else {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showLicenseFailedDialog();
                        } catch (Exception e) {
                        }
                    }
                });
            }

        }

        @Override
        public void applicationError(int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });
            //check cache first
            if (isLicenseValid()) {
                Intent i = new Intent(getBaseContext(), CameraSettings.useCamera2() ? Camera2Activity.class : AACameraActivity.class);
                if (EULAActivity.this.getIntent() != null && EULAActivity.this.getIntent().getAction() != null) {
                    if (EULAActivity.this.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (EULAActivity.this.getIntent().getExtras() != null) {
                            i.putExtras(EULAActivity.this.getIntent().getExtras());
                        }
                        startActivityForResult(i, 1856);
                    } else {
                        startActivity(i);
                        finish();
                    }
                } else {
                    startActivity(i);
                    finish();
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showLicenseFailedDialog();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }
}
