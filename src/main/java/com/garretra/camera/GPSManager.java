/*
 * Runs as a started service that keeps a partial wake lock for its whole life and tracks GPS,
 * relaying each location and each loss of fix to one static LocationCallback. onCreate takes the
 * wake lock and calls restartTracking, which resets the fix state and registers a GNSS status
 * callback and GPS location updates. onDestroy removes them, releases the lock and clears the
 * running flag. listener, gpsFixed and serviceRunning are static, so other code shares them and
 * they keep their values apart from any instance.
 */
package com.garretra.camera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

public class GPSManager extends Service implements LocationListener {

    private static String TAG = GPSManager.class.getSimpleName();

    private LocationManager locationManager;

    /**
     * Single slot: setListener replaces any earlier callback, and null stops all relaying.
     */
    private static LocationCallback listener;

    private boolean stopped = false;

    /**
     * Set true by a location or the first fix, recomputed on each satellite status once a location
     * exists, and cleared by restartTracking.
     */
    private static boolean gpsFixed= false;

    private Location lastLocation;
    private PowerManager.WakeLock wakeLock;
    private static boolean serviceRunning = false;
    private long lastFixTime = 0;
    /**
     * Satellite total from the latest status; the listener receives it only when the fix is found
     * stale.
     */
    private int satelliteCount = 0;
    private GnssStatus.Callback gnssCallback;
    private final IBinder binder = new LocalBinder();


    public static void setListener(LocationCallback callback) {
        listener = callback;
    }

    @SuppressLint("MissingPermission")
    public void registerGpsCallbacks() {
        gnssCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                satelliteCount = status.getSatelliteCount();
                if (lastLocation != null) {
                    // Counts as fixed only if a location arrived in the last 5000 ms. When that is
                    // stale, the listener gets onFixLost and then the satellite count, in that
                    // order.
                    gpsFixed = SystemClock.elapsedRealtime() - lastFixTime < 5000;
                    if (!gpsFixed) {
                        if (listener != null) {
                            listener.onFixLost();
                            listener.onSatelliteCount(satelliteCount);
                        }
                    }
                }

            }

            @Override
            public void onFirstFix(int ttffMillis) {
                gpsFixed = true;
            }
        };

        locationManager.registerGnssStatusCallback(gnssCallback);
        // A minimum time and distance of 0 ask for every GPS update the provider delivers.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    public void stopLocationUpdates() {
        // Guard so repeated calls do not remove updates twice. onCreate registered them whether
        // or not GPS was enabled then, so they are always removed.
        if (stopped)
            return;
        locationManager.removeUpdates(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        stopped = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        lastFixTime = SystemClock.elapsedRealtime();
        // Each location refreshes lastFixTime, which restarts the 5000 ms window in the status
        // callback: a location at 20000 ms keeps the fix until a status arrives at 25000 ms or
        // later.
        gpsFixed = true;
        if (listener != null) {
            listener.onLocationChanged(location);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null leaves starting the service as the only way to
        // use it.
        return null;
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        PowerManager powerManager = (PowerManager) getSystemService(
                POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyWakeLock");

        // Acquired without a timeout and held until onDestroy releases it.
        wakeLock.acquire();
        restartTracking();
    }

    public void restartTracking() {
        gpsFixed = false;
        // Clearing stopped lets a later stopLocationUpdates remove the new registrations.
        stopped = false;
        lastFixTime = 0;
        registerGpsCallbacks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The running flag is set on every start request; START_STICKY asks the system to recreate
        // the service if its process is killed.
        GPSManager.setServiceRunning(true);
        return START_STICKY;
    }


    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    public class LocalBinder extends Binder {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        if (wakeLock != null)
            wakeLock.release();
        GPSManager.setServiceRunning(false);
        super.onDestroy();
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static void setServiceRunning(boolean serviceRunning) {
        GPSManager.serviceRunning = serviceRunning;

    }
}
