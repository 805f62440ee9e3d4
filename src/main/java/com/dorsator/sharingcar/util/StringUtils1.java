package com.dorsator.sharingcar.util;

import android.content.Context;

/**
 * Size conversion.
 */
public class StringUtils1 {

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
