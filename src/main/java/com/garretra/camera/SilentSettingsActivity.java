/*
 * Lets the user choose the photo folder, vibration on capture, photo rotation and what the volume
 * keys do, and shows a banner ad when ads are on. The intent's "supportExposure" and "supportZoom"
 * extras, false when missing, decide which volume-key rows exist and how a row position maps to
 * the three CameraSettings volume-key flags. The folder is picked in SelectFolderActivity, whose
 * result returns through onActivityResult under folderRequestCode.
 */
package com.garretra.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.SelectFolderActivity;
import com.garretra.timestampcamera.trial.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Settings screen. Each control writes its CameraSettings value at once, so nothing needs saving on
 * exit.
 */
public class SilentSettingsActivity extends AppCompatActivity {
    /**
     * Tags the folder picker request so onActivityResult can tell its result apart.
     */
    private static int folderRequestCode = 1001;
    private TextView folderText;
    private Spinner volumeKeySpinner;
    private CheckBox vibrationBox;
    private CheckBox rotateBox;
    /**
     * Both default to false, so a launch without extras offers only none and shutter.
     */
    private boolean supportExposure = false;
    private boolean supportZoom = false;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_silent_settings);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();

        // getExtras returns null when the intent carries no extras, hence the check.
        if (getIntent().getExtras()!=null)
        {
            supportExposure = getIntent().getExtras().getBoolean("supportExposure", false);
            supportZoom = getIntent().getExtras().getBoolean("supportZoom", false);
        }

        folderText = (TextView)this.findViewById(R.id.textViewPhotoDirectory);
        folderText.setText(CameraSettings.getPhotoDirectory());

        RelativeLayout photoFolderLayout = (RelativeLayout)this.findViewById(R.id.relativeLayoutPhotoFolder);
        volumeKeySpinner = (Spinner)this.findViewById(R.id.spinnerVolumeKeyUsage);

        vibrationBox = (CheckBox)this.findViewById(R.id.checkBoxVibration);
        // The listener is attached before setChecked, so the setChecked below fires it only when
        // the stored value differs from the box's initial state, and then it just writes that
        // value back.
        vibrationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CameraSettings.setVibrateOnPictureTaken(isChecked);
            }
        });
        vibrationBox.setChecked(CameraSettings.isVibrateOnPictureTaken());


        rotateBox = (CheckBox)this.findViewById(R.id.checkBoxRotatePhoto);
        rotateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CameraSettings.setRotatePhoto(isChecked);
            }
        });
        rotateBox.setChecked(CameraSettings.isRotatePhoto());

        photoFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SelectFolderActivity reports its choice in the "selectedDirectory" extra, which
                // onActivityResult reads.
                Intent folderIntent = new Intent(
                        getBaseContext(),
                        SelectFolderActivity.class);
                startActivityForResult(folderIntent, folderRequestCode);
            }
        });

        String[] items;
        // Rows keep one fixed order, none, shutter, exposure, zoom, leaving out what the camera
        // lacks: exposure, when present, is index 2, and zoom is index 3 with exposure or index 2
        // without it.
        if (supportExposure && supportZoom) {
            items = new String[]{
                    ResourceStrings.getString(R.string.none),
                    ResourceStrings.getString(R.string.volume_key_as_shutter),
                    ResourceStrings.getString(R.string.volume_key_as_exposure),
                    ResourceStrings.getString(R.string.volume_key_as_zoom)};
        } else if (supportExposure){
            items = new String[]{
                    ResourceStrings.getString(R.string.none),
                    ResourceStrings.getString(R.string.volume_key_as_shutter),
                    ResourceStrings.getString(R.string.volume_key_as_exposure)};
        }else if (supportZoom){
            items = new String[]{
                    ResourceStrings.getString(R.string.none),
                    ResourceStrings.getString(R.string.volume_key_as_shutter),
                    ResourceStrings.getString(R.string.volume_key_as_zoom)};
        }else{
            items = new String[]{
                    ResourceStrings.getString(R.string.none),
                    ResourceStrings.getString(R.string.volume_key_as_shutter)};
        }


        ArrayAdapter<String> volumeKeyAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The platform drop-down row is a TextView, so the cast holds.
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;

                // let long entries wrap in the drop-down list
                tv.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted, so it runs on the UI thread after the row has been handed back
                        // to the spinner.
                        tv.setSingleLine(false);
                    }
                });

                return v;
            }
        };

        volumeKeyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        volumeKeySpinner.setAdapter(volumeKeyAdapter);
        volumeKeySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                // Each branch sets all three flags, so at most one is true afterwards. Position 2
                // means exposure when it is supported and zoom otherwise: with only zoom supported
                // the list is none, shutter, zoom, and picking index 2 sets zoom true and the
                // other two false.
                if(position == 0 ) {
                    CameraSettings.setVolumeKeyAsExposure(false);
                    CameraSettings.setVolumeKeyAsShutter(false);
                    CameraSettings.setVolumeKeyAsZoom(false);
                }else if(position == 1 ) {
                    CameraSettings.setVolumeKeyAsExposure(false);
                    CameraSettings.setVolumeKeyAsZoom(false);
                    CameraSettings.setVolumeKeyAsShutter(true);
                }else if(position == 2 ) {
                    if (supportExposure) {
                        CameraSettings.setVolumeKeyAsExposure(true);
                        CameraSettings.setVolumeKeyAsShutter(false);
                        CameraSettings.setVolumeKeyAsZoom(false);
                    }else{
                        CameraSettings.setVolumeKeyAsExposure(false);
                        CameraSettings.setVolumeKeyAsShutter(false);
                        CameraSettings.setVolumeKeyAsZoom(true);
                    }
                }else if(position == 3 ) {
                    // Index 3 exists only when both features are supported, and it is always zoom.
                    CameraSettings.setVolumeKeyAsExposure(false);
                    CameraSettings.setVolumeKeyAsShutter(false);
                    CameraSettings.setVolumeKeyAsZoom(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });


        //setup volume key usage
        if (CameraSettings.isVolumeKeyAsExposure() && supportExposure)
            volumeKeySpinner.setSelection(2);
        else if(CameraSettings.isVolumeKeyAsShutter())
            volumeKeySpinner.setSelection(1);
        else if (CameraSettings.isVolumeKeyAsZoom() && supportZoom) {
            // Zoom is at index 3 only when exposure comes before it. In the zoom-only list (none,
            // shutter, zoom) it is index 2. setSelection fires onItemSelected, which writes the
            // same flags back. A mode that has no row with this camera shows as none (index 0).
            if (supportExposure)
                volumeKeySpinner.setSelection(3);
            else
                volumeKeySpinner.setSelection(2);
        }else
            volumeKeySpinner.setSelection(0);




        // adView stays null when ads are off, which onResume, onPause and onDestroy check.
        if(AppConfig.showAds) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            LinearLayout adsLayout = (LinearLayout) findViewById(R.id.layoutAds);
            // The banner is added to layoutAds before the load starts.
            adsLayout.addView(adView);

            // DEVICE_ID_EMULATOR makes emulators get test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }

    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        // Results of other requests and cancelled picks leave the folder unchanged.
        if (requestCode == folderRequestCode
                && resultCode == RESULT_OK) {
            // Read through getExtras, so an OK result has to carry "selectedDirectory".
            String result =
                    (String) data.getExtras().get(
                            "selectedDirectory");
            CameraSettings.setPhotoDirectory(result);
            // A plain folder turns document-tree mode off, as in SettingsActivity
            CameraSettings.setUsingDocumentTree(false);
            folderText.setText(result);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always returns RESULT_OK with an empty Intent, so the caller can't tell from the
        // result whether anything changed.
        this.setResult(RESULT_OK, new Intent());
        super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView!=null)
            adView.resume();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy, the reverse
        // of onResume, where super runs first.
        if(adView!=null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(adView!=null)
            adView.destroy();
        super.onDestroy();
    }
}
