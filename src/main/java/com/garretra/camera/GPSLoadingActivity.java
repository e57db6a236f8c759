/*
 * Waits for a GPS fix behind a loading dialog before opening AACameraActivity. startLocating
 * registers a GNSS status callback and GPS location updates, then shows a LoadingDialog that uses
 * this activity both as its condition, through isLoaded, and as its listener. The fixed flag is
 * set by incoming locations or the first fix, and it is recomputed on each satellite status. When
 * the dialog reports finished, updates are removed and the camera activity starts with this
 * activity's extras. When it reports failure, the state is reset and a message dialog is shown.
 */
package com.garretra.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.LoadingCondition;
import com.garretra.middletier.ui.LoadingDialog;
import com.garretra.middletier.ui.LoadingListener;
import com.garretra.middletier.ui.MessageDialog;
import com.garretra.middletier.utility.Logger;
import com.garretra.timestampcamera.trial.R;

public class GPSLoadingActivity extends AppCompatActivity implements LocationListener,
        LoadingCondition, LoadingListener {

    private LocationManager locationManager;
    /**
     * Read by isLoaded; written from the location and GNSS callbacks, and cleared by startLocating
     * and onLoadingFailed.
     */
    private boolean fixed = false;
    private Location lastLocation = null;
    private LoadingDialog loadingDialog;
    private GnssStatus.Callback gnssCallback;

    /**
     * elapsedRealtime of the last location, 0 until one arrives; the satellite callback measures
     * the 5000 ms window from it.
     */
    private long lastFixTime = 0;
    private String TAG = GPSLoadingActivity.class.getSimpleName();

    @SuppressLint("MissingPermission")
    private void startLocating() {
        fixed = false;
        lastFixTime = 0;
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // When the GPS provider is off, no listeners and no dialog are set up; the user is sent to
        // the location settings screen instead.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Before any location arrives, satellite status changes nothing, so only
                    // onFirstFix or a location can set the flag first. After that, the flag stays
                    // true only if the last location is under 5000 ms old: a location at 10000 ms
                    // and a status at 14000 ms give true, while a status at 16000 ms gives false.
                    if (lastLocation == null)
                        return;
                    fixed = SystemClock.elapsedRealtime() - lastFixTime < 5000;

                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    fixed = true;
                }
            };
            locationManager.registerGnssStatusCallback(gnssCallback);
            // Asks for GPS updates at most about every 1000 ms with no minimum distance.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0,
                    GPSLoadingActivity.this);
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCondition(this);
            loadingDialog.setListener(this);
            loadingDialog.show(ResourceStrings.getString(R.string.loading),
                    new View.OnClickListener() {
                        // The dialog's button stops both listeners and drops the dialog; the
                        // activity itself stays open.
                        @Override
                        public void onClick(View v) {
                            locationManager.removeUpdates(GPSLoadingActivity.this);
                            locationManager.unregisterGnssStatusCallback(gnssCallback);

                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    });

        } else {
            Toast.makeText(this, ResourceStrings.getString(R.string.gps_unAvailable),
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        startLocating();

    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        fixed = true;
        lastFixTime = SystemClock.elapsedRealtime();
        Logger.log(TAG, "onLocationChanged");
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public boolean isLoaded() {
        return fixed;
    }

    @Override
    public void onLoadingFailed() {
        // Clears the fix and the last location and stops both listeners; the message dialog is
        // skipped when the activity is already finishing.
        fixed = false;
        lastLocation = null;
        locationManager.removeUpdates(GPSLoadingActivity.this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        if (!isFinishing()) {
            new MessageDialog(this)
                    .show(ResourceStrings.getString(android.R.string.ok));
        }
    }

    @Override
    public void onLoadingFinished() {
        // Both listeners are removed before leaving, and the incoming extras are passed on to the
        // camera activity unchanged.
        locationManager.removeUpdates(GPSLoadingActivity.this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        Intent intent = new Intent(this, AACameraActivity.class);

        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
