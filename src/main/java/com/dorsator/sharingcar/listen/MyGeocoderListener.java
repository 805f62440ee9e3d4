/*
 * Turns geocoding search callbacks into a single address string for an OnGetAddressListener. On a
 * successful reverse search it takes the formatted address, cuts a fixed prefix, logs the result
 * and forwards it.
 */
package com.dorsator.sharingcar.listen;

import android.util.Log;

import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

public class MyGeocoderListener implements GeocodeSearch.OnGeocodeSearchListener {

    private OnGetAddressListener onGetAddressListener;

    public OnGetAddressListener getOnGetAddressListener() {
        return onGetAddressListener;
    }

    public void setOnGetAddressListener(OnGetAddressListener onGetAddressListener) {
        this.onGetAddressListener = onGetAddressListener;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Any result code other than 1000 returns at once, so on a failed search the listener is
        // never called.
        if (rCode != 1000) {
            return;
        }
        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
        String formatAddress = regeocodeAddress.getFormatAddress();
        // Strings shorter than 9 characters pass unchanged; longer ones lose their first 9. For
        // example, 15 characters leave the last 6, and exactly 9 characters leave an empty string.
        String address = formatAddress.length() < 9 ? formatAddress : formatAddress.substring(9);
        Log.e("HuancheActivity", "地址"+ address);
        // With no listener set, the address is only logged.
        if(onGetAddressListener!=null){
            onGetAddressListener.onGetAddress(address);
        }
    }

    /**
     * Forward geocoding results are ignored; only reverse lookups produce an address.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }
}
