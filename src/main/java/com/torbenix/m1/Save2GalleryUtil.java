package com.torbenix.m1;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;

/**
 * Shared by the image activities: sends their answer to the engine and turns the image URIs they
 * get back into file paths the engine can read.
 */
public class Save2GalleryUtil {

    /** The answer goes to the engine object that EmaEntry.Initialize named. */
    public static void SendUnityMessage(String method, String msg) {
        EmaEntry.SendUnityMessage(method, msg);
    }

    /**
     * A file URI gives its path, a media URI the file it was stored from. Other content (this
     * app's providers, documents, picker apps) has no path of its own and is copied into the cache.
     * Returns null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (idx >= 0 && cursor.getString(idx) != null) {
                    return cursor.getString(idx);
                }
            }
        } catch (Exception e) {
            Log.w("Save2GalleryUtil", "getPath query: " + e.getMessage());
        }
        try {
            return PickImageActivity.copyUriToCache(context, uri).getAbsolutePath();
        } catch (IOException e) {
            Log.e("Save2GalleryUtil", "getPath copy: " + e.getMessage());
        }
        return null;
    }
}
