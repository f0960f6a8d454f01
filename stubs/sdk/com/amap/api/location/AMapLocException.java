/*
 * Stand-in for the AMap location SDK (not served by any registry): the outcome code of a location
 * request, as activity/SupportCentersActivity reads it. 0 = a location is known.
 */
package com.amap.api.location;

public class AMapLocException extends Exception {

    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
