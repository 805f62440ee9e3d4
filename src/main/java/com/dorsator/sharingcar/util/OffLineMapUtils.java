/*
 * Builds the offline-map cache folder under external storage, creating it if needed.
 */
package com.dorsator.sharingcar.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OffLineMapUtils {

    public static String getSdCacheDir(Context context){
        // Only mounted external storage is used.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File sdCardDir = android.os.Environment.getExternalStorageDirectory();
            File amapDir = new File(sdCardDir, "amapsdk");

            if(!amapDir.exists()){
                // mkdir creates a single level, so the parent must exist before the nested folder
                // is made below.
                amapDir.mkdir();
            }
            File offlineMapDir = new File(amapDir, "offlineMap");

            if(!offlineMapDir.exists()){
                offlineMapDir.mkdir();
            }
            // The trailing slash lets callers append a file name directly.
            return offlineMapDir.toString() + "/";
        }
        // An empty string signals that storage is not mounted.
        return  "";
    }
}
