// Stand-in for AMap's RegeocodeQuery: AMap's search SDK needs AMap's servers, which can't be had here.
// Android's Geocoder takes no radius or coordinate type, so only the point is used.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

    final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }
}
