package com.torbenix.m1;

import android.content.Context;

/**
 * Size conversions for the web page's views, rounded to the nearest pixel.
 */
public class LssWebViewUtil {

    public static int dp2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, int spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }
}
