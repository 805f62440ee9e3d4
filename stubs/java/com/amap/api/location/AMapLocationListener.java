// Stand-in for AMap's location listener: AMap's location SDK needs AMap's servers and a device, which can't be
// had here (see AMapLocationClient).
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
