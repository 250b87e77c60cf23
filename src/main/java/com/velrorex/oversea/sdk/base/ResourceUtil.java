package com.velrorex.oversea.sdk.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks resources up by name in the app's own package, so the SDK needs no R class. The game id,
 * op id and environment come from the app's resources "ema_game_id", "ema_op_id" (integers) and
 * "ema_envi" (string, "testing" selects the testing backend).
 */
public class ResourceUtil {

    private final Context context;

    private ResourceUtil(Context context) {
        this.context = context;
    }

    /**
     * The context given decides the language of the strings looked up.
     */
    public static ResourceUtil getInstance(Context context) {
        return new ResourceUtil(context);
    }

    /**
     * 0 when no resource of that name and type exists.
     */
    public int getIdentifier(String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public int getViewId(String name) {
        return getIdentifier(name, "id");
    }

    /**
     * "" when the app has no string of that name.
     */
    public String getString(String name) {
        int id = getIdentifier(name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static int getGameId(Context context) {
        return getInteger(context, "ema_game_id");
    }

    public static int getOpId(Context context) {
        return getInteger(context, "ema_op_id");
    }

    public static String getEnvi(Context context) {
        return getInstance(context).getString("ema_envi");
    }

    /**
     * The application meta-data value under key as text, "" when absent.
     */
    public static String getStringFromMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static int getInteger(Context context, String name) {
        int id = getInstance(context).getIdentifier(name, "integer");
        return id == 0 ? 0 : context.getResources().getInteger(id);
    }
}
