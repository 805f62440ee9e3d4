package com.dorsator.sharingcar.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts need a thread with a Looper, normally the main thread.
 */
public class ToastUtil {
    public static void shortToast(Context context,String content){
        Toast.makeText(context,content,Toast.LENGTH_SHORT).show();
    }
    public static void longToast(Context context,String content){
        Toast.makeText(context,content,Toast.LENGTH_LONG).show();
    }

}
