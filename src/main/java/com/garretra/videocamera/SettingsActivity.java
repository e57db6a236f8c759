/*
 * Runs a full-screen, portrait settings screen for the video text stamp. onCreate loads each
 * stored value from VideoPreferences into its widget and attaches a listener that writes every
 * change straight back through a VideoPreferences setter. The text color is picked in a
 * ColorPickerDialog whose callback updates both the preview dot and the stored color. onPause
 * saves the extra text again, onBackPressed returns RESULT_OK to the caller, and upgrade opens the
 * store listing. VideoPreferences must already hold a context, because its setters need one to
 * reach SharedPreferences.
 */
package com.garretra.videocamera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garretra.camera.config.AppConfig;
import com.garretra.middletier.ui.DotView;
import com.garretra.middletier.ui.OnOffSwitch;
import com.garretra.middletier.ui.SwitchListener;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.prefs.VideoPreferences;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Implements the color picker's listener so the dialog can report the chosen color straight to
 * this activity through onColorChanged.
 */
public class SettingsActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {
    private DotView textColorView;
    private OnOffSwitch extraTextSwitch;
    private EditText extraTextField;
    private OnOffSwitch locationSwitch;

    private RadioGroup textSizeGroup;
    private RadioGroup gpsGroup;
    private RadioButton lowerLeftButton;
    private RadioButton lowerRightButton;
    private RadioButton upperLeftButton;
    private RadioButton upperRightButton;


    private com.google.android.gms.ads.AdView adView;
    private CheckBox displayTextBox;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; calling it after the content is
        // set makes Android throw an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The dot is looked up here but only gets its color near the end of onCreate, from the
        // stored text color.
        textColorView = (DotView) findViewById(R.id.dotViewTextColor);
        

        extraTextField = (EditText) findViewById(R.id.editTextExtraText);
        // The saved text is loaded before the watcher is attached, so filling the field does not
        // immediately write the same text back.
        extraTextField.setText(VideoPreferences.getExtraText());
        extraTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every edit, so each keystroke causes a synchronous commit of the whole
                // preference file.
                VideoPreferences.setExtraText(s.toString());
            }
        });


        RelativeLayout textColorRL=(RelativeLayout)findViewById(R.id.relativeLayoutTextColor);
        extraTextSwitch = (OnOffSwitch) findViewById(R.id.switchExtraText);
        // The switch only flips the include-extra-text flag; the text itself is stored separately
        // from the field.
        extraTextSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean switchOn) {
                VideoPreferences.setIncludeExtraText(switchOn);
            }

        });
        extraTextSwitch.setOn(VideoPreferences.isIncludeExtraText());

        displayTextBox = (CheckBox)findViewById(R.id.checkboxDisplayText);
        displayTextBox.setChecked(VideoPreferences.isDisplayText());
        // Attached after setChecked, so loading the saved state does not trigger a write.
        displayTextBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                VideoPreferences.setDisplayText(isChecked);
            }
        });

        locationSwitch = (OnOffSwitch) findViewById(R.id.switchIncludeLocation);
        locationSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean switchOn) {
                VideoPreferences.setIncludeLocation(switchOn);
            }

        });
        locationSwitch.setOn(VideoPreferences.isIncludeLocation());


        textSizeGroup = (RadioGroup) findViewById(R.id.radioGroupTextSize);

        gpsGroup = (RadioGroup) findViewById(R.id.radioGroupGPS);

        lowerLeftButton = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerLeft);
        lowerRightButton = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerRight);
        upperLeftButton = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperLeft);
        upperRightButton = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperRight);


        textColorRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });
        // check relevant items
        if (VideoPreferences.getTextSize() == 0) {
            // Stored sizes map 0 to large, 1 to medium and 2 to small; any other value matches no
            // branch and leaves the group with nothing checked.
            textSizeGroup.check(R.id.radioButtonLargeSize);
        } else if (VideoPreferences.getTextSize() == 1) {
            textSizeGroup.check(R.id.radioButtonMediumSize);
        } else if (VideoPreferences.getTextSize() == 2) {
            textSizeGroup.check(R.id.radioButtonSmallSize);
        }


        // Decimal is shown whenever option 0 is in the stored list, even if 3 is there too; a list
        // without 0, including an empty one, shows the DMS button.
        if (VideoPreferences.isLocationOptionSet(0)) {
            gpsGroup.check(R.id.radioButtonLocationDecimal);
        } else {
            gpsGroup.check(R.id.radioButtonLocationDMS);
        }

        // Attached only after the check() calls above, so restoring the saved size does not write
        // it back to preferences.
        textSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonLargeSize) {
                    VideoPreferences.setTextSize(0);
                } else if (checkedId == R.id.radioButtonMediumSize) {
                    VideoPreferences.setTextSize(1);
                } else if (checkedId == R.id.radioButtonSmallSize) {
                    VideoPreferences.setTextSize(2);

                }

            }
        });

        gpsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // option 0 is the decimal format, option 3 the degrees/minutes/seconds format
                if (checkedId == R.id.radioButtonLocationDecimal) {
                    // Clearing 3 before setting 0 turns a stored "3" into "" and then "0", so the
                    // list ends up holding only the chosen format.
                    VideoPreferences.setLocationOption(3, false);
                    VideoPreferences.setLocationOption(0, true);
                } else {
                    VideoPreferences.setLocationOption(3, true);
                    VideoPreferences.setLocationOption(0, false);
                }
            }
        });

        // Position codes are 0 lower left, 1 lower right, 2 upper left and 3 upper right. Each
        // listener writes only when its button becomes checked, so the callback of the button
        // being unchecked (isChecked false) cannot overwrite the new choice.
        lowerLeftButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    VideoPreferences.setStampPosition(0);
            }
        });

        lowerRightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    VideoPreferences.setStampPosition(1);
            }
        });

        // setOnCheckedChangeListener keeps a single listener per button, so this one replaces the
        // listener set just above; both store position 1.
        lowerRightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    VideoPreferences.setStampPosition(1);
                }

            }
        });

        upperRightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    VideoPreferences.setStampPosition(3);
                }

            }
        });

        upperLeftButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    VideoPreferences.setStampPosition(2);
                }

            }
        });

        // The listeners are already attached, so checking the saved button fires its callback and
        // commits the same position again. A stored value outside 0 to 3 leaves all four buttons
        // unchecked.
        lowerLeftButton.setChecked(VideoPreferences.getStampPosition() == 0);
        lowerRightButton.setChecked(VideoPreferences.getStampPosition() == 1);
        upperLeftButton.setChecked(VideoPreferences.getStampPosition() == 2);
        upperRightButton.setChecked(VideoPreferences.getStampPosition() == 3);





        int textColor = VideoPreferences.getTextColor();
        textColorView.setColor(textColor);

        // The upgrade button is removed from the layout only in the full version; otherwise it
        // stays visible and is handled by upgrade.
        if(AppConfig.isFullVersion()){
            TextView buttonUpgrade=(TextView)findViewById(R.id.buttonUpgrade);
            buttonUpgrade.setVisibility(View.GONE);
        }

    }

    /**
     * The dialog starts from the stored color rather than from the dot, and the alpha slider is
     * hidden. Picks come back through onColorChanged because this activity registers itself as the
     * listener.
     */
    protected void showColorPicker() {
        ColorPickerDialog cp = new ColorPickerDialog(this, VideoPreferences.getTextColor());
        cp.setOnColorChangedListener(this);
        cp.setAlphaSliderVisible(false);
        cp.show();
    }

    /**
     * Updates the preview dot and persists the color together, so the screen and the stored value
     * stay in step.
     */
    @Override
    public void onColorChanged(int color) {
        textColorView.setColor(color);
        VideoPreferences.setTextColor(color);
    }








    /**
     * The empty intent is set as the result before super finishes the activity; without it the
     * caller would receive the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }



    /**
     * Takes a View parameter, the signature Android needs for a click handler bound to this method
     * by name.
     */
    public void upgrade(View view) {
        String packageName = AppConfig.getStorePackageName(false);// get upgrade package name
        // The store app's market URI is tried first; if no installed activity can handle it,
        // startActivity throws ActivityNotFoundException and the same listing is opened as a web
        // page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Each ad lifecycle call is guarded because adView may be null.
        if (adView != null)
            adView.pause();
        // The text is also saved on every edit; comparing it with the cached value skips the
        // commit when nothing has changed since then.
        if(extraTextField.getText()!=null){
            String currentText=extraTextField.getText().toString();
            if(currentText!=null&&!currentText.equals(VideoPreferences.getExtraText()))
                VideoPreferences.setExtraText(currentText);
        }
        super.onPause();

    }


    @Override
    public void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

}
