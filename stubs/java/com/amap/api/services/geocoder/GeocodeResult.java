// Stand-in for AMap's GeocodeResult: AMap's search SDK needs AMap's servers, which can't be had here. The screens
// only name it in onGeocodeSearched, which the stand-in never calls (they ask for no forward geocoding).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
