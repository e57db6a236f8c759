package com.garretra.timestampcamera;

import android.os.Bundle;

import com.garretra.camera.AAVerticalCameraActivity;
import com.garretra.camera.config.AppConfig;

/**
 * Differs from the trial activity only in the static flag value, which persists process-wide until
 * overwritten.
 */
public class TimestampCameraActivity extends AAVerticalCameraActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full version: the trial flag must be cleared before the camera screen is built
        AppConfig.isTrialVersion = false;
        super.onCreate(savedInstanceState);
    }

}
