// Stand-in for AMap's AMapLocationClient: AMap's location SDK needs AMap's servers and a device, which can't be
// had here. It hands on to Android's LocationManager: the newest last known fix of all providers (the city from
// android.location.Geocoder), read on a worker thread and delivered to the listener on the main thread.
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

/**
 * Reports only the newest last known fix among the providers, never asking for a fresh one, unlike
 * AMap's client, which works out a new position; stopLocation bumps run so that reads already
 * under way are dropped, and each delivery schedules the next one 2 s later unless
 * onceLocationLatest is set.
 */
public class AMapLocationClient {

    private static final long INTERVAL_MS = 2000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private int run;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            final int thisRun = run;
            new Thread(() -> {
                final AMapLocation location = lastKnown();
                main.post(() -> {
                    if (thisRun != run) {
                        return;
                    }
                    if (listener != null) {
                        listener.onLocationChanged(location);
                    }
                    if (thisRun == run && !option.onceLocationLatest) {
                        main.postDelayed(locate, INTERVAL_MS);
                    }
                });
            }).start();
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        locate.run();
    }

    public void stopLocation() {
        run++;
        main.removeCallbacks(locate);
    }

    private AMapLocation lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(12, "缺少定位权限: " + e.getMessage());
        }
        if (newest == null) {
            return new AMapLocation(13, "定位失败，没有可用的位置");
        }
        String city = null;
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                city = addresses.get(0).getLocality();
            }
        } catch (IOException | IllegalArgumentException e) {
            // no city then; the fix itself stands
        }
        return new AMapLocation(newest, city);
    }
}
