/*
 * Callback that receives the mode a CameraSwitch reports after its slide animation ends.
 */
package com.garretra.camera.ui;

public interface CameraSwitchListener {
    void onModeSelected(int mode);
}
