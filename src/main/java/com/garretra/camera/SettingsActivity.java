package com.garretra.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.model.DateFormatEntry;
import com.garretra.camera.model.TimeFormatItem;
import com.garretra.camera.date.DateFormatLoader;
import com.garretra.camera.date.DateUtility;
import com.garretra.camera.ui.DatePickerFragment;
import com.garretra.camera.ui.DateSetListener;
import com.garretra.camera.ui.TimePickerFragment;
import com.garretra.camera.ui.TimeSetListener;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.AdvancedSeekBar;
import com.garretra.middletier.ui.ConfirmDialog;
import com.garretra.middletier.ui.DotView;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.middletier.ui.OnOffSwitch;
import com.garretra.middletier.ui.SeekBarButtonListener;
import com.garretra.middletier.ui.SwitchListener;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.FontUtils;
import com.garretra.middletier.utility.GeocoderHelper;
import com.garretra.middletier.utility.Logger;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.timestampcamera.trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity is itself the listener for the text size and margin seek bars, their step buttons,
 * the date and time picker fragments and the colour picker. Those callbacks all arrive as methods
 * of this class, which tell the two bars apart by comparing the SeekBar they receive.
 */
public class SettingsActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, DateSetListener, TimeSetListener, SeekBarButtonListener, net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener {

    private TextView photoDirectoryView;
    private DotView textColorView;
    private TextView textBorderView;
    private TextView gpsFootnoteView;
    private RadioButton upperLeftRadio, upperRightRadio, lowerLeftRadio, lowerRightRadio, upperCenterRadio, lowerCenterRadio;
    private RadioButton autoMarginRadio, customMarginRadio;
    private CheckBox displayTextCheckBox;
    private AdvancedSeekBar textSizeSeekBar, textMarginSeekBar;
    private Spinner dateFormatSpinner, locationSpinner, volumeKeySpinner, fontSpinner, textSizeSpinner;
    private ImageButton aboutButton;
    private ImageButton logoButton;
    private EditText extraTextEdit;
    private TextView textSizeLabel;
    /**
     * Static so the static clockHandler can reach it. It is assigned in onCreate, so the handler
     * always writes to the label of the most recently created instance of this screen.
     */
    private static TextView cameraDateTimeView;
    /**
     * What-code sent by ClockUpdateTask and checked by clockHandler; a message with any other
     * what-code is ignored.
     */
    private static int MSG_UPDATE_CLOCK = 246;
    private static String TAG = "SettingsActivity";
    /**
     * Formatter for the clock label with a fixed US locale and an all-numeric pattern, so the
     * label's digits and layout do not follow the device language. It is only used inside
     * clockHandler.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    /**
     * Number of fixed rows at the top of the date-format spinner: row 0 for no date plus 14
     * presets. The spinner listener and the selection code in loadDateFormats use it as the
     * position of the first custom entry, so it has to match the number of rows loadDateFormats
     * fills in before the custom ones.
     */
    public static int DATE_FORMAT_PRESET_COUNT = 15;


    /**
     * A no-argument Handler is bound to the looper of the thread that first loads this class,
     * which lets messages sent from the Timer thread update a view. Each MSG_UPDATE_CLOCK rewrites
     * the label with the resource prefix followed by CameraSettings.getCameraTime() in
     * month/day/year and 24-hour form.
     */
    static Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_CLOCK) {
                cameraDateTimeView.setText(ResourceStrings.getString(R.string.camera_date_time) + " " + dateTimeFormat.format(new Date(CameraSettings.getCameraTime())));
            }
        }
    };

    /**
     * Created and started at the end of onCreate. A java.util.Timer ignores a second cancel, so
     * cancelling it both on back and on destroy does not conflict.
     */
    private Timer clockTimer;
    private OnOffSwitch extraTextSwitch;
    private OnOffSwitch backgroundProcessingSwitch;
    private OnOffSwitch rotatePhotoSwitch;
    private OnOffSwitch shrinkTextSwitch;
    private OnOffSwitch viewPhotoSwitch;
    private OnOffSwitch vibrateSwitch;
    private OnOffSwitch addLogoSwitch;
    private OnOffSwitch addQrCodeSwitch;
    private OnOffSwitch fullScreenSwitch;

    /**
     * Lower and upper bounds of text size and margin in their stored units. Seek bars start at
     * zero, so each bar's progress is the stored value minus the minimum.
     */
    private static int textSizeMax = 500;
    private static int textSizeMin = 5;

    private static int textMarginMax = 500;
    private static int textMarginMin = 5;

    /**
     * Request codes that onActivityResult routes on: the first two share one branch that expects a
     * plain path in the result extras, 1003 comes from the folder picker in pickPhotoDirectory,
     * and 1007 from the logo image picker.
     */
    private static int REQUEST_SELECT_DIRECTORY = 1001;
    private static int REQUEST_PICK_DIRECTORY_LEGACY = 1002;
    private static int REQUEST_OPEN_DOCUMENT_TREE = 1003;
    private static int REQUEST_PICK_LOGO = 1007;


    private int screenWidth;
    private int screenDensity;

    /**
     * Read from the launching intent in onCreate and false by default; they decide how many rows
     * the volume-key spinner shows and what its positions 2 and 3 mean.
     */
    private boolean supportExposure = false;
    private boolean supportZoom = false;


    private String[] fontLabels = {"Android", "Alex Brush", "Amatic Bold", "Amatic Regular", "Antonio Bold", "Antonio Light", "Antonio Regular"};
    /**
     * Replaced in onCreate by an empty first entry followed by the file names under the fonts
     * asset folder; this initial array remains only when listing the assets throws. Index 0, the
     * empty name, stands for the default typeface in both the spinner and the stored setting.
     */
    private String fontFileNames[] = {"","AlexBrush-Regular","Amatic-Bold","AmaticSC-Regular","Antonio-Bold","Antonio-Light","Antonio-Regular"};
    private com.google.android.gms.ads.AdView adView;

    /**
     * Spinner adapter over TimeFormatItem rows. Each row shows the item's sample text; items
     * marked deletable, the custom patterns, get a delete button that removes the stored pattern
     * after a confirm dialog. getItem and getItemId both return the position, so the spinner
     * listener maps positions to settings by itself instead of reading items.
     */
    private class DateFormatAdapter extends BaseAdapter {
        private List<TimeFormatItem> formats;

        public DateFormatAdapter(List<TimeFormatItem> formats){
            this.formats = formats;
        }

        /**
         * Initialised as part of constructing the adapter, through the enclosing activity's system
         * service, so the adapter can only be built while the activity is alive.
         */
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {

            return formats.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row's
            // text and button state are set from scratch.
            View rowView = inflater.inflate(R.layout.timeformat_item, null);
            TextView text=(TextView)rowView.findViewById(R.id.textViewItem);
            text.setText(formats.get(position).getText());
            ImageButton deleteButton = (ImageButton)rowView.findViewById(R.id.imageButtonDelete);
            // The no-date row, the presets and the add row are not deletable. INVISIBLE rather
            // than GONE keeps the button's space reserved in the row.
            if(formats.get(position).isDeletable()){

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new ConfirmDialog(SettingsActivity.this).show(null, ResourceStrings.getString(R.string.delete_item), ResourceStrings.getString(R.string.yes), ResourceStrings.getString(R.string.no),
                            new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The pattern is removed by the item's id, then the stored
                                    // format is reset to 0, the first preset, which sits at
                                    // spinner position 1. loadDateFormats then rebuilds the
                                    // adapter without the deleted entry and selects that preset.
                                    DateFormatLoader loader = new DateFormatLoader(SettingsActivity.this);
                                    loader.delete(formats.get(position).getId());
                                    CameraSettings.setDateFormat(0);
                                    loadDateFormats();
                                }

                            });
                }
            });
            }else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
            return rowView;
        }

    }

    /**
     * Runs on the Timer's own thread, which may not touch views, so it only posts MSG_UPDATE_CLOCK
     * to clockHandler. Message.obtain takes a message from the shared pool instead of allocating
     * one every second.
     */
    private class ClockUpdateTask extends TimerTask{
        @Override
        public void run() {

            Message newMsg = Message.obtain(clockHandler,  MSG_UPDATE_CLOCK);
            clockHandler.sendMessage(newMsg);
        }
    }

    /**
     * Builds the whole screen in one pass: finds the views, fills each control from
     * CameraSettings, attaches listeners, fills the spinners and starts the clock. Where a
     * listener is attached before the stored value is applied to its control, applying the value
     * runs that listener once and writes the same value back; where it is attached afterwards,
     * loading writes nothing.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        getSupportActionBar().hide();


        // Colouring the status bar needs API 21; older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0xFF59D9A4);
        }

        // Without extras both flags stay false, which leaves the volume-key spinner with only the
        // none and shutter rows.
        if(getIntent().getExtras() != null){
            supportExposure = getIntent().getExtras().getBoolean("supportExposure",false);
            supportZoom = getIntent().getExtras().getBoolean("supportZoom",false);
        }

        photoDirectoryView = (TextView) findViewById(R.id.textViewPhotoDirectory);
        textColorView = (DotView) findViewById(R.id.dotViewTextColor);
        textBorderView = (TextView) findViewById(R.id.textViewUseTextBorder);
        cameraDateTimeView = (TextView) findViewById(R.id.textViewCameraDateTime);
        gpsFootnoteView = (TextView) findViewById(R.id.textViewGPSFootnote);

        textSizeLabel = (TextView)findViewById(R.id.textViewTextSize);
        extraTextEdit = (EditText)findViewById(R.id.editTextExtraText);


        photoDirectoryView.setText(CameraSettings.getPhotoDirectory());

        // Only document-tree mode is checked here; a plain directory path is not tested until a
        // new folder is chosen.
        if((CameraSettings.isUsingDocumentTree()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            androidx.documentfile.provider.DocumentFile sourceDocument = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(CameraSettings.getDocumentTreeUri()));
            // Blink the folder path when the selected tree is missing or not writable
            if(!sourceDocument.exists() || !sourceDocument.canWrite()) {
                Animation anim = new AlphaAnimation(0, 1);
                anim.setDuration(500);
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                photoDirectoryView.startAnimation(anim);
            }
        }
        extraTextEdit.setText(CameraSettings.getExtraText());

        RelativeLayout textColorLayout = (RelativeLayout) findViewById(R.id.relativeLayoutTextColor);
        RelativeLayout textBorderLayout = (RelativeLayout) findViewById(R.id.relativeLayoutUseTextBorder);
        RelativeLayout photoFolderLayout = (RelativeLayout) findViewById(R.id.relativeLayoutPhotoFolder);

        extraTextSwitch = (OnOffSwitch) findViewById(R.id.switchExtraText);
        displayTextCheckBox = (CheckBox) findViewById(R.id.checkboxDisplayText);

        backgroundProcessingSwitch = (OnOffSwitch) findViewById(R.id.switchBackgroundProcessing);
        rotatePhotoSwitch = (OnOffSwitch) findViewById(R.id.switchRotatePhoto);
        shrinkTextSwitch = (OnOffSwitch) findViewById(R.id.switchShrinkTextToFit);
        viewPhotoSwitch = (OnOffSwitch) findViewById(R.id.switchViewPhotoWithDefaultApp);
        vibrateSwitch = (OnOffSwitch) findViewById(R.id.switchVibrateOnPictureTaken);
        addLogoSwitch = (OnOffSwitch) findViewById(R.id.switchAddLogo);
        addQrCodeSwitch = (OnOffSwitch) findViewById(R.id.switchAddQRCode);
        fullScreenSwitch = (OnOffSwitch) findViewById(R.id.switchFullScreenMode);

        textSizeSeekBar = (AdvancedSeekBar) findViewById(R.id.seekBarTextSize);
        textMarginSeekBar = (AdvancedSeekBar) findViewById(R.id.seekBarTextMargin);

        autoMarginRadio = (RadioButton) findViewById(R.id.radioButtonAutoMargin);
        customMarginRadio = (RadioButton) findViewById(R.id.radioButtonMyTextMargin);
        lowerLeftRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerLeft);
        lowerRightRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerRight);
        upperLeftRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperLeft);
        upperRightRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperRight);
        lowerCenterRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerCenter);
        upperCenterRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperCenter);
        dateFormatSpinner = (Spinner)findViewById(R.id.spinnerDateFormat);
        locationSpinner = (Spinner)findViewById(R.id.spinnerIncludeLocation);
        volumeKeySpinner = (Spinner)findViewById(R.id.spinnerVolumeKeyUsage);
        fontSpinner = (Spinner)findViewById(R.id.spinnerFont);
        textSizeSpinner = (Spinner)findViewById(R.id.spinnerTextSize);

        // Example: with minimum 5 and maximum 500 the bar runs from 0 to 495, and a stored size of
        // 24 is shown as progress 19.
        textSizeSeekBar.setMax(textSizeMax - textSizeMin);
        textSizeSeekBar.setProgress(CameraSettings.getTextSize() - textSizeMin);

        textMarginSeekBar.setMax(textMarginMax - textMarginMin);
        textMarginSeekBar.setProgress(CameraSettings.getTextMargin() - textMarginMin);

        textColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });

        // Also runs when setChecked is applied to the stored state further down, so the
        // auto-margin flag is written back once during onCreate. The margin bar is usable only
        // while auto margin is off.
        autoMarginRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CameraSettings.setAutoMargin(isChecked);
                if(CameraSettings.isAutoMargin())
                    textMarginSeekBar.setEnabled(false);
                else
                    textMarginSeekBar.setEnabled(true);
            }
        });

        // Mode 3 is the custom size, the only mode that shows the slider and puts the number in
        // the label. The text-size spinner listener repeats this check each time the mode changes.
        if(CameraSettings.getTextSizeMode() == 3) {
            textSizeSeekBar.setVisibility(View.VISIBLE);
            textSizeLabel.setText(ResourceStrings.getString(R.string.text_size) + ": " + CameraSettings.getTextSize());
        }
        else
            textSizeSeekBar.setVisibility(View.GONE);

        if(CameraSettings.isAutoMargin())
            textMarginSeekBar.setEnabled(false);
        else
            textMarginSeekBar.setEnabled(true);

        // The custom radio carries the current margin number in its text, and onProgressChanged
        // keeps that number in step while the bar moves.
        customMarginRadio.setText(ResourceStrings.getString(R.string.custom) + ": " + CameraSettings.getTextMargin());



        // Reverse geocodes the last known GPS fix so each place checkbox can show the value it
        // would stamp. address stays null when there is no location service, no cached fix, no
        // geocoder result, or any exception such as a missing location permission; the checkboxes
        // then keep their plain labels.
        Address address = null;

        try {
            LocationManager locationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
            if(locationMgr != null) {
                @SuppressWarnings("MissingPermission") Location location = locationMgr
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    GeocoderHelper geocoder = new GeocoderHelper();

                    // At most one result is requested and only the first is used.
                    List<Address> addresses = geocoder.getFromLocation(SettingsActivity.this,
                            location.getLatitude(), location.getLongitude(), 1);
                    if ((addresses != null) && (addresses.size() > 0)) {
                        address = addresses.get(0);
                    }

                }
            }
        }
        catch (Exception ignored){

        }

        final CheckBox latLonCheck = (CheckBox)findViewById(R.id.checkBoxLocationLatLon);
        final CheckBox dmsCheck = (CheckBox)findViewById(R.id.checkBoxLocationDMS);
        final CheckBox cityCheck = (CheckBox)findViewById(R.id.checkBoxLocationCityName);
        final CheckBox countryCheck = (CheckBox)findViewById(R.id.checkBoxLocationCountryName);
        final CheckBox areaCheck = (CheckBox)findViewById(R.id.checkBoxLocationAreaName);
        final CheckBox subAreaCheck = (CheckBox)findViewById(R.id.checkBoxLocationSubAreaName);
        final CheckBox subCityCheck = (CheckBox)findViewById(R.id.checkBoxLocationSubCityName);
        final CheckBox streetCheck = (CheckBox)findViewById(R.id.checkBoxLocationStreeName);
        final CheckBox streetNumberCheck = (CheckBox)findViewById(R.id.checkBoxLocationStreeNumber);
        final CheckBox latLonEmbedCheck = (CheckBox)findViewById(R.id.checkBoxLocationLatLonEmbed);

        // Each available address field is appended in parentheses to its checkbox's label, and a
        // null field gets the unavailable string instead. Example: with a locality present, the
        // city box reads its label, a space and the locality in brackets.
        if(address != null) {
            if(address.getLocality() != null){
                cityCheck.setText(cityCheck.getText() + " (" + address.getLocality() + ")" );
            }else{
                cityCheck.setText(cityCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
            if(address.getSubLocality() != null){
                subCityCheck.setText(subCityCheck.getText() + " (" + address.getSubLocality() + ")" );
            }else{
                subCityCheck.setText(subCityCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
            if(address.getAdminArea() != null){
                areaCheck.setText(areaCheck.getText() + " (" + address.getAdminArea() + ")" );
            }else{
                areaCheck.setText(areaCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
            if(address.getSubAdminArea() != null){
                subAreaCheck.setText(subAreaCheck.getText() + " (" + address.getSubAdminArea() + ")" );
            }else{
                subAreaCheck.setText(subAreaCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
            if(address.getCountryName() != null){
                countryCheck.setText(countryCheck.getText() + " (" + address.getCountryName() + ")" );
            }else{
                countryCheck.setText(countryCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
            if(address.getThoroughfare() != null){
                streetCheck.setText(streetCheck.getText() + " (" + address.getThoroughfare() + ")" );
            }else{
                streetCheck.setText(streetCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
            if(address.getSubThoroughfare() != null){
                streetNumberCheck.setText(streetNumberCheck.getText() + " (" + address.getSubThoroughfare() + ")" );
            }else{
                streetNumberCheck.setText(streetNumberCheck.getText() + " (" + ResourceStrings.getString(R.string.location_name_unavailable) + ")" );
            }
        }

        // Option indices used on this screen: 0 lat/lon, 1 city, 2 embedded lat/lon, 3 DMS, 5
        // country, 6 admin area, 7 sub-locality, 8 sub-admin area, 9 street, 10 street number. The
        // click listeners below pass the same numbers.
        latLonCheck.setChecked(CameraSettings.isLocationOptionEnabled(0));
        dmsCheck.setChecked(CameraSettings.isLocationOptionEnabled(3));
        cityCheck.setChecked(CameraSettings.isLocationOptionEnabled(1));
        countryCheck.setChecked(CameraSettings.isLocationOptionEnabled(5));
        areaCheck.setChecked(CameraSettings.isLocationOptionEnabled(6));
        subAreaCheck.setChecked(CameraSettings.isLocationOptionEnabled(8));
        subCityCheck.setChecked(CameraSettings.isLocationOptionEnabled(7));
        streetCheck.setChecked(CameraSettings.isLocationOptionEnabled(9));
        streetNumberCheck.setChecked(CameraSettings.isLocationOptionEnabled(10));
        latLonEmbedCheck.setChecked(CameraSettings.isLocationOptionEnabled(2));

        // Embedding is kept apart from the text options: a click resets the option string to
        // empty, turns on option 2 alone and unchecks the nine other boxes, so afterwards option 2
        // is the only option stored as on.
        latLonEmbedCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOptions("");
                CameraSettings.setLocationOption(2, true);
                latLonCheck.setChecked(false);
                dmsCheck.setChecked(false);
                cityCheck.setChecked(false);
                countryCheck.setChecked(false);
                areaCheck.setChecked(false);
                subAreaCheck.setChecked(false);
                subCityCheck.setChecked(false);
                streetCheck.setChecked(false);
                streetNumberCheck.setChecked(false);
            }
        });

        // Every text option follows the same pattern: store its own flag, and when it has been
        // turned on, switch option 2 off and uncheck the embed box. Through these listeners, a
        // text option and embedding therefore never end up on together.
        latLonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(0, latLonCheck.isChecked());

                if(latLonCheck.isChecked()) {
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }

            }
        });


        // The named-place options (country, area, sub-area, city, sub-city, street, street number)
        // also show the city-name notice each time they are turned on; the coordinate options 0
        // and 3 do not.
        countryCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(5, countryCheck.isChecked());
                if(countryCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }

            }
        });

        areaCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(6, areaCheck.isChecked());
                if(areaCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }

            }
        });

        subAreaCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(8, subAreaCheck.isChecked());
                if(subAreaCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }
            }
        });

        dmsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(3, dmsCheck.isChecked());
                if(dmsCheck.isChecked()) {
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }
            }
        });

        cityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(1, cityCheck.isChecked());
                if(cityCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }

            }
        });

        subCityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(7, subCityCheck.isChecked());
                if(subCityCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }

            }
        });

        streetCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(9, streetCheck.isChecked());
                if(streetCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }
            }
        });

        streetNumberCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSettings.setLocationOption(10, streetNumberCheck.isChecked());
                if(streetNumberCheck.isChecked()) {
                    new MessageDialog(SettingsActivity.this)
                            .show(ResourceStrings.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning), ResourceStrings.getString(android.R.string.ok));
                    CameraSettings.setLocationOption(2, false);
                    latLonEmbedCheck.setChecked(false);
                }

            }
        });

        // Shown only while location stamping is on; the location spinner listener recomputes this
        // each time a row is selected.
        LinearLayout locationContainer = (LinearLayout)findViewById(R.id.linearLayoutLocationOptions);
        locationContainer.setVisibility(CameraSettings.isIncludeLocation() ? View.VISIBLE : View.GONE);

        // Each switch passes its new state straight to the matching CameraSettings setter. The
        // stored states are applied with setOn only after all listeners are attached.
        backgroundProcessingSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setBackgroundProcessing(on);

            }

        });

        backgroundProcessingSwitch.setOn(CameraSettings.isBackgroundProcessing());

        rotatePhotoSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setRotatePhoto(on);

            }

        });

        rotatePhotoSwitch.setOn(CameraSettings.isRotatePhoto());

        extraTextSwitch.setListener(new SwitchListener(){
            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setExtraTextEnabled(on);
            }

        });

        // The preview shows the decoded stored file, or the not-found icon when the file is
        // missing, unreadable or cannot be decoded. While the logo option is off, the button is
        // hidden altogether.
        logoButton = (ImageButton)findViewById(R.id.imageButtonLogo);
        if(CameraSettings.isAddLogo()){
            File f = new File(CameraSettings.getLogoPath());
            if (f.exists() && f.canRead()) {

                Bitmap bm = BitmapFactory.decodeFile(CameraSettings.getLogoPath());

                if(bm != null) {
                    logoButton.setImageBitmap(bm);
                }else{
                    logoButton.setImageResource(R.mipmap.ic_file_not_found);
                }
            }else{
                logoButton.setImageResource(R.mipmap.ic_file_not_found);
            }

            logoButton.setVisibility(View.VISIBLE);
        }else{
            logoButton.setVisibility(View.GONE);
        }
        // Tapping the preview picks a replacement image; the copy into the app directory happens
        // in onActivityResult under REQUEST_PICK_LOGO.
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, REQUEST_PICK_LOGO);
            }
        });

        // The flag is written before anything else. With no stored path, turning the logo on opens
        // the image picker at once; with a path, it repeats the preview logic used in onCreate. If
        // the picker is cancelled while no path exists, onActivityResult shows the not-found icon
        // and the flag stays on.
        addLogoSwitch.setListener(new SwitchListener(){
            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setAddLogo(on);
                if(on) {
                    if (CameraSettings.getLogoPath().isEmpty()) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, REQUEST_PICK_LOGO);
                    }else{
                        File f = new File(CameraSettings.getLogoPath());
                        if (f.exists() && f.canRead()) {

                            Bitmap bm = BitmapFactory.decodeFile(CameraSettings.getLogoPath());

                            if (bm != null) {
                                logoButton.setImageBitmap(bm);
                            } else {
                                logoButton.setImageResource(R.mipmap.ic_file_not_found);
                            }
                        } else {
                            logoButton.setImageResource(R.mipmap.ic_file_not_found);
                        }

                        logoButton.setVisibility(View.VISIBLE);

                    }
                }else{
                    logoButton.setVisibility(View.GONE);
                }

            }

        });

        addQrCodeSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setAddQrCode(on);

            }

        });

        shrinkTextSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setShrinkTextToFit(on);

            }

        });

        fullScreenSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setFullScreenMode(on);

            }

        });

        viewPhotoSwitch.setListener(new SwitchListener(){

            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setViewPhotoWithDefaultApp(on);
            }

        });

        vibrateSwitch.setListener(new SwitchListener(){
            @Override
            public void onSwitchChanged(boolean on) {
                CameraSettings.setVibrateOnPictureTaken(on);
            }

        });

        extraTextSwitch.setOn(CameraSettings.isExtraTextEnabled());
        addLogoSwitch.setOn(CameraSettings.isAddLogo());
        addQrCodeSwitch.setOn(CameraSettings.isAddQrCode());
        shrinkTextSwitch.setOn(CameraSettings.isShrinkTextToFit());
        fullScreenSwitch.setOn(CameraSettings.isFullScreenMode());
        viewPhotoSwitch.setOn(CameraSettings.isViewPhotoWithDefaultApp());
        vibrateSwitch.setOn(CameraSettings.isVibrateOnPictureTaken());

        displayTextCheckBox.setChecked(CameraSettings.isDisplayText());
        extraTextEdit.setText(CameraSettings.getExtraText());

        // Attached after both setText calls, so loading the stored text does not write it back.
        // From here on, every edit is stored at once, and onPause stores it again only if it
        // differs.
        extraTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                        CameraSettings.setExtraText(s.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        // Unlike the switches, this listener is attached after setChecked, so loading the state
        // writes nothing.
        displayTextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CameraSettings.setDisplayText(isChecked);
            }
        });

        textBorderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new TextBorderDialog(SettingsActivity.this, textBorderView, false).show();
            }
        });

        photoFolderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickPhotoDirectory();
            }
        });

        // Position codes stored by the six radios: 0 lower left, 1 lower right, 2 upper left, 3
        // upper right, 4 lower centre, 5 upper centre. Each listener writes only when its radio
        // becomes checked, so unchecking the previous radio stores nothing.
        lowerLeftRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    CameraSettings.setTextPosition(0);

            }
        });

        lowerRightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    CameraSettings.setTextPosition(1);


            }
        });

        upperRightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    CameraSettings.setTextPosition(3);
            }
        });

        upperLeftRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    CameraSettings.setTextPosition(2);


            }

        });

        upperCenterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    CameraSettings.setTextPosition(5);


            }

        });

        lowerCenterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    CameraSettings.setTextPosition(4);


            }

        });

        // These setChecked calls run the listeners attached above, which store the same values
        // back. Only the radio matching the stored position code becomes checked; a code outside 0
        // to 5 leaves all six unchecked.
        autoMarginRadio.setChecked(CameraSettings.isAutoMargin());
        customMarginRadio.setChecked(!CameraSettings.isAutoMargin());
        lowerLeftRadio.setChecked(CameraSettings.getTextPosition() == 0);
        lowerRightRadio.setChecked(CameraSettings.getTextPosition() == 1);
        upperLeftRadio.setChecked(CameraSettings.getTextPosition() == 2);
        upperRightRadio.setChecked(CameraSettings.getTextPosition() == 3);
        lowerCenterRadio.setChecked(CameraSettings.getTextPosition() == 4);
        upperCenterRadio.setChecked(CameraSettings.getTextPosition() == 5);
        textBorderView.setText(ResourceStrings.getString(R.string.add_text_border) + "? " + ((CameraSettings.isTextBorder()) ? ResourceStrings.getString(R.string.yes) : ResourceStrings.getString(R.string.no)));

        int textColor = CameraSettings.getTextColor();
        textColorView.setColor(textColor);

        // The activity handles both bars. Dragging only relabels in onProgressChanged; the stored
        // value is written when the touch is released or a step button is pressed.
        textSizeSeekBar.setOnSeekBarChangeListener(this);
        textSizeSeekBar.setSeekBarButtonListener(this);
        textMarginSeekBar.setOnSeekBarChangeListener(this);
        textMarginSeekBar.setSeekBarButtonListener(this);

        // Fills the date-format spinner and selects the stored format; it has to run after
        // dateFormatSpinner has been found.
        loadDateFormats();

       // Row order drives the listener: row 0 turns location off, row 1 turns it on with mode 1,
       // and row 2 turns it on with mode 0, so for row 2 the row number and the mode number
       // differ.
       final String[] locationLables = {ResourceStrings.getString(R.string.none), ResourceStrings.getString(R.string.gps_tag_current), ResourceStrings.getString(R.string.gps_tag_cached)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationLables) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Posted to the row so it runs after the drop-down has set the view up, after
                // which long labels can wrap onto several lines instead of being cut off.
                final TextView tv = (TextView) super.getDropDownView(position, convertView, parent);

                tv.post(new Runnable(){

                    @Override
                    public void run() {
                        tv.setSingleLine(false);

                    }

                });

                return tv;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {
                    CameraSettings.setIncludeLocation(false);
                    gpsFootnoteView.setVisibility(View.GONE);
                }
                else if(position == 1) {
                    CameraSettings.setIncludeLocation(true);
                    CameraSettings.setLocationMode(1);
                    gpsFootnoteView.setVisibility(View.VISIBLE);
                    gpsFootnoteView.setText(ResourceStrings.getString(R.string.gps_tag_current2));
                }
                else if(position == 2) {
                    CameraSettings.setIncludeLocation(true);
                    CameraSettings.setLocationMode(0);
                    gpsFootnoteView.setVisibility(View.VISIBLE);
                    gpsFootnoteView.setText(ResourceStrings.getString(R.string.gps_tag_cached2));
                }
                LinearLayout locationContainer = (LinearLayout)findViewById(R.id.linearLayoutLocationOptions);
                locationContainer.setVisibility(CameraSettings.isIncludeLocation() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Moves the spinner to the row for the stored mode and shows the matching footnote. With
        // location on and a stored mode other than 0 or 1, no row is chosen here.
        if(CameraSettings.isIncludeLocation()) {
            if (CameraSettings.getLocationMode() == 0) {
                locationSpinner.setSelection(2);
                gpsFootnoteView.setVisibility(View.VISIBLE);
                gpsFootnoteView.setText(ResourceStrings.getString(R.string.gps_tag_cached2));
            } else if (CameraSettings.getLocationMode() == 1) {
                locationSpinner.setSelection(1);
                gpsFootnoteView.setVisibility(View.VISIBLE);
                gpsFootnoteView.setText(ResourceStrings.getString(R.string.gps_tag_current2));
            }
        }else{
            locationSpinner.setSelection(0);
            gpsFootnoteView.setVisibility(View.GONE);

        }

        // Rows depend on what the camera supports. None and shutter are always rows 0 and 1,
        // exposure is row 2 when supported, and zoom is row 3 with exposure or row 2 without it.
        // Example: zoom without exposure gives none, shutter, zoom, so position 2 means zoom.
        final String[] volumeLables;

        if(supportExposure && supportZoom)
            volumeLables = new String[]{ResourceStrings.getString(R.string.none), ResourceStrings.getString(R.string.volume_key_as_shutter), ResourceStrings.getString(R.string.volume_key_as_exposure), ResourceStrings.getString(R.string.volume_key_as_zoom)};
        else if(supportExposure)
            volumeLables = new String[]{ResourceStrings.getString(R.string.none), ResourceStrings.getString(R.string.volume_key_as_shutter), ResourceStrings.getString(R.string.volume_key_as_exposure)};
        else if(supportZoom)
            volumeLables = new String[]{ResourceStrings.getString(R.string.none), ResourceStrings.getString(R.string.volume_key_as_shutter), ResourceStrings.getString(R.string.volume_key_as_zoom)};
        else
            volumeLables = new String[]{ResourceStrings.getString(R.string.none), ResourceStrings.getString(R.string.volume_key_as_shutter)};

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, volumeLables) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final TextView tv = (TextView) super.getDropDownView(position, convertView, parent);

                tv.post(new Runnable(){

                    @Override
                    public void run() {
                        tv.setSingleLine(false);

                    }

                });

                return tv;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        volumeKeySpinner.setAdapter(adapter);

        volumeKeySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Every branch writes all three flags, so at most one volume-key mode remains
                    // on.
                    if(position == 0){
                        CameraSettings.setVolumeKeyAsExposure(false);
                        CameraSettings.setVolumeKeyAsShutter(false);
                        CameraSettings.setVolumeKeyAsZoom(false);
                    }else if(position == 1){
                        CameraSettings.setVolumeKeyAsExposure(false);
                        CameraSettings.setVolumeKeyAsZoom(false);
                        CameraSettings.setVolumeKeyAsShutter(true);
                    }else if(position == 2){
                        // Position 2 is resolved through supportExposure because its meaning
                        // depends on which rows were built; position 3 exists only when both
                        // exposure and zoom are supported.
                        if(supportExposure) {
                            CameraSettings.setVolumeKeyAsExposure(true);
                            CameraSettings.setVolumeKeyAsShutter(false);
                            CameraSettings.setVolumeKeyAsZoom(false);
                        }else{
                            CameraSettings.setVolumeKeyAsExposure(false);
                            CameraSettings.setVolumeKeyAsShutter(false);
                            CameraSettings.setVolumeKeyAsZoom(true);
                        }
                    }else if(position == 3){
                        CameraSettings.setVolumeKeyAsExposure(false);
                        CameraSettings.setVolumeKeyAsShutter(false);
                        CameraSettings.setVolumeKeyAsZoom(true);
                    }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {



            }

        });

        // Exposure is checked first, then shutter, then zoom. Zoom sits on row 3 only when the
        // exposure row is present, and row 0 (none) is used when no flag is set or the chosen
        // mode has no row with this camera.
        if(CameraSettings.isVolumeKeyAsExposure() && supportExposure)
            volumeKeySpinner.setSelection(2);
        else if(CameraSettings.isVolumeKeyAsShutter())
            volumeKeySpinner.setSelection(1);
        else if(CameraSettings.isVolumeKeyAsZoom() && supportZoom) {
            if(supportExposure)
                volumeKeySpinner.setSelection(3);
            else
                volumeKeySpinner.setSelection(2);
        }
        else
            volumeKeySpinner.setSelection(0);

        // Populate font spinner
        AssetManager am = getAssets();
        String[] fileList = null;

        try {
            fileList = am.list("fonts");
            // Index 0 stays the empty name for the default typeface, and the asset files follow
            // from index 1 in the order the asset manager lists them. Example: two font files give
            // a three-entry array.
            fontFileNames = new String[fileList.length + 1];
            fontFileNames[0] = "";
            for(int i=0; i<fileList.length; i++){
                fontFileNames[i+1] = fileList[i];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both the closed spinner and the drop-down rows draw each name in its own typeface,
        // loaded from the assets, and show it without its extension; row 0 shows the word Android
        // in the default typeface.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontFileNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if(position == 0){
                    TextView tv = (TextView) view;

                    tv.setTypeface(Typeface.DEFAULT);
                    tv.setText("Android");


                }else{
                    TextView tv = (TextView) view;

                    tv.setTypeface(FontUtils.getTypeface(getAssets(), fontFileNames[position], Typeface.DEFAULT));
                    tv.setText(stripExtension(fontFileNames[position]));

                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                final View view = super.getDropDownView(position, convertView, parent);

                if(position == 0){
                    TextView tv = (TextView) view;

                    tv.setTypeface(Typeface.DEFAULT);
                    tv.setText("Android");


                }else{
                    TextView tv = (TextView) view;

                    tv.setTypeface(FontUtils.getTypeface(getAssets(), fontFileNames[position], Typeface.DEFAULT));
                    tv.setText(stripExtension(fontFileNames[position]));

                }

                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the raw asset file name, extension included, or the empty string for the
                // default typeface.
                CameraSettings.setFont(fontFileNames[position]);



            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Selects the stored font by exact name match. If no entry matches, no selection is set
        // here and the spinner keeps its initial row.
        for(int i =0; i<fontFileNames.length; i++){
            if(fontFileNames[i].equals(CameraSettings.getFont())){
                fontSpinner.setSelection(i);
                break;
            }

        }


        // Positions map one to one onto text-size modes 0 to 3, with 3 as the custom size.
        String[] textSizeStrs = new String[]{ResourceStrings.getString(R.string.large), ResourceStrings.getString(R.string.medium), ResourceStrings.getString(R.string.small), ResourceStrings.getString(R.string.custom)};
        ArrayAdapter<String> textSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, textSizeStrs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        textSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        textSizeSpinner.setAdapter(textSizeAdapter);
        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {
                    CameraSettings.setTextSizeMode(0);
                }
                else if(position == 1) {
                    CameraSettings.setTextSizeMode(1);
                }
                else if(position == 2) {
                    CameraSettings.setTextSizeMode(2);
                }
                else {
                    CameraSettings.setTextSizeMode(3);
                }

                // Example: in custom mode with size 24 the label reads the text-size string, a
                // colon and 24, and the slider appears; the other modes show the bare label and
                // hide the slider.
                if(CameraSettings.getTextSizeMode() == 3) {
                    textSizeLabel.setText(ResourceStrings.getString(R.string.text_size) + ": " + CameraSettings.getTextSize());
                    textSizeSeekBar.setVisibility(View.VISIBLE);
                }
                else {
                    textSizeLabel.setText(ResourceStrings.getString(R.string.text_size));
                    textSizeSeekBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // The stored mode is used directly as the position, so it is expected to lie between 0 and
        // 3.
        textSizeSpinner.setSelection(CameraSettings.getTextSizeMode());

        // The first tick runs at once, then one every 1000 ms. The timer is cancelled in
        // onBackPressed and onDestroy.
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new ClockUpdateTask(), 0, 1000);


        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenDensity = displaymetrics.densityDpi;

        // The upgrade entry is hidden in the full version.
        if(AppConfig.isFullVersion()){
            TextView upgradeButton = (TextView) findViewById(R.id.buttonUpgrade);
            upgradeButton.setVisibility(View.GONE);
        }

        aboutButton = (ImageButton) findViewById(R.id.imageButtonAbout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), AboutUsActivity.class);
                startActivity(i);
            }
        });

    }

    /**
     * Cuts at the first dot, not the last: "Sans.Bold.ttf" becomes "Sans". A name with no dot, or
     * whose first dot is at index 0, is returned unchanged.
     */
    private String stripExtension(String fileName){
        int extensionPos = fileName.indexOf(".");
        String fontName = fileName;
        if(extensionPos > 0)
            fontName = fileName.substring(0, extensionPos);
        return fontName;
    }

    /**
     * Rebuilds the date-format spinner: the fixed rows, then one row per stored custom pattern,
     * then the add row, each showing the camera's current time in that format. The listener maps
     * rows to stored format values, and the add row opens showDateFormatDialog. It runs from
     * onCreate, after a row is deleted and after a pattern is added, and each call replaces the
     * adapter and the listener.
     */
    private void loadDateFormats() {

        DateFormatLoader loader = new DateFormatLoader(this);
        final List<DateFormatEntry> entries = loader.getAll();

            // Every sample is formatted from this single moment, so the row texts are fixed when
            // the list is built and do not tick with the clock.
            Date date = new Date(CameraSettings.getCameraTime());

            int i;

            List<TimeFormatItem> formatList = new ArrayList<TimeFormatItem>();

            String presetFormatStrs[] = new String[DATE_FORMAT_PRESET_COUNT];

            String defaultLabel = ResourceStrings.getString(R.string.none);
            // Row 0 is the no-date row and is stored as -1; rows 1 to 14 show DateUtility presets
            // 0 to 13, each stored as one less than its row.
            presetFormatStrs[0] = defaultLabel;

            presetFormatStrs[1] = DateUtility.formatDate(date, 0);
            presetFormatStrs[2] = DateUtility.formatDate(date, 1);
            presetFormatStrs[3] = DateUtility.formatDate(date, 2);
            presetFormatStrs[4] = DateUtility.formatDate(date, 3);
            presetFormatStrs[5] = DateUtility.formatDate(date, 4);
            presetFormatStrs[6] = DateUtility.formatDate(date, 5);
            presetFormatStrs[7] = DateUtility.formatDate(date, 6);
            presetFormatStrs[8] = DateUtility.formatDate(date, 7);
            presetFormatStrs[9] = DateUtility.formatDate(date, 8);
            presetFormatStrs[10] = DateUtility.formatDate(date, 9);
            presetFormatStrs[11] = DateUtility.formatDate(date, 10);
            presetFormatStrs[12] = DateUtility.formatDate(date, 11);
            presetFormatStrs[13] = DateUtility.formatDate(date, 12);
            presetFormatStrs[14] = DateUtility.formatDate(date, 13);

            for(i=0; i<presetFormatStrs.length; i++){
                TimeFormatItem newItem = new TimeFormatItem();
                newItem.setText(presetFormatStrs[i]);
                // Preset ids equal their row index; the spinner listener works from positions, not
                // these ids.
                newItem.setId(i);
                newItem.setDeletable(false);

                formatList.add(newItem);

            }

            for(i=0; i<entries.size(); i++){
                // Custom patterns are formatted with the device locale, unlike the US-locale clock
                // label, so any month or day names follow the device language.
                SimpleDateFormat format = new SimpleDateFormat(entries.get(i).getPattern(),
                        Locale.getDefault());

                TimeFormatItem newItem = new TimeFormatItem();

                newItem.setText(format.format(date));
                newItem.setId(entries.get(i).getId());
                newItem.setDeletable(true);
                formatList.add(newItem);
            }

            // Last entry opens the dialog for adding a custom format
            TimeFormatItem addItem = new TimeFormatItem();


            addItem.setText(ResourceStrings.getString(R.string.add_date_format));
            // Id -1 marks the add row. It is also the stored value for no date, but the listener
            // tells them apart only by position.
            addItem.setId(-1);
            addItem.setDeletable(false);

            formatList.add(addItem);

            final DateFormatAdapter adapter = new DateFormatAdapter(formatList);
            dateFormatSpinner.setAdapter(adapter);
            dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Example with two custom entries: positions 0 to 14 are fixed (0 stores -1, 7
                    // stores 6), 15 and 16 store their entries' ids, and 17 is the add row. The
                    // middle test is then position <= 16.
                    if (position < DATE_FORMAT_PRESET_COUNT) {
                        if(position == 0) {
                            CameraSettings.setDateFormat(-1);

                        }else {
                            CameraSettings.setDateFormat(position - 1);
                        }

                    } else if (position <= (DATE_FORMAT_PRESET_COUNT + entries.size()) - 1) {
                        CameraSettings.setDateFormat(entries.get(position - DATE_FORMAT_PRESET_COUNT).getId());

                    } else {
                        // Before the dialog opens, the previous choice is reselected so the add
                        // row does not stay shown as the current format. Cancelling the dialog
                        // therefore leaves that choice in place.
                        int previousIndex = CameraSettings.getDateFormat();
                        if(CameraSettings.getDateFormat() >= DateFormatLoader.FIRST_ID) {
                            for(int i=0; i<entries.size(); i++){
                                if(entries.get(i).getId() == previousIndex){
                                    dateFormatSpinner.setSelection(DATE_FORMAT_PRESET_COUNT + i);
                                    break;
                                }
                            }
                        }else{
                            // A preset value p sits at row p + 1, and -1, no date, at row 0.
                            dateFormatSpinner.setSelection(previousIndex + 1);
                        }
                        showDateFormatDialog();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

        // This applies the same mapping as the add-row branch, once, right after the adapter is
        // set. When a stored id of 1000 or more matches no entry, no selection is made.
        int previousIndex = CameraSettings.getDateFormat();
         if(CameraSettings.getDateFormat() >= DateFormatLoader.FIRST_ID) {
             for(i=0; i<entries.size(); i++){
                 if(entries.get(i).getId() == previousIndex){
                     dateFormatSpinner.setSelection(DATE_FORMAT_PRESET_COUNT + i);
                     break;
                 }
             }

        }else{
            dateFormatSpinner.setSelection(previousIndex + 1);
        }
    }

    /**
     * Handles three results: a plain directory path, a document-tree folder and a logo image. A
     * folder is stored only when it exists and is readable and writable; otherwise a toast or
     * dialog is shown and the earlier setting stays.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_SELECT_DIRECTORY) || (requestCode == REQUEST_PICK_DIRECTORY_LEGACY)){
            if (resultCode == Activity.RESULT_OK) {
                // This branch expects the folder as the "selectedDirectory" string extra of the
                // result.
                Bundle extras = data.getExtras();
                String selectedDirectory = (String) extras.get("selectedDirectory");
                File file = new File(selectedDirectory);

                // Each failed check returns before anything is stored, so the previous folder and
                // mode stay in effect.
                if(!file.exists()){

                    Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(!file.canRead() || !file.canWrite()){

                    Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
                    return;
                }

                CameraSettings.setPhotoDirectory(selectedDirectory);
                CameraSettings.setUsingDocumentTree(false);
                photoDirectoryView.setText(selectedDirectory);
                // Stops the blinking that onCreate starts for an unusable tree folder.
                photoDirectoryView.clearAnimation();
            }
        } else if (requestCode == REQUEST_OPEN_DOCUMENT_TREE){
            if(resultCode == Activity.RESULT_OK && data != null){
                final Uri uri = data.getData();
                // Only the read and write grants actually present on the result can be persisted;
                // taking them lets the folder be reached again after the app restarts.
                int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                // Used both by the worker thread, through runOnUiThread, and by the outer catch,
                // which is already on the main thread and calls run directly.
                final Runnable showDirectoryError = new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(SettingsActivity.this).show(ResourceStrings.getString(R.string.error),
                                ResourceStrings.getString(R.string.select_directory_error), ResourceStrings.getString(android.R.string.ok));
                    }
                };
                try {
                    androidx.documentfile.provider.DocumentFile file =
                            androidx.documentfile.provider.DocumentFile.fromTreeUri(this, uri);

                    // A folder that is missing or lacks read or write access stops here with a
                    // toast, and nothing is stored.
                    if(!file.exists()) {
                        Toast.makeText(SettingsActivity.this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
                        return;
                    }else if(!file.canRead() || !file.canWrite()) {
                        Toast.makeText(SettingsActivity.this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
                        return;
                    }else{
                        // Resolve the folder path from an existing file, or from a temporary image written into it
                        androidx.documentfile.provider.DocumentFile dirFile =
                                androidx.documentfile.provider.DocumentFile.fromTreeUri(this, uri);

                        // The folder's real path is found from a child file: the first child whose
                        // name FileUtils turns into a path gives the folder as that path's parent.
                        androidx.documentfile.provider.DocumentFile[] files = dirFile.listFiles();

                        // A child that throws is skipped and the next one is tried. An empty
                        // folder, or one where every child fails, falls through to the
                        // temporary-file route below.
                        for(androidx.documentfile.provider.DocumentFile f : files){
                            try {

                                String path = FileUtils.getFilePath(f.getName(), this);
                                File childFile = new File(path);
                                // The path, the tree URI and tree mode are stored together, so
                                // later photo saves and the check in onCreate all see the new
                                // folder.
                                CameraSettings.setPhotoDirectory(childFile.getParentFile().getAbsolutePath());
                                CameraSettings.setDocumentTreeUri(uri.toString());
                                CameraSettings.setUsingDocumentTree(true);
                                photoDirectoryView.setText(childFile.getParentFile().getAbsolutePath());
                                photoDirectoryView.clearAnimation();
                                return;
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                        }

                        // A throwaway JPEG of the gallery icon at quality 90 gives the folder a
                        // file whose path can be looked up; the random UUID name keeps it from
                        // clashing with existing files.
                        androidx.documentfile.provider.DocumentFile newFile = dirFile.createFile("image/jpg", UUID.randomUUID().toString() + ".jpg");
                        OutputStream out = getContentResolver().openOutputStream(newFile.getUri());

                        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_gallery);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();

                        // MediaStore indexes the new file a moment after it is written. An empty
                        // path is looked up again on a worker thread, so the screen stays
                        // responsive, up to five times, one second apart. If it is still empty
                        // after that, the temporary file is deleted, an error dialog is shown and
                        // nothing is saved.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String path = FileUtils.getFilePath(newFile.getName(), SettingsActivity.this);
                                    // Counting the lookup before the loop, there are up to six
                                    // lookups with one-second sleeps between them, about five
                                    // seconds in all, before the temporary file is removed and the
                                    // error dialog shown.
                                    int retry = 5;

                                    while(path.equals("")){
                                        if(retry <= 0){
                                            newFile.delete();
                                            runOnUiThread(showDirectoryError);
                                            return;
                                        }
                                        retry--;
                                        Thread.sleep(1000);
                                        path = FileUtils.getFilePath(newFile.getName(), SettingsActivity.this);
                                    }

                                    final File tempFile = new File(path);

                                    CameraSettings.setPhotoDirectory(tempFile.getParentFile().getAbsolutePath());
                                    CameraSettings.setDocumentTreeUri(uri.toString());
                                    CameraSettings.setUsingDocumentTree(true);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            photoDirectoryView.setText(tempFile.getParentFile().getAbsolutePath());
                                            photoDirectoryView.clearAnimation();
                                        }
                                    });

                                    // Once the path is known, the temporary file is deleted from
                                    // the tree, and its MediaStore row, found by file name, is
                                    // deleted too, so the placeholder image is not left behind in
                                    // the media index.
                                    newFile.delete();
                                    String mediaId = FileUtils.getMediaIdByName(tempFile.getName(), SettingsActivity.this);
                                    if(mediaId != null) {
                                        Uri mediaContentUri = ContentUris.withAppendedId(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
                                        getContentResolver().delete(mediaContentUri, null, null);
                                    }

                                    Logger.log("path", path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(showDirectoryError);
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDirectoryError.run();
                }
            }
        } else if(requestCode == REQUEST_PICK_LOGO){

            if(resultCode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();
                // The picked image is copied to a file named "logo" in the app directory,
                // replacing any earlier copy. The try-with-resources block closes both streams
                // before the copy is decoded.
                File dir = new File(AppConfig.appDirectory);
                if (!dir.exists())
                    dir.mkdirs();
                try {
                    File file = new File(dir, "logo");
                    try (InputStream in = getContentResolver().openInputStream(imageUri);
                         FileOutputStream fout = new FileOutputStream(file)) {
                        FileUtils.copy(in, fout);
                    }
                    // bm is null when the copy cannot be decoded as an image; the path is stored
                    // either way, and later previews show the not-found icon for such a file.
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

                    CameraSettings.setLogoPath(file.getAbsolutePath());
                    logoButton.setImageBitmap(bm);
                    logoButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any failure, such as an unreadable content URI or a directory that cannot be
                    // created, shows the exception message and leaves the stored path unchanged,
                    // since the path is set only after the copy succeeds.
                    new MessageDialog(this).show(ResourceStrings.getString(R.string.error),
                            e.getMessage(), ResourceStrings.getString(android.R.string.ok));
                }
            }else{
                // On cancel with no logo stored yet, the not-found icon shows that no image is set
                // while the option may still be on.
                if (CameraSettings.getLogoPath().isEmpty()) {
                    logoButton.setImageResource(R.mipmap.ic_file_not_found);
                    logoButton.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Opens the picker seeded with the stored colour and with its alpha slider shown, so the
     * chosen colour can include transparency; the result arrives in onColorChanged.
     */
    protected void showColorPicker() {

        net.margaritov.preference.colorpicker.ColorPickerDialog colorPickerDialog = new net.margaritov.preference.colorpicker.ColorPickerDialog(
                SettingsActivity.this, CameraSettings.getTextColor());
        colorPickerDialog.setOnColorChangedListener(this);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.show();
    }

    /**
     * Updates the swatch and the stored colour together, so the two cannot drift apart.
     */
    @Override
    public void onColorChanged(int color) {
        textColorView.setColor(color);
        CameraSettings.setTextColor(color);
    }

    /**
     * Only relabels while the bar moves; nothing is stored here. Example: progress 19 on the size
     * bar shows size 24. The bar passed in is the inner SeekBar, matched by identity against each
     * AdvancedSeekBar's getSeekBar().
     */
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        if(seekBar == textSizeSeekBar.getSeekBar()) {
            textSizeLabel.setText(ResourceStrings.getString(R.string.text_size) + ": " + (progress + textSizeMin));
        }else if(seekBar == textMarginSeekBar.getSeekBar()) {
            customMarginRadio.setText(ResourceStrings.getString(R.string.custom) + ": " + (progress + textMarginMin));
        }

	}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The step buttons store immediately, since no touch release follows them. The value comes
     * from the bar's current progress; direction is not used.
     */
    @Override
	public void onSeekBarButtonClicked(SeekBar seekBar, int direction) {
        if (seekBar == textSizeSeekBar.getSeekBar())
            CameraSettings.setTextSize(seekBar.getProgress() + textSizeMin);
        else if (seekBar == textMarginSeekBar.getSeekBar())
            CameraSettings.setTextMargin(seekBar.getProgress() + textMarginMin);

	}

	/**
	 * Stores the released value as progress plus minimum; example: progress 0 on the margin bar
	 * stores 5.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

        if(seekBar == textSizeSeekBar.getSeekBar())
            CameraSettings.setTextSize(seekBar.getProgress() + textSizeMin);
        else if(seekBar == textMarginSeekBar.getSeekBar())
            CameraSettings.setTextMargin(seekBar.getProgress() + textMarginMin);
	}


    /**
     * Stops the clock and returns RESULT_OK with an empty intent to the caller before the screen
     * closes.
     */
    @Override
    public void onBackPressed() {

        clockTimer.cancel();
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    /**
     * Public and taking a View so it can serve as a layout onClick handler; the picked date comes
     * back through onDateChosen.
     */
    public void showDatePickerDialog(View v) {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setDateSetListener(this);
        datePicker.show(getFragmentManager(), "datePicker");
    }

    /**
     * Same pattern as showDatePickerDialog; the picked time comes back through onTimeChosen.
     */
    public void showTimePickerDialog(View v) {
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.setTimeSetListener(this);
        timePicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * Moves the camera date to the chosen day, keeping its hour, minute and second. Old minus new
     * is added to the offset: choosing the next day gives timeDiff -86,400,000 ms. newTime keeps
     * the millisecond of the moment getInstance ran, because set does not clear it, so the offset
     * can also move by under a second.
     */
    @Override
    public void onDateChosen(int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(CameraSettings.getCameraTime());

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        Calendar newTime = Calendar.getInstance();

        newTime.set(year, month, day, hour, minute, second);

        long timeDiff = calendar.getTimeInMillis() - newTime.getTimeInMillis();

        CameraSettings.setTimeOffset(CameraSettings.getTimeOffset() + timeDiff);


    }

    /**
     * Same offset arithmetic as onDateChosen, keeping the camera's date and second and replacing
     * hour and minute. Example: camera time 10:15, chosen 09:15, timeDiff +3,600,000 ms is added
     * to the offset.
     */
    @Override
    public void onTimeChosen(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(CameraSettings.getCameraTime());

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int second = calendar.get(Calendar.SECOND);

        Calendar newTime = Calendar.getInstance();

        newTime.set(year, month, day, hour, minute, second);

        long timeDiff = calendar.getTimeInMillis() - newTime.getTimeInMillis();

        CameraSettings.setTimeOffset(CameraSettings.getTimeOffset() + timeDiff);

    }

    /**
     * Because each picker only adds to the offset, clearing it undoes every date and time change
     * made here at once.
     */
    public void resetTime(View v){
        CameraSettings.setTimeOffset(0L);

    }

    /**
     * Lets the user type a SimpleDateFormat pattern, preview it with Test and save it with OK. The
     * OK listener is attached after show because it needs the created dialog in order to dismiss
     * it.
     */
    private void showDateFormatDialog(){

        View dateFormatDlgView = View.inflate(this, R.layout.add_dateformat_dlg, null);

        final Button testButton = (Button)dateFormatDlgView.findViewById(R.id.buttonTest);
        final Button okButton = (Button)dateFormatDlgView.findViewById(R.id.buttonOK);
        final Button cancelButton = (Button)dateFormatDlgView.findViewById(R.id.buttonCancel);
        final TextView currentDateTimeView = (TextView) dateFormatDlgView.findViewById(R.id.textViewDateTime);
        final EditText dateFormatEdit = (EditText) dateFormatDlgView.findViewById(R.id.editTextDateFormat);
        final TextView formatInstructionView = (TextView) dateFormatDlgView.findViewById(R.id.textViewDateFormatInstruction);

        // The instruction text is parsed as HTML, and LinkMovementMethod makes any links in it
        // clickable.
        formatInstructionView.setText(Html.fromHtml(ResourceStrings.getString(R.string.date_format_instruction)));
        formatInstructionView.setMovementMethod(LinkMovementMethod.getInstance());
        formatInstructionView.setClickable(true);

        testButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

               if(StringUtils.isNullOrEmpty(dateFormatEdit.getText().toString())){
                Toast.makeText(SettingsActivity.this,
                        ResourceStrings.getString(R.string.wrong_date_format), Toast.LENGTH_LONG).show();
                   return;
               }

                try{
                    // An invalid pattern makes the SimpleDateFormat constructor throw, which shows
                    // the toast instead of a preview. The preview uses the device clock, not the
                    // camera time.
                    SimpleDateFormat format = new SimpleDateFormat(dateFormatEdit.getText().toString(), Locale.getDefault());

                    currentDateTimeView.setText(format.format(new Date()));


                }catch(Exception e){
                    Toast.makeText(SettingsActivity.this,
                            ResourceStrings.getString(R.string.wrong_date_format), Toast.LENGTH_LONG).show();
                }


            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        if (dateFormatDlgView != null) {
            builder.setView(dateFormatDlgView);
        }

        final AlertDialog dialog = builder.create();

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // An empty pattern closes the dialog with a toast, while an invalid one further
                // down shows the toast and keeps the dialog open for correction.
                if (StringUtils.isNullOrEmpty(dateFormatEdit.getText().toString())) {
                    dialog.dismiss();
                    Toast.makeText(SettingsActivity.this,
                            ResourceStrings.getString(R.string.wrong_date_format), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean hasError = false;

                try{
                    SimpleDateFormat format = new SimpleDateFormat(dateFormatEdit.getText().toString(),
                            Locale.getDefault());

                    currentDateTimeView.setText(format.format(new Date()));

                }catch(Exception e){
                    Toast.makeText(SettingsActivity.this,
                            ResourceStrings.getString(R.string.wrong_date_format), Toast.LENGTH_LONG).show();
                    hasError = true;
                }

                // A valid pattern gets the loader's next id, is stored, becomes the selected
                // format and is shown once loadDateFormats rebuilds the spinner and selects the
                // stored id.
                if(!hasError) {
                    DateFormatLoader loader = new DateFormatLoader(SettingsActivity.this);
                    int newId = loader.getNextId();

                    DateFormatEntry newEntry = new DateFormatEntry();
                    newEntry.setPattern(dateFormatEdit.getText().toString());
                    newEntry.setId(newId);

                    loader.add(newEntry);
                    CameraSettings.setDateFormat(newId);
                    dialog.dismiss();
                    loadDateFormats();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Passes resume to the ad view when one is set, before the activity's own resume.
     */
    @Override
    public void onResume() {
        if(adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if(adView != null) {
            adView.destroy();
        }
        // Stops the Timer so no clock message is posted for a screen that is gone.
        clockTimer.cancel();
        super.onDestroy();
    }

    /**
     * Stores the extra text once more if it differs from the stored value, before the screen may
     * go to the background.
     */
    @Override
    public void onPause() {
        if(adView != null) {
            adView.pause();
        }

        if(extraTextEdit.getText() != null){
            String extraText = extraTextEdit.getText().toString();
            if(extraText != null && (!extraText.equals(CameraSettings.getExtraText())))
                CameraSettings.setExtraText(extraText);
        }
        super.onPause();
    }

    /**
     * Opens the system folder picker, limited to local storage and starting at the current folder
     * given as a file URI. The result is handled under REQUEST_OPEN_DOCUMENT_TREE.
     */
    private void pickPhotoDirectory() {
        Intent folderPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        folderPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        folderPickerIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(CameraSettings.getPhotoDirectory())));
        startActivityForResult(folderPickerIntent, REQUEST_OPEN_DOCUMENT_TREE);
    }

    /**
     * Opens the store listing for the package name from AppConfig through the market scheme, and
     * falls back to the store's web page in a browser when no app handles that scheme.
     */
    public void upgrade(View view){

        final String appPackageName = AppConfig.getStorePackageName(false);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + appPackageName)));
        }

    }
}
