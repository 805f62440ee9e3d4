package com.dorsator.sharingcar.util;

/**
 * Bytes as hex text, for logging frames.
 */
public class XtoX {

    public static String byte2str(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
