/*
 * Lets the user pick one image with the system photo picker and reports the result to Unity as a
 * file path. The picked content is copied into the app cache. With type 1, that copy is handed to
 * a square crop activity whose output goes to crop_out.jpg in the cache. Every outcome sends
 * onGetImagePath through Save2GalleryUtil, with the path on success or an empty string on cancel
 * or failure, and then finishes the activity.
 */
package com.torbenix.m1;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickImageActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> cropLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher;
    private Uri cropOutputUri;
    /**
     * Read from the launching intent: 1 selects cropping, and any other value, including the
     * default 0, reports the copied file directly.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 0);
        // The crop output is kept across re-creation, so a crop that ends afterwards is answered.
        if (savedInstanceState != null) {
            cropOutputUri = savedInstanceState.getParcelable("cropOutputUri");
        }
        // Both launchers are registered on every onCreate, before the activity starts, as the
        // Activity Result API requires for a result to be delivered after re-creation.
        cropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && cropOutputUri != null) {
                        try {
                            // Reports the fixed path that startActionPickCrop gave the cropper as
                            // its output, that is crop_out.jpg under the cache directory.
                            File file = new File(getCacheDir(), "crop_out.jpg");
                            Save2GalleryUtil.SendUnityMessage("onGetImagePath", file.getAbsolutePath());
                        } catch (Exception ioe) {
                            Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");

                        }
                    } else {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");

                    }

                    finish();
                }
        );

        pickImageLauncher =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    if (uri != null) {
                        // The crop path does not finish here; the crop result handler, or a
                        // failure inside startActionPickCrop, finishes the activity.
                        if (type == 1) {
                            startActionPickCrop(uri);
                        } else {
                            File file = null;
                            try {
                                file = copyUriToCache(this, uri);
                                Save2GalleryUtil.SendUnityMessage("onGetImagePath", file.getAbsolutePath());
                            } catch (IOException e) {
                                Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                            }
                            finish();
                        }
                    } else {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                        finish();
                    }
                });

        // Only the first onCreate opens the picker; a re-created activity gets the pending result
        // through the launcher registered above.
        if (savedInstanceState == null) {
            pickImageLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build()
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cropOutputUri", cropOutputUri);
    }

    /**
     * Grant flags on an intent reach only its data URI, not an output URI carried in an extra. So
     * each URI is granted read and write access explicitly, for every package that can handle the
     * intent.
     */
    private void grantUriPermissions(Intent intent, Uri... uris) {
        for (ResolveInfo info : getPackageManager()
                .queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            for (Uri u : uris) {
                grantUriPermission(pkg, u,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    private void startActionPickCrop(Uri inputUri) {
        File copiedFile = null;
        try {
            copiedFile = copyUriToCache(this, inputUri);
            // The cropper receives a content URI from the app's own provider for the cached copy,
            // not the picker's URI.
            Uri copiedUri = FileProvider.getUriForFile(this, getPackageName() + ".SysUtilFileProvider", copiedFile);
            // Every crop writes to this same file name, so a later crop overwrites an earlier
            // result.
            File outFile = new File(getCacheDir(), "crop_out.jpg");
            cropOutputUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".SysUtilFileProvider",
                    outFile
            );


            Intent crop = new Intent("com.android.camera.action.CROP");
            crop.setDataAndType(copiedUri, "image/*");
            crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            crop.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            crop.putExtra("crop", "true");
            crop.putExtra("aspectX", 1);
            crop.putExtra("aspectY", 1);
            crop.putExtra("scale", true);
            crop.putExtra("return-data", false);
            crop.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
            crop.putExtra("output", cropOutputUri);
            crop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            // With no activity for the crop action, launching would throw
            // ActivityNotFoundException, so an empty path is reported instead.
            if (crop.resolveActivity(getPackageManager()) == null) {
                Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                finish();
                return;
            }
            grantUriPermissions(crop, copiedUri, cropOutputUri);
            cropLauncher.launch(crop);
        } catch (IOException e) {
            Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
            finish();
        }
    }

    /**
     * Copies the content behind a URI into the cache directory under its display name, overwriting
     * any file of that name, and returns the new file. Path separators in the name are replaced,
     * so "a/b.jpg" becomes "a_b.jpg". The resulting name must resolve to a path inside the cache
     * directory, or an IOException is thrown. Data moves in 8192-byte chunks until read signals
     * end of stream.
     */
    public static File copyUriToCache(Context context, Uri uri) throws IOException {
        // 1. 从 content:// Uri 查询真实的文件名
        String realFileName = queryDisplayName(context, uri);  // 见下面的方法

        // 如果拿不到真实名字，用一个默认名（这里用 jpg，你可以按需改）
        if (realFileName == null || realFileName.isEmpty()
                || ".".equals(realFileName) || "..".equals(realFileName)) {
            // The fallback name is "pick_" followed by the current time in milliseconds and
            // ".jpg".
            realFileName = "pick_" + System.currentTimeMillis() + ".jpg";
        }
        realFileName = realFileName.replace("/", "_").replace("\\", "_");

        // 2. 在 cache 目录下创建文件
        File cacheDir = context.getCacheDir();
        File outFile = new File(cacheDir, realFileName);
        // Appending the separator rejects a name that resolves to the cache directory itself, or
        // to a sibling whose path merely starts with the same text.
        if (!outFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + realFileName);
        }

        // 3. 从 ContentResolver 打开输入流
        ContentResolver cr = context.getContentResolver();
        try (
                InputStream in = cr.openInputStream(uri);
                OutputStream out = new FileOutputStream(outFile);
        ) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

        return outFile;
    }

    // 通过 ContentResolver 查询 DISPLAY_NAME
    private static String queryDisplayName(Context context, Uri uri) {
        // Returns null when the query gives no row, lacks the column or throws, which makes
        // copyUriToCache use its fallback name; the cursor is closed in every case.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    return cursor.getString(idx);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
