/*
 * Opens the shared camera screen as the full version by clearing AppConfig's static trial flag
 * before running the base onCreate.
 */
package com.garretra.autographcamera;

import android.os.Bundle;

import com.garretra.camera.AACameraActivity;
import com.garretra.camera.config.AppConfig;

public class AutographCameraActivity extends AACameraActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig.isTrialVersion=false;
        super.onCreate(savedInstanceState);
    }

}
