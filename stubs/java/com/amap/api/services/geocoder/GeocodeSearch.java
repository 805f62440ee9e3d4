// Stand-in for AMap's GeocodeSearch: AMap's search SDK needs AMap's servers, which can't be had here. Reverse
// geocoding hands on to android.location.Geocoder on a worker thread; the listener gets, on the main thread,
// the address with code 1000, or a null result with 1902 (the Geocoder failed: IOException), 1901 (bad point:
// IllegalArgumentException) or 1900 (no address known), the codes ToastUtil names.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(() -> {
            RegeocodeResult result = null;
            int code;
            try {
                List<Address> found = new Geocoder(context)
                        .getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1);
                if (found == null || found.isEmpty()) {
                    code = 1900;
                } else {
                    Address a = found.get(0);
                    StringBuilder lines = new StringBuilder();
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                        lines.append(a.getAddressLine(i));
                    }
                    result = new RegeocodeResult(new RegeocodeAddress(lines.toString(), a.getLocality()));
                    code = 1000;
                }
            } catch (IOException e) {
                code = 1902;
            } catch (IllegalArgumentException e) {
                code = 1901;
            }
            final RegeocodeResult answer = result;
            final int rCode = code;
            main.post(() -> {
                if (listener != null) {
                    listener.onRegeocodeSearched(answer, rCode);
                }
            });
        }).start();
    }
}
