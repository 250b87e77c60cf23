package com.velrorex.oversea.sdk.base.push;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * The store behind SPHelper, at authority "<package>.sphelper", so every process of the app sees
 * the same values: one SharedPreferences file. Paths: update "<type>/<key>" saves the value
 * "value" as that type (boolean, string, int, long, float; string_set comes as its text);
 * getType "<type>/<key>" answers the value as text (null when absent) and "contain/<key>" "true" or
 * "false"; delete "<type>/<key>" removes the key and "clean" removes all; query "get_all" lists
 * every key as rows cursor_name, cursor_type, cursor_value.
 */
public class SPHelperProvider extends ContentProvider {

    private static final String FILE = "sp_helper";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(FILE, 0);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            return null;
        }
        if ("contain".equals(path.get(0))) {
            return String.valueOf(prefs().contains(path.get(1)));
        }
        Object value = prefs().getAll().get(path.get(1));
        return value == null ? null : value.toString();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2 || values == null) {
            return 0;
        }
        String key = path.get(1);
        SharedPreferences.Editor editor = prefs().edit();
        switch (path.get(0)) {
            case "boolean":
                editor.putBoolean(key, values.getAsBoolean("value"));
                break;
            case "int":
                editor.putInt(key, values.getAsInteger("value"));
                break;
            case "long":
                editor.putLong(key, values.getAsLong("value"));
                break;
            case "float":
                editor.putFloat(key, values.getAsFloat("value"));
                break;
            default:
                editor.putString(key, values.getAsString("value"));
        }
        editor.commit();
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && "clean".equals(path.get(0))) {
            int count = prefs().getAll().size();
            prefs().edit().clear().commit();
            return count;
        }
        if (path.size() < 2 || !prefs().contains(path.get(1))) {
            return 0;
        }
        prefs().edit().remove(path.get(1)).commit();
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"cursor_name", "cursor_type", "cursor_value"});
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            Object value = entry.getValue();
            String type = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int"
                    : value instanceof Long ? "long" : value instanceof Float ? "float" : "string";
            cursor.addRow(new Object[]{entry.getKey(), type, value});
        }
        return cursor;
    }
}
