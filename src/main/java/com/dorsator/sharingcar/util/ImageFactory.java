package com.dorsator.sharingcar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Loads, shrinks and encodes a photo for upload.
 */
public class ImageFactory {

    public static Bitmap getBitmap(String imgPath) {
        return BitmapFactory.decodeFile(imgPath);
    }

    /** Scales the image down to fit within pixelW x pixelH, keeping its aspect ratio. */
    public static Bitmap ratio(Bitmap image, float pixelW, float pixelH) {
        float scale = Math.min(pixelW / image.getWidth(), pixelH / image.getHeight());
        if (scale >= 1f) {
            return image;
        }
        int w = Math.max(1, Math.round(image.getWidth() * scale));
        int h = Math.max(1, Math.round(image.getHeight() * scale));
        return Bitmap.createScaledBitmap(image, w, h, true);
    }

    /** The image as JPEG, base64 without line breaks (it goes into a data: URL form field). */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
