/*
 * Runs the landscape photo camera upright by requesting portrait after the parent's onCreate has
 * requested landscape.
 */
package com.garretra.camera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The photo camera held upright: AACameraActivity locked to portrait.
 */
public class AAVerticalCameraActivity extends AACameraActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
