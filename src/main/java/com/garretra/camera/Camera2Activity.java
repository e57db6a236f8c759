/*
 * Hosts the camera screen: a full-screen, portrait-locked activity whose single CameraFragment
 * sits in the container view and owns the capture state. The activity routes hardware keys, back
 * presses, activity results and permission results to that fragment. It reads the fragment's
 * request codes and flags (saving, photoQueue, leavingForVideo, outputPath) to decide what to do.
 * System bars are hidden whenever the full-screen setting is on, and hidden again after a delay
 * when the user reveals them.
 */
package com.garretra.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.timestampcamera.trial.R;

import java.io.File;

public class Camera2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title removal and the fullscreen flag are set before setContentView, since
        // requestWindowFeature must come before content is created.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera2);

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start keeps a second CameraFragment out of the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, CameraFragment.newInstance()).commit();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().hide();

        // re-hide the system bars a moment after they become visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The fullscreen flag is cleared when the bars become visible, for example
                        // after a swipe in immersive mode.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Created on the UI thread, so the delayed call runs on the
                                    // main looper; 2500 ms leaves the bars visible for two and a
                                    // half seconds.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideSystemUi();
                                        }
                                    }, 2500);

                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bars are hidden again each time the activity comes to the foreground.
        hideSystemUi();
    }

    /**
     * The cast assumes the container holds a CameraFragment; each handler looks it up by container
     * id rather than keeping a reference, so a restored fragment is found after recreation.
     */
    private CameraFragment getCameraFragment() {
        return (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {

        CameraFragment fragment = getCameraFragment();
        // Back does nothing while the fragment is saving, and it shows a message instead of
        // leaving while photos wait in the processing queue.
        if (fragment.saving)
            return;

        if (!fragment.photoQueue.isEmpty()) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.show(null, ResourceStrings.getString(R.string.processing_queue_not_empty), ResourceStrings.getString(android.R.string.ok));
            return;
        }

        super.onBackPressed();
    }

    public void hideSystemUi() {
        // With the full-screen setting off, the bars are left as they are.
        if (!CameraSettings.isFullScreenMode()) {

            return;
        }

        // IMMERSIVE, not the sticky variant, lets a swipe clear these flags; that fires the
        // visibility listener set in onCreate, which schedules the re-hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        // Volume keys go to the fragment and are consumed only when one of the three volume-key
        // modes is on; otherwise the system handles them as volume changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ) {

            if (CameraSettings.isVolumeKeyAsShutter() || CameraSettings.isVolumeKeyAsExposure() ||
                    CameraSettings.isVolumeKeyAsZoom()) {
                fragment.handleKeyDown(keyCode, event);

                return true;
            } else
                return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter always goes to the fragment and is consumed.
            fragment.handleKeyDown(keyCode, event);

            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ) {
            // Only zoom mode forwards key-up events; shutter and exposure modes get key-down
            // alone. The return below still consumes the key-up in all three modes, so it does not
            // reach the default volume handling.
            if (CameraSettings.isVolumeKeyAsZoom()) {
                CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.container);

                fragment.handleKeyUp(keyCode, event);
            }

            if (CameraSettings.isVolumeKeyAsShutter() || CameraSettings.isVolumeKeyAsExposure() || CameraSettings.isVolumeKeyAsZoom() ) {
                return true;
            } else
                return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {

            // The Enter key-up is consumed without forwarding, matching the consumed key-down.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        CameraFragment fragment =  getCameraFragment();

        // Request codes come from the fragment; results with any other code are ignored.
        if (requestCode == fragment.requestSettings) {

            if (resultCode == RESULT_OK) {
                fragment.checkSettingsChanged();
            }

        } else if (requestCode == fragment.requestSavePhoto) {

            if (resultCode == RESULT_OK) {
                Intent i = new Intent();
                // Returns the saved photo to the caller as a file Uri built from the fragment's
                // output path, then closes the camera.
                i.setData(Uri.fromFile(new File(getCameraFragment().outputPath)));
                setResult(RESULT_OK, i);
                finish();
            } else {
                // Any result other than OK closes the activity with RESULT_CANCELED and an empty
                // intent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        CameraFragment fragment = getCameraFragment();
        if (requestCode == fragment.requestPermissions) {


            // The flag is cleared before checking, so a denied request does not leave it set. The
            // grant array is not read; all three permissions are checked directly, and video mode
            // starts only if every one is held.
            if (getCameraFragment().leavingForVideo) {
                getCameraFragment().leavingForVideo = false;

                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&

                        ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&

                        ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                    getCameraFragment().switchToVideoMode(null);
                }
            }
        }
    }
}
