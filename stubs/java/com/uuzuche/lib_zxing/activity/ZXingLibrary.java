// Stand-in for lib_zxing's ZXingLibrary: the real one sizes the camera preview of its QR scanner, and a camera
// can't be had here. The stand-in scanner (CaptureActivity) has no preview, so there is nothing to size.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    public static void initDisplayOpinion(Context context) {
    }
}
