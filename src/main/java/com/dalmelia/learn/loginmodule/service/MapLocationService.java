/*
 * Registering on bind starts GPS and network location updates and immediately reports the newest
 * cached fix. Each fix is turned into an address by Geocoder on a worker thread. The result is
 * then posted to the main thread, where it is stored as the last result and handed to the current
 * MapData. setMapData replays the last result to a newly set receiver, so a client that sets its
 * receiver after a fix still gets one. Unbinding drops the receiver and stops updates.
 */
package com.dalmelia.learn.loginmodule.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * A bound service that reports where the device is, through Android's location API: the position
 * and its address (getMapData) and whether it lies in China (getInOrForeign: 1 China, 2 abroad).
 * Answers come on the main thread, to the MapData last set on the binder, and again for each new fix.
 */
public class MapLocationService extends Service {

    private static final String TAG = "MapLocationService";
    /** 0: not known yet. */
    public static final int PLACE_UNKNOWN = 0;
    public static final int PLACE_CHINA = 1;
    public static final int PLACE_FOREIGN = 2;
    /**
     * Passed to requestLocationUpdates: a new fix is wanted at most every 60 s and only after
     * moving about 500 m.
     */
    private static final long MIN_TIME_MS = 60000L;
    private static final float MIN_DISTANCE_M = 500f;

    /**
     * Every delivery to MapData goes through this handler, so callbacks always run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MapDataBinder mBinder = new MapDataBinder();
    private LocationManager mLocationManager;
    /**
     * True once at least one provider has been registered; it makes startLocating run only once
     * and lets stopLocating skip removeUpdates when nothing was registered.
     */
    private boolean mListening = false;
    /**
     * Set by setMapData and read later inside runnables posted to the main thread; volatile makes
     * a new receiver visible to those reads.
     */
    private volatile MapData mMapData;
    /**
     * Written only on the main thread after each geocode, and kept so setMapData can replay the
     * latest position.
     */
    private LocationResult mLastResult;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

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

    @Override
    public IBinder onBind(Intent intent) {
        startLocating();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the receiver first means geocodes still in flight deliver to nobody. Returning
        // false means onRebind is not called on a later bind, so onBind runs again.
        mMapData = null;
        stopLocating();
        return false;
    }

    @Override
    public void onDestroy() {
        stopLocating();
        super.onDestroy();
    }

    private void startLocating() {
        if (mListening) {
            return;
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        // Of the cached fixes from all providers, the one with the newest timestamp wins.
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                // Skips providers the device does not have instead of letting them throw.
                if (!mLocationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
                // The passive provider is only read for its cached fix and never registered for
                // updates.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
                            mLocationListener, Looper.getMainLooper());
                    mListening = true;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission for " + provider);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no provider " + provider);
            }
        }
        // Reports the cached fix straight away so the client need not wait up to a minute for the
        // first update.
        if (best != null) {
            onNewLocation(best);
        }
    }

    private void stopLocating() {
        if (mLocationManager != null && mListening) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                // nothing registered
            }
        }
        mListening = false;
    }

    /** Looks the address up off the main thread, then reports on it. */
    private void onNewLocation(final Location location) {
        // Prefers the application context for Geocoder, so the worker thread does not hold on to
        // the service itself.
        final Context context = getApplicationContext() != null ? getApplicationContext() : this;
        // Geocoder.getFromLocation blocks, so each fix gets its own thread; the lookup must not
        // run on the main thread, where listener callbacks arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LocationResult result = resolve(context, location.getLatitude(), location.getLongitude());
                // Switching back to the main thread keeps all writes to mLastResult and every
                // MapData callback on one thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLastResult = result;
                        // The receiver is read at delivery time, not when the fix arrived, so a
                        // receiver replaced in between gets the result, and null after unbind
                        // means nothing is sent.
                        deliver(result, mMapData);
                    }
                });
            }
        }, "MapLocationService-geocode").start();
    }

    static LocationResult resolve(Context context, double latitude, double longitude) {
        LocationResult r = new LocationResult();
        r.latitude = latitude;
        r.longitude = longitude;
        try {
            if (Geocoder.isPresent()) {
                // One address is enough; only the best match is used.
                List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    r.countryCode = nz(a.getCountryCode());
                    r.country = nz(a.getCountryName());
                    r.province = nz(a.getAdminArea());
                    r.city = nz(a.getLocality());
                    r.district = nz(a.getSubLocality());
                    r.cityCode = nz(a.getPostalCode());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no address for " + latitude + "," + longitude + ": " + e);
        }
        // A country code decides first: "CN" gives PLACE_CHINA and any other code gives
        // PLACE_FOREIGN. Without one, the coordinate box decides, so place is never PLACE_UNKNOWN
        // after resolve. For example, 39.9, 116.4 lies inside the box (China), while 35.7, 139.7
        // fails the longitude limit of 135.1 (abroad).
        if (!r.countryCode.isEmpty()) {
            r.place = "CN".equalsIgnoreCase(r.countryCode) ? PLACE_CHINA : PLACE_FOREIGN;
        } else {
            r.place = isInChinaArea(latitude, longitude) ? PLACE_CHINA : PLACE_FOREIGN;
        }
        return r;
    }

    /** A rough box around mainland China, used when no address is to be had. */
    static boolean isInChinaArea(double latitude, double longitude) {
        return latitude >= 18.0 && latitude <= 53.6 && longitude >= 73.5 && longitude <= 135.1;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Does nothing until both a result and a receiver exist.
     */
    private static void deliver(LocationResult r, MapData mapData) {
        if (r == null || mapData == null) {
            return;
        }
        // The cityCode argument carries the address's postal code, and each string is "" when the
        // address lacks it.
        mapData.getMapData(r.latitude, r.longitude, r.province, r.district, r.countryCode, r.country,
                r.cityCode, r.city);
        // The region verdict is sent after the position, so a client receiving it already has the
        // address.
        mapData.getInOrForeign(r.place);
    }

    /**
     * String fields start as "" and are filled through nz, so receivers never get null strings.
     */
    static class LocationResult {
        double latitude;
        double longitude;
        String province = "";
        String district = "";
        String countryCode = "";
        String country = "";
        String cityCode = "";
        String city = "";
        int place = PLACE_UNKNOWN;
    }

    public class MapDataBinder extends Binder {
        /**
         * Where the answers go; a position already known is reported at once.
         */
        public void setMapData(MapData mapData) {
            mMapData = mapData;
            // Snapshot of the latest result, taken at the moment the receiver is set.
            final LocationResult known = mLastResult;
            if (known != null && mapData != null) {
                final MapData target = mapData;
                // Posted instead of called directly, so the replay also arrives on the main thread
                // even when setMapData is called from elsewhere.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(known, target);
                    }
                });
            }
        }
    }

    public interface MapData {
        void getMapData(double latitude, double longitude, String province, String district,
                        String countryCode, String country, String cityCode, String city);

        /** 0 unknown, 1 China, 2 abroad. */
        void getInOrForeign(int localPlace);
    }
}
