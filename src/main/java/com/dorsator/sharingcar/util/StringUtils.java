package com.dorsator.sharingcar.util;

import android.content.Context;

import java.util.Calendar;

/**
 * Hex and byte helpers for the car's command frame (see SendDataUtil), and size conversion.
 */
public class StringUtils {

    /** Each character as its two-digit hex code, e.g. "AB" -> "4142". */
    public static String ASCII2HexStr(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(String.format("%02X", s.charAt(i) & 0xff));
        }
        return sb.toString();
    }

    /** The bytes of a text of hex pairs. */
    public static byte[] hex2Byte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A 16-bit value as two bytes, high byte first. */
    public static byte[] geValToByte(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** The local time as year-2000, month 1-12, day, hour, minute, second. */
    public static byte[] getTimeByte(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new byte[]{
                (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)};
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
