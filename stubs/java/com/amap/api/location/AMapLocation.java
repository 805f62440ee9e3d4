// Stand-in for AMap's AMapLocation: AMap's location SDK needs AMap's servers and a device, which can't be had
// here. A fix from Android's LocationManager (errorCode 0, with the city from the Geocoder when it knows it),
// or a non-zero errorCode and its text when there is none.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final int errorCode;
    private final String errorInfo;
    private final String city;

    AMapLocation(Location fix, String city) {
        super(fix);
        this.errorCode = 0;
        this.errorInfo = "success";
        this.city = city;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.city = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }
}
