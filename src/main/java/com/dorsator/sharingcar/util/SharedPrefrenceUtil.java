/*
 * Static helpers that read and write typed values in one private SharedPreferences file named by
 * tag. Each call fetches the preferences again from the given context. Writes use commit, which
 * stores the value to disk synchronously before returning, so they block the calling thread. Reads
 * return the given default when the key is absent.
 */
package com.dorsator.sharingcar.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefrenceUtil {

    /**
     * All methods share this file name, so one key stored through two different typed setters
     * overwrites itself, and reading it as the other type throws ClassCastException.
     */
    static final String tag="sharingCar_config";

    public static void putBoolean(Context context, String key, boolean value){

        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        // commit returns whether the write succeeded, but that result is discarded here.
        sp.edit().putBoolean(key, value).commit();
    }

    public  static boolean getBoolean(Context context,String key,boolean defaultVal){
        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        return sp.getBoolean(key,defaultVal);
    }

    public static void putString(Context context, String key, String value){

        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();

    }

    public  static String getString(Context context,String key,String defaultVal){

        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        return sp.getString(key,defaultVal);
    }

    public static void putInt(Context context, String key, int value){
        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    public  static int getInt(Context context,String key,int defaultVal){
        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        return sp.getInt(key,defaultVal);
    }

    public static void putLong(Context context, String key, long value){
        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        sp.edit().putLong(key, value).commit();
    }

    public  static long getLong(Context context,String key,long defaultVal){
        SharedPreferences sp = context.getSharedPreferences(tag,
                Context.MODE_PRIVATE);
        return sp.getLong(key,defaultVal);
    }
}
