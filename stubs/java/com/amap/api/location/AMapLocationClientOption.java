// Stand-in for AMap's AMapLocationClientOption: AMap's location SDK needs AMap's servers and a device, which can't
// be had here. Only the setters the screens call. The stand-in asks no server and keeps no cache of its own, so
// the HTTP timeout and cache switch are only kept; Hight_Accuracy means every provider of the LocationManager.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocationLatest;
    long httpTimeOut = 30000;
    boolean locationCacheEnable = true;

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** true: one fix, then no more; false: a fix every 2 s until stopLocation. */
    public void setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
    }

    public void setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
    }
}
