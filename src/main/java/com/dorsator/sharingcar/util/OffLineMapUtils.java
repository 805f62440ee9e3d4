package com.dorsator.sharingcar.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OffLineMapUtils {

    public static String getSdCacheDir(Context context){
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File file = android.os.Environment.getExternalStorageDirectory();
            File file2 = new File(file, "amapsdk");

            if(!file2.exists()){
                file2.mkdir();
            }
            File file3 = new File(file2, "offlineMap");

            if(!file3.exists()){
                file3.mkdir();
            }
            return file3.toString() + "/";
        }
        return  "";
    }
}
