/*
 * Looks up the app's own resources by name and type, so getString turns any failed lookup into a
 * logged error and a null result.
 */
package com.velrorex.openadsdk;

import android.content.Context;
import android.util.Log;

public class Utils {

    public static String getString(Context context, String name, String defType) {
        try {
            int resId = getId(context, name, defType);
            // A missing name gives id 0, whose lookup throws, so it lands in the catch and returns
            // null.
            return context.getResources().getString(resId);
        } catch (Exception e) {
            Log.e("AdHelper", String.format("getString not found resource event:%s type:%s", name, defType) + "\n" + e.getMessage());
        }
        return null;
    }

    public static int getId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }
}
