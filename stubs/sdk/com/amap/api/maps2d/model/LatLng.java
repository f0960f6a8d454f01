/*
 * Stand-in for the AMap 2D map SDK's LatLng (not served by any registry): a point in degrees,
 * latitude first, as the app's callers build it.
 */
package com.amap.api.maps2d.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
