/*
 * Stand-in for the AMap location SDK (not served by any registry): a location with the place it
 * lies in. Country, province and city come from android.location.Geocoder's address (empty when
 * there is none); Geocoder has no city code, so that stays empty.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {

    private final AMapLocException exception;
    private String country = "";
    private String province = "";
    private String city = "";
    private String cityCode = "";

    /** A known location; address may be null when no place was found for it. */
    AMapLocation(Location location, Address address) {
        super(location);
        exception = new AMapLocException(0, null);
        if (address != null) {
            country = orEmpty(address.getCountryName());
            province = orEmpty(address.getAdminArea());
            city = orEmpty(address.getLocality());
        }
    }

    /** No location: only the failure is filled in. */
    AMapLocation(String provider, AMapLocException exception) {
        super(provider);
        this.exception = exception;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }
}
