// Stand-in for AMap's RegeocodeAddress: AMap's search SDK needs AMap's servers, which can't be had here.
// Filled from an android.location.Address: its address lines joined, and its locality as the city.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private final String formatAddress;
    private final String city;

    RegeocodeAddress(String formatAddress, String city) {
        this.formatAddress = formatAddress;
        this.city = city;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCity() {
        return city;
    }
}
