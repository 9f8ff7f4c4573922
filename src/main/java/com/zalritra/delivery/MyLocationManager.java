package com.zalritra.delivery;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Singleton around the system LocationManager. It asks for GPS and network location updates,
 * each only when the matching location permission is granted, until destroyLocationManager
 * removes them.
 */
public class MyLocationManager {

    /**
     * Receives each new location. TimerService implements it.
     */
    public interface LocationCallBack {
        /**
         * Called on the main thread, because the updates are requested on the main looper.
         */
        void onCurrentLocation(Location location);
    }

    /**
     * Receives each new location. The proof-of-delivery screens implement it.
     */
    public interface OPLocationUpdateListener {
        void onNewLocationUpdate(Location location);
    }

    /**
     * Told of the GPS provider's state ("enabled" or "disabled"). OPGpsProviderChangeReceiver implements it.
     */
    public interface OPProviderChangeListener {
        void onProviderStateChange(String providerState);
    }

    private static final String TAG = "MyLocationManager";

    // Same pace as TimerService's fused location request: at most one update every 10 s.
    private static final long MIN_TIME_MS = 10000;
    /**
     * Zero means no distance filter: updates come on time alone, even while the device stands
     * still.
     */
    private static final float MIN_DISTANCE_M = 0;

    /**
     * Guarded by the class lock: getInstance is static synchronized, and destroyLocationManager
     * locks the class too.
     */
    private static MyLocationManager instance;

    private final LocationManager locationManager;

    private LocationCallBack locationCallBack;

    private OPLocationUpdateListener locationUpdateListener;

    /**
     * One listener serves both providers, so with both registered up to two updates arrive per 10
     * s, one from each; getProvider tells them apart. Both targets get the same Location object.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged: " + location.getProvider() + " " + location.getLatitude() + ", " + location.getLongitude());
            if (locationCallBack != null) {
                locationCallBack.onCurrentLocation(location);
            }
            if (locationUpdateListener != null) {
                locationUpdateListener.onNewLocationUpdate(location);
            }
        }

        // The three methods below are abstract before API 30, so they stay for older devices.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized MyLocationManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to the Activity that
            // first asked for it.
            instance = new MyLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private MyLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Permissions are read only here. One granted later takes effect only after
        // destroyLocationManager and a new getInstance. With neither granted, no callback ever
        // fires.
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // GPS needs the fine permission; the network provider works with either one.
        if (fine) {
            requestUpdates(LocationManager.GPS_PROVIDER);
        }
        if (fine || coarse) {
            requestUpdates(LocationManager.NETWORK_PROVIDER);
        }
    }

    private void requestUpdates(String provider) {
        try {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A revoked permission or a device without this provider: the other provider may still work.
            Log.d(TAG, "requestUpdates: no updates from " + provider + ": " + e.getMessage());
        }
    }

    /** Hands each new location on to the callback (TimerService). */
    public void setLocationCallBack(LocationCallBack locationCallBack) {
        this.locationCallBack = locationCallBack;
    }

    /** Hands each new location on to the open proof-of-delivery screen as well. */
    public void setLocationUpdateListener(OPLocationUpdateListener locationUpdateListener) {
        this.locationUpdateListener = locationUpdateListener;
    }

    /** Stops handing locations on to this screen, unless another one has taken its place. */
    public void removeLocationUpdateListener(OPLocationUpdateListener locationUpdateListener) {
        if (this.locationUpdateListener == locationUpdateListener) {
            this.locationUpdateListener = null;
        }
    }

    /** "enabled" while the GPS provider is on, else "disabled". */
    public String getProviderState() {
        // Only the GPS provider counts; the network provider's state plays no part.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "enabled" : "disabled";
    }

    /**
     * Removes the location updates and drops the instance, so the next getInstance asks again.
     */
    public void destroyLocationManager() {
        // After this the instance delivers nothing more, even to a caller that still holds it.
        locationManager.removeUpdates(locationListener);

        synchronized (MyLocationManager.class) {
            // An older instance destroyed late must not drop a newer one that getInstance has
            // since made.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
