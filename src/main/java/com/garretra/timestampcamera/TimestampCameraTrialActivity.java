package com.garretra.timestampcamera;

import android.os.Bundle;

import com.garretra.camera.AAVerticalCameraActivity;
import com.garretra.camera.config.AppConfig;

/**
 * Shares one static flag with the full activity, so whichever was created last decides its value.
 */
public class TimestampCameraTrialActivity extends AAVerticalCameraActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Trial version: the trial flag must be set before the camera screen is built
        AppConfig.isTrialVersion = true;
        super.onCreate(savedInstanceState);
    }

}
