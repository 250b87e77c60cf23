package com.velrorex.oversea.sdk.base.push;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velrorex.oversea.sdk.base.EMALog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SPHelper {
    /**
     * Application context set by init and used by every method; it stays null until init runs, and
     * checkContext throws while it is null.
     */
    public static Context context;

    /**
     * Token that replaces each comma inside a string-set element, so the ", " separator written by
     * Set.toString can be split on later without cutting an element apart.
     */
    public static final String COMMA_REPLACEMENT = "__COMMA__";

    /**
     * Stores the application context, not the Application itself; must be called before any other
     * method here, since each one goes through checkContext.
     */
    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    /**
     * Guards every accessor: throws IllegalStateException when init has not run, so a missing init
     * fails with a clear message rather than a NullPointerException on the context.
     */
    public static void checkContext() {
        if (context == null) {
            throw new IllegalStateException("context has not been initialed");
        }
    }

    /**
     * The synchronized save overloads share the class lock, so writes from threads in this process
     * reach the provider one at a time; the getters are not synchronized.
     */
    public static synchronized void save(String key, Boolean value) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        // The path segment ("boolean" here) names the value's type for the provider; the key is
        // appended as is, so a slash in it adds another path segment.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/boolean/" + key);
        ContentValues values = new ContentValues();
        // Only the "value" column is sent, and update is the only write call used, for new keys as
        // well as existing ones.
        values.put("value", value);
        cr.update(uri, values, null, null);
    }

    public static synchronized void save(String key, String value) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/string/" + key);
        ContentValues values = new ContentValues();
        values.put("value", value);
        cr.update(uri, values, null, null);
    }

    public static synchronized void save(String key, Integer value) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/int/" + key);
        ContentValues values = new ContentValues();
        values.put("value", value);
        cr.update(uri, values, null, null);
    }

    public static synchronized void save(String key, Long value) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/long/" + key);
        ContentValues values = new ContentValues();
        values.put("value", value);
        cr.update(uri, values, null, null);
    }

    public static synchronized void save(String key, Float value) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/float/" + key);
        ContentValues values = new ContentValues();
        values.put("value", value);
        cr.update(uri, values, null, null);
    }

    public static synchronized void save(String key, Set<String> value) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/string_set/" + key);
        ContentValues values = new ContentValues();
        Set<String> val = new HashSet<String>();
        // Escapes commas in each element, e.g. {"a,b", "c"} becomes {"a__COMMA__b", "c"}; a null
        // set or a null element throws NullPointerException here.
        for (String s : value) {
            val.add(s.replace(",", COMMA_REPLACEMENT));
        }
        // HashSet.toString joins the elements as "[a__COMMA__b, c]" in hash order, which
        // getStringSet and getAll later split back on ", ".
        values.put("value", val.toString());
        cr.update(uri, values, null, null);
    }

    public static String getString(String key, String defaultValue) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/string/" + key);
        // getType carries the stored value back as a string rather than a MIME type; the typed
        // getters below parse that string.
        String result = cr.getType(uri);
        // Both a null result and the literal text "null" mean no value, so a stored string "null"
        // also reads as defaultValue.
        return result != null && !result.equals("null") ? result : defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/int/" + key);
        String result = cr.getType(uri);
        // A result that is not a decimal int, e.g. "abc" or "3000000000", makes parseInt throw
        // NumberFormatException instead of returning defaultValue.
        return result != null && !result.equals("null") ? Integer.parseInt(result) : defaultValue;
    }

    public static float getFloat(String key, float defaultValue) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/float/" + key);
        String result = cr.getType(uri);
        return result != null && !result.equals("null") ? Float.parseFloat(result) : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/boolean/" + key);
        String result = cr.getType(uri);
        // parseBoolean gives true only for "true" in any letter case; any other non-null value,
        // such as "1", gives false, not defaultValue.
        return result != null && !result.equals("null") ? Boolean.parseBoolean(result) : defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/long/" + key);
        String result = cr.getType(uri);
        return result != null && !result.equals("null") ? Long.parseLong(result) : defaultValue;
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/string_set/" + key);
        String result = cr.getType(uri);
        if (result != null && !result.equals("null")) {
            // A value without surrounding brackets is not a saved set, so defaultValue is
            // returned.
            if (!result.matches("\\[.*\\]")) {
                return defaultValue;
            }
            String content = result.substring(1, result.length() - 1);
            // Splitting on ", " works because commas inside elements were escaped on save, e.g.
            // "[a__COMMA__b, c]" gives "a__COMMA__b" and "c".
            String[] items = content.split(", ");
            Set<String> set = new HashSet<String>();

            for (String s : items) {
                // Restores the escaped commas, so "a__COMMA__b" becomes "a,b"; the result is a new
                // HashSet and keeps no order.
                set.add(s.replace(COMMA_REPLACEMENT, ","));
            }

            return set;
        } else {
            return defaultValue;
        }
    }

    /**
     * Asks the provider under the "contain" path; only a returned "true" counts, and a null or
     * "null" answer gives false.
     */
    public static boolean contains(String key) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/contain/" + key);
        String result = cr.getType(uri);
        return result != null && !result.equals("null") ? Boolean.parseBoolean(result) : false;
    }

    /**
     * Deletes through the provider's delete on this key's URI; the count of removed rows is
     * ignored.
     */
    public static void remove(String key) {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/long/" + key);
        cr.delete(uri, null, null);
    }

    /**
     * Rebuilds all entries from the provider's get_all cursor, one row per key with name, type and
     * value columns; a null or empty cursor yields an empty map.
     */
    public static Map<String, ?> getAll() {
        checkContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/get_all");
        Cursor cursor = cr.query(uri, null, null, null, null);
        Map<String, Object> map = new HashMap<String, Object>();
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are resolved once and reused for every row.
            int nameId = cursor.getColumnIndex("cursor_name");
            int typeId = cursor.getColumnIndex("cursor_type");
            int valueId = cursor.getColumnIndex("cursor_value");

            do {
                String name = cursor.getString(nameId);
                String type = cursor.getString(typeId);
                Object value = null;
                // Type names are compared ignoring case; a type not listed below leaves the value
                // null in the map.
                if (type.equalsIgnoreCase("string")) {
                    String stringValue = cursor.getString(valueId);
                    value = stringValue;
                    // a stored string set looks like "[a, b]" with its commas escaped
                    if (stringValue.contains(COMMA_REPLACEMENT) && stringValue.matches("\\[.*\\]")) {
                        stringValue = stringValue.substring(1, stringValue.length() - 1);
                        String[] items = stringValue.split(", ");
                        Set<String> set = new HashSet<String>();

                        for (String s : items) {
                            set.add(s.replace(COMMA_REPLACEMENT, ","));
                        }

                        value = set;
                    }
                } else if (type.equalsIgnoreCase("boolean")) {
                    // Boolean and string_set rows stay as raw strings, while int, long and float
                    // rows are read as numbers.
                    value = cursor.getString(valueId);
                } else if (type.equalsIgnoreCase("int")) {
                    value = cursor.getInt(valueId);
                } else if (type.equalsIgnoreCase("long")) {
                    value = cursor.getLong(valueId);
                } else if (type.equalsIgnoreCase("float")) {
                    value = cursor.getFloat(valueId);
                } else if (type.equalsIgnoreCase("string_set")) {
                    value = cursor.getString(valueId);
                }

                // A repeated name overwrites the value from the earlier row.
                map.put(name, value);
            } while (cursor.moveToNext());
        }
        // Closed also when the store is empty.
        if (cursor != null) {
            cursor.close();
        }

        return map;
    }

    /**
     * Walks the same get_all rows as getAll but keeps only whether any entry exists; checkContext
     * sits inside the try, so a call before init is logged rather than thrown.
     */
    public static boolean hasData(){
        Map<String, Object> map = new HashMap<String, Object>();
        Cursor cursor = null;
        try {
            checkContext();
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/get_all");
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameId = cursor.getColumnIndex("cursor_name");
                int typeId = cursor.getColumnIndex("cursor_type");
                int valueId = cursor.getColumnIndex("cursor_value");

                do {
                    String name = cursor.getString(nameId);
                    String type = cursor.getString(typeId);
                    Object value = null;
                    if (type.equalsIgnoreCase("string")) {
                        String stringValue = cursor.getString(valueId);
                        value = stringValue;
                        if (stringValue.contains(COMMA_REPLACEMENT) && stringValue.matches("\\[.*\\]")) {
                            stringValue = stringValue.substring(1, stringValue.length() - 1);
                            String[] items = stringValue.split(", ");
                            Set<String> set = new HashSet<String>();

                            for (String s : items) {
                                set.add(s.replace(COMMA_REPLACEMENT, ", "));
                            }

                            value = set;
                        }
                    } else if (type.equalsIgnoreCase("boolean")) {
                        value = cursor.getString(valueId);
                    } else if (type.equalsIgnoreCase("int")) {
                        value = cursor.getInt(valueId);
                    } else if (type.equalsIgnoreCase("long")) {
                        value = cursor.getLong(valueId);
                    } else if (type.equalsIgnoreCase("float")) {
                        value = cursor.getFloat(valueId);
                    } else if (type.equalsIgnoreCase("string_set")) {
                        value = cursor.getString(valueId);
                    }

                    map.put(name, value);
                } while (cursor.moveToNext());
            }
            // True once at least one row has been read.
            return !map.isEmpty();
        } catch (Exception e) {
            // Any failure, including a row whose type is null, is caught here and logged as a
            // warning.
            EMALog.w("hasData Exception:" + e.getLocalizedMessage());
            return map.isEmpty();
        } finally {
            // Closed on every path: with rows, with none, and after a row that throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Asks the provider to remove every entry through the "clean" path; any Throwable, including
     * the IllegalStateException from checkContext before init, is caught and only printed.
     */
    public static void clear() {
        try {
            checkContext();
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".sphelper/clean");
            cr.delete(uri,null,null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
