/*
 * Stand-in for the AMap location SDK (not served by any registry): the location request of
 * activity/SupportCentersActivity, answered from Android's LocationManager. requestLocationData
 * takes the newest last known location of the enabled providers, looks up its place with
 * Geocoder off the main thread, and delivers it once to the listener on the main looper.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class LocationManagerProxy {

    /** Error code when no provider knows a location. */
    private static final int ERROR_NO_LOCATION = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** Whether GPS may be switched on; only last known locations are read, so GPS is never switched on. */
    public void setGpsEnable(boolean enable) {
    }

    /**
     * Delivers one location to listener. minTime and minDistance would pace further updates;
     * there are none. Throws SecurityException without a location permission.
     */
    public void requestLocationData(final String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        this.listener = listener;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String name : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(name);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        final Location found = newest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation location = found != null
                        ? new AMapLocation(found, lookUpAddress(found))
                        : new AMapLocation(provider, new AMapLocException(ERROR_NO_LOCATION, "No location is known"));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Not delivered once the caller has removed its listener.
                        if (LocationManagerProxy.this.listener == listener) {
                            listener.onLocationChanged(location);
                        }
                    }
                });
            }
        }).start();
    }

    /** The address Geocoder gives for location, or null when it gives none. */
    private Address lookUpAddress(Location location) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            // no geocoding service or no network: the place stays empty
        }
        return null;
    }

    public void removeUpdates(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void destroy() {
        listener = null;
    }
}
