/*
 * Plays one GIF full screen: the path comes from the GIF_PATH extra and is loaded into a GifView
 * that forms the whole content view.
 */
package com.garretra.camera;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.middletier.ui.GifView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GIFGalleryActivity extends AppCompatActivity {
    private GifView gifView;

    private String gifPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gifView = new GifView(this, null);
        setContentView(gifView);
        getSupportActionBar().hide();
        // Without extras the view stays empty; a missing file is only logged.
        if (getIntent().getExtras() != null) {
            gifPath = getIntent().getExtras().getString("GIF_PATH");
            Log.e("", "GIF path=" + gifPath);
            try {
                gifView.loadGif(gifPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The view is released before the back press finishes the activity; a release failure is
        // logged and does not block leaving.
        try {
            gifView.release();
        } catch (IOException e) {
            e.printStackTrace();

        }
        super.onBackPressed();
    }
}
