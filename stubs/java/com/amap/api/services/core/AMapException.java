// Stand-in for AMap's search exception: AMap's search SDK needs AMap's servers, which can't be had here.
// ToastUtil builds it from an error text and reads that text back with getMessage().
package com.amap.api.services.core;

public class AMapException extends Exception {

    public AMapException(String errorMessage) {
        super(errorMessage);
    }
}
