/*
 * Shows its layout and at once launches the standard image-capture intent with request code 100;
 * this class does not read the result.
 */
package com.garretra.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garretra.timestampcamera.trial.R;

public class CameraIntentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_intent);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(intent,100);
    }
}
