/*
 * Opens the shared camera screen in trial mode by setting AppConfig's static trial flag before
 * running the base onCreate.
 */
package com.garretra.autographcamera;

import android.os.Bundle;

import com.garretra.camera.AACameraActivity;
import com.garretra.camera.config.AppConfig;

public class AutographCameraTrialActivity extends AACameraActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig.isTrialVersion=true;
        super.onCreate(savedInstanceState);
    }

}
