/*
 * Shows a dialog over a saved screenshot of the camera screen and picks which dialog from the TYPE
 * extra. The color-effect dialog lists the supported effect names passed in the intent and returns
 * the chosen one as a result. The edit-settings dialog edits the date format, the extra-text
 * switch and the extra text, and writes them straight to CameraSettings on OK. The screenshot is
 * read from the app's files directory and turned 90 degrees whenever the device is in portrait.
 * Each dialog button, item and cancel ends the activity.
 */
package com.garretra.camera;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.model.DateFormatEntry;
import com.garretra.camera.date.DateFormatLoader;
import com.garretra.camera.date.DateUtility;
import com.garretra.middletier.ui.OnOffSwitch;
import com.garretra.middletier.utility.AlertDialogs;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialogActivity extends AppCompatActivity {

    private Bitmap screenshot;

    /**
     * Key for the intent extra that chooses the dialog; its value must be TYPE_COLOR_EFFECT or
     * TYPE_EDIT_SETTINGS for a dialog to appear.
     */
    public static String EXTRA_TYPE = "TYPE";

    public static String EXTRA_SELECTED_COLOR_EFFECT = "SELECTED_COLOR_EFFECT";

    /**
     * Holds the same string as EXTRA_SELECTED_COLOR_EFFECT.
     */
    public static String TYPE_COLOR_EFFECT = "SELECTED_COLOR_EFFECT";

    public static String EXTRA_SUPPORTED_COLOR_EFFECTS = "SupportedColorEffects";

    public static String EXTRA_COLOR_EFFECT = "ColorEffect";

    public static String TYPE_EDIT_SETTINGS = "EDIT_SETTINGS";

    private ImageView screenshotView;

    /**
     * Set only by the color-effect dialog, so its item listener can dismiss it before finishing.
     */
    private androidx.appcompat.app.AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_dialog);

        getSupportActionBar().hide();

        // In portrait the loaded image is turned by 90 degrees before display; in landscape it is
        // shown as loaded.
        screenshot = loadScreenshot();

        Bitmap screenshotRotated = screenshot;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenshotRotated = BitmapUtils.rotateBitmap(screenshot, 90, false);
        }

        screenshotView = (ImageView) findViewById(R.id.imageViewScreen);
        screenshotView.setImageBitmap(screenshotRotated);

        // The extras bundle and its TYPE string must be present; any other value shows no dialog
        // and leaves the activity open.
        String type = getIntent().getExtras().getString(EXTRA_TYPE);

        if (type.equals(TYPE_COLOR_EFFECT)) {
            showColorEffectDialog();
        } else if (type.equals(TYPE_EDIT_SETTINGS)) {
            showEditSettingsDialog();
        }
    }

    private void showColorEffectDialog() {
        View menuView = View.inflate(DialogActivity.this, R.layout.menu_list, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        // Cancelling finishes without setResult, so the caller receives RESULT_CANCELED with no
        // data.
        builder.setCancelable(true);
        builder.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                finish();
            }

        });

        if(menuView != null){
            builder.setView(menuView);
            builder.setTitle(ResourceStrings.getString(R.string.color_effect));
        }
        dialog = builder.create();

        ListView listViewMenu = (ListView) menuView.findViewById(R.id.listViewMenu);

        // Both values come from the caller; list positions must match the adapter rows, since the
        // click handler returns effects.get(position).
        final List<String> effects = getIntent().getExtras().getStringArrayList(EXTRA_SUPPORTED_COLOR_EFFECTS);
        final String effect = getIntent().getExtras().getString(EXTRA_COLOR_EFFECT);

        MenuAdapter adapter = new MenuAdapter(this, effects, effect);

        listViewMenu.setAdapter(adapter);
        listViewMenu.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog is dismissed before the activity finishes, and the chosen effect name
                // is returned under EXTRA_SELECTED_COLOR_EFFECT with RESULT_OK.
                dialog.dismiss();

                Intent i = new Intent();
                i.putExtra(EXTRA_SELECTED_COLOR_EFFECT, effects.get(position));
                setResult(RESULT_OK, i);
                finish();
            }
        });

        dialog.show();

    }

    private void showEditSettingsDialog() {
        final View editSettingsView = View.inflate(DialogActivity.this, R.layout.edit_settings_dialog, null);

        final Spinner spinnerDateFormat = (Spinner) editSettingsView.findViewById(R.id.spinnerDateFormat);

        final EditText editTextExtraText = (EditText) editSettingsView.findViewById(R.id.editTextExtraText);
        editTextExtraText.setText(CameraSettings.getExtraText());

        final OnOffSwitch onOffSwitch = (OnOffSwitch) editSettingsView.findViewById(R.id.switchExtraText);
        onOffSwitch.setOn(CameraSettings.isExtraTextEnabled());

        // Loads the user's custom date formats; each entry has a pattern and an id.
        DateFormatLoader dateFormatLoader = new DateFormatLoader(this);

        final ArrayList<DateFormatEntry> dateFormats = dateFormatLoader.getAll();

        int countPredefined = SettingsActivity.DATE_FORMAT_PRESET_COUNT;

        // Each choice is previewed by formatting the stored camera time, so the spinner shows
        // sample dates rather than pattern strings.
        Date date = new Date(CameraSettings.getCameraTime());

        // Slots 0 to 14 are filled below: slot 0 is the localized none label and slots 1 to 14
        // hold predefined formats 0 to 13. Custom entries start at countPredefined, so this layout
        // assumes that constant is 15.
        String data[] = new String[dateFormats.size() + countPredefined];

        data[0] = ResourceStrings.getString(R.string.none);
        data[1] = DateUtility.formatDate(date, 0);
        data[2] = DateUtility.formatDate(date, 1);
        data[3] = DateUtility.formatDate(date, 2);
        data[4] = DateUtility.formatDate(date, 3);
        data[5] = DateUtility.formatDate(date, 4);
        data[6] = DateUtility.formatDate(date, 5);
        data[7] = DateUtility.formatDate(date, 6);
        data[8] = DateUtility.formatDate(date, 7);
        data[9] = DateUtility.formatDate(date, 8);
        data[10] = DateUtility.formatDate(date, 9);
        data[11] = DateUtility.formatDate(date, 10);
        data[12] = DateUtility.formatDate(date, 11);
        data[13] = DateUtility.formatDate(date, 12);
        data[14] = DateUtility.formatDate(date, 13);

        for (int i = 0; i < dateFormats.size(); i++) {
            // Each custom pattern is formatted in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormats.get(i).getPattern(), Locale.getDefault());

            data[i + countPredefined] = sdf.format(date);
        }

        // Both overrides only call the superclass.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDateFormat.setAdapter(adapter);

        int format = CameraSettings.getDateFormat();

        // custom formats are stored by their own id, predefined ones by index
        if (format >= DateFormatLoader.FIRST_ID) {
            // Finds the custom entry whose id equals the stored value; if none matches, no
            // selection is set and the spinner stays on its first row.
            for (int i = 0; i < dateFormats.size(); i++) {
                if (dateFormats.get(i).getId() == format) {
                    spinnerDateFormat.setSelection(i + countPredefined);
                    break;
                }
            }
        } else {
            // Predefined formats shift by one to make room for the none row: a stored 0 selects
            // row 1, and a stored 13 selects row 14.
            spinnerDateFormat.setSelection(format + 1);
        }

        // Every exit clears screenshot, which drops this activity's reference to the bitmap before
        // finishing.
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                screenshot = null;
                finish();
            }
        };
        // OK, Cancel and a back-press cancel all finish the activity without setResult, so the
        // caller sees RESULT_CANCELED and gets the changes only through CameraSettings.
        AlertDialogs.showDialog(this, null, null,
                ResourceStrings.getString(android.R.string.ok), ResourceStrings.getString(android.R.string.cancel),
                editSettingsView,
                Integer.MIN_VALUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int position = spinnerDateFormat.getSelectedItemPosition();

                        // Reverses the selection mapping: position 0 stores -1, and position 5
                        // stores 4. Positions from 15 store the custom entry's id.
                        if (position < countPredefined) {
                            CameraSettings.setDateFormat(position - 1);

                        } else {
                            // Maps a row at or past the predefined block back to a custom entry's
                            // id; row countPredefined + 2 gives the third custom format.
                            CameraSettings.setDateFormat(dateFormats.get(position - countPredefined).getId());
                        }

                        // The switch state and the text are saved separately, so the text is kept
                        // even when the switch is off.
                        CameraSettings.setExtraTextEnabled(onOffSwitch.isOn());
                        CameraSettings.setExtraText(editTextExtraText.getText().toString());

                        screenshot = null;
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        screenshot = null;
                        finish();
                    }
                },
                true).setOnCancelListener(cancelListener);

    }

    private Bitmap loadScreenshot() {
        // Reads screenshot.png from internal files storage; BitmapFactory returns null if the file
        // is missing or cannot be decoded.
        String file = getFilesDir() + "/screenshot.png";

        String screenshotPath = new File(file).getAbsolutePath();

        return BitmapFactory.decodeFile(screenshotPath);
    }

    /**
     * Runs only when the manifest lets this activity handle configuration changes itself. It
     * rotates again from the unrotated screenshot, so repeated turns do not add up.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Bitmap screenshotRotated = screenshot;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenshotRotated = BitmapUtils.rotateBitmap(screenshot, 90, false);
        }

        screenshotView.setImageBitmap(screenshotRotated);
    }
}
