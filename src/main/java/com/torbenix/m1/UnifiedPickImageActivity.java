/*
 * Gets one image for Unity from either the camera or the gallery and reports it as a file path,
 * optionally after a square crop. getImagePath starts the activity with fromType, where 1 means
 * camera and anything else means gallery, and with type, where 1 means crop. Camera shots go to a
 * time-stamped file in the cache, and gallery picks are copied into the cache first. With type 1,
 * either file is handed to the crop action, whose output is crop_out.jpg in the cache. Each
 * outcome sends onGetImagePath with the path or an empty string, and then finishes the activity.
 */
package com.torbenix.m1;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnifiedPickImageActivity extends AppCompatActivity {

    private int type;
    private int fromType;

    private ActivityResultLauncher<String> getContentLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<Intent> cropLauncher;

    private Uri cameraOutputUri;
    private File cameraOutFile;
    private Uri cropOutputUri;
    /**
     * Guards against handling a camera result twice, and is saved with the instance state so the
     * guard still holds after re-creation.
     */
    private boolean cameraResultHandled = false;

    /**
     * Set before the first picker or camera launch, so a re-created activity waits for the pending
     * result instead of launching again.
     */
    private boolean hasLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the mode, the camera file, the output URIs and the flags lets a result that
        // arrives after re-creation be handled the same way, without starting a second pick.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type", 0);
            fromType = savedInstanceState.getInt("fromType", 0);
            String outUriStr = savedInstanceState.getString("cameraOutputUri", null);
            String cropUriStr = savedInstanceState.getString("cropOutputUri", null);
            cameraOutputUri = outUriStr != null ? Uri.parse(outUriStr) : null;
            String outFileStr = savedInstanceState.getString("cameraOutFile", null);
            cameraOutFile = outFileStr != null ? new File(outFileStr) : null;
            cropOutputUri = cropUriStr != null ? Uri.parse(cropUriStr) : null;
            hasLaunched = savedInstanceState.getBoolean("hasLaunched", false);
            cameraResultHandled = savedInstanceState.getBoolean("cameraResultHandled", false);
        } else {
            // Only a fresh start reads the intent; a re-created activity keeps the mode it saved.
            type = getIntent().getIntExtra("type", 0);
            fromType = getIntent().getIntExtra("fromType", 0);
        }

        cropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    File cropFile = new File(getCacheDir(), "crop_out.jpg");
                    // Success needs both an OK result and a non-empty output file, so a cropper
                    // that returns OK but writes nothing leads to an empty path.
                    if (result.getResultCode() == RESULT_OK && cropFile.exists() && cropFile.length() > 0) {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", cropFile.getAbsolutePath());
                    } else {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                    }
                    finish();
                }
        );

        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    if (cameraResultHandled) return;
                    cameraResultHandled = true;

                    if (!success || cameraOutputUri == null) {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                        finish();
                        return;
                    }
                    try {
                        // The captured file is wrapped in a content URI from the app's provider so
                        // the cropper can read it; without cropping, its plain path is reported.
                        if (type == 1) {
                            Uri capturedUri = FileProvider.getUriForFile(
                                    this,
                                    getPackageName() + ".SysUtilFileProvider",
                                    cameraOutFile
                            );
                            startCrop(capturedUri);
                        } else {
                            Save2GalleryUtil.SendUnityMessage("onGetImagePath", cameraOutFile.getAbsolutePath());
                            finish();
                        }

                    } catch (Exception e) {
                        // A provider or crop failure is logged and then reported as an empty path.
                        Log.e("OnGetImagePath",e.toString());

                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                        finish();
                    }
                }
        );

        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    if (uri == null) {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                        finish();
                        return;
                    }
                    // Results from both the photo picker and GetContent end here, so the two
                    // gallery routes share the copy and crop steps.
                    handlePickedUri(uri);
                }
        );

        getContentLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri == null) {
                        Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                        finish();
                        return;
                    }
                    handlePickedUri(uri);
                }
        );

        if (!hasLaunched) {
            hasLaunched = true;
            // fromType 1 opens the camera; any other value, including the default 0, opens the
            // gallery.
            if (fromType == 1) {
                startCamera();
            } else {
                startAlbumPick();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putInt("fromType", fromType);
        outState.putBoolean("hasLaunched", hasLaunched);
        outState.putBoolean("cameraResultHandled", cameraResultHandled);
        outState.putString("cameraOutputUri", cameraOutputUri != null ? cameraOutputUri.toString() : null);
        outState.putString("cameraOutFile", cameraOutFile != null ? cameraOutFile.getPath() : null);
        outState.putString("cropOutputUri", cropOutputUri != null ? cropOutputUri.toString() : null);
    }

    private void startAlbumPick() {
        // The photo picker is used from API 33 onward; older versions get the GetContent chooser
        // filtered to image MIME types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            photoPickerLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build()
            );
        } else {
            getContentLauncher.launch("image/*");
        }
    }

    /**
     * The output file name carries the current time in milliseconds, and the external cache is
     * used when it is available. FileProvider.getUriForFile throws if the file's directory is not
     * covered by the provider's paths, and the catch reports that as an empty path.
     */
    private void startCamera() {
        try {
            cameraOutFile = new File(
                    getExternalCacheDirOrCacheDir(this),
                    "camera_" + System.currentTimeMillis() + ".jpg"
            );

            cameraOutputUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".SysUtilFileProvider",
                    cameraOutFile
            );

            takePictureLauncher.launch(cameraOutputUri);
        } catch (Exception e) {
            Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
            finish();
        }
    }

    /**
     * The picked URI is copied into the cache first, so both the reported path and the crop source
     * refer to a file the app owns.
     */
    private void handlePickedUri(Uri pickedUri) {
        try {
            File copiedFile = copyUriToCache(this, pickedUri);

            if (type == 1) {
                Uri fileUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".SysUtilFileProvider",
                        copiedFile
                );
                startCrop(fileUri);
            } else {
                Save2GalleryUtil.SendUnityMessage("onGetImagePath", copiedFile.getAbsolutePath());
                finish();
            }
        } catch (Exception e) {
            Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
            finish();
        }
    }

    /**
     * Sends the source to the crop action with a 1:1 aspect ratio and JPEG output written to
     * crop_out.jpg in the cache. The source also goes into ClipData so the grant flags on the
     * intent cover it. The output URI, carried only in extras, relies on the explicit grants from
     * grantUriPermissions. IOException can come only from the fallback used when no crop activity
     * exists.
     */
    private void startCrop(Uri sourceUri) throws IOException {
        File cropOutFile = new File(getCacheDir(), "crop_out.jpg");
        cropOutputUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".SysUtilFileProvider",
                cropOutFile
        );

        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(sourceUri, "image/*");
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        crop.addFlags(flags);
        crop.setClipData(ClipData.newRawUri("input", sourceUri));

        crop.putExtra("crop", "true");
        crop.putExtra("aspectX", 1);
        crop.putExtra("aspectY", 1);
        crop.putExtra("scale", true);

        crop.putExtra("return-data", false);

        crop.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        crop.putExtra("output", cropOutputUri);

        crop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Without a crop activity, the uncropped image is reported rather than an empty path.
        if (crop.resolveActivity(getPackageManager()) == null) {
            File safeFile = uriToFileIfOwnProviderOrCopyToCache(this, sourceUri);
            Save2GalleryUtil.SendUnityMessage("onGetImagePath", safeFile.getAbsolutePath());
            finish();
            return;
        }

        grantUriPermissions(crop, sourceUri, cropOutputUri);
        cropLauncher.launch(crop);
    }

    /**
     * Every package that can handle the crop intent gets read and write access to each URI,
     * including the output URI that the intent flags do not reach.
     */
    private void grantUriPermissions(Intent intent, Uri... uris) {
        for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            for (Uri u : uris) {
                grantUriPermission(
                        pkg,
                        u,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            }
        }
    }

    // ---------------- helpers ----------------

    private static File getExternalCacheDirOrCacheDir(Context context) {
        // getExternalCacheDir returns null when the external cache is unavailable, and the
        // internal cache is used instead.
        File ext = context.getExternalCacheDir();
        return ext != null ? ext : context.getCacheDir();
    }

    private static File uriToFileIfOwnProviderOrCopyToCache(Context context, Uri uri) throws IOException {
        // A URI of this app's own provider under its "cache" root names a file that is already in
        // the cache: it is returned as it is, since a copy onto that same file would empty it.
        if ((context.getPackageName() + ".SysUtilFileProvider").equals(uri.getAuthority())
                && "cache".equals(uri.getPathSegments().get(0))) {
            // Maps the URI path back into the cache, so a path of /cache/img_1.jpg becomes
            // img_1.jpg under getCacheDir().
            File cached = new File(context.getCacheDir(), uri.getPath().substring("/cache/".length()));
            // only a file inside the cache folder, as the provider itself keeps to its roots
            if (cached.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)) {
                return cached;
            }
        }
        return copyUriToCache(context, uri);
    }

    /**
     * Copies the content behind the URI into the cache under its display name, with path
     * separators replaced by underscores, overwriting any file of that name. A missing name falls
     * back to "img_" plus the current time in milliseconds and ".jpg". A null input stream raises
     * IOException, and data moves in 8192-byte chunks.
     */
    public static File copyUriToCache(Context context, Uri uri) throws IOException {
        String displayName = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(displayName)) {
            displayName = "img_" + System.currentTimeMillis() + ".jpg";
        }
        displayName = displayName.replace("/", "_").replace("\\", "_");

        File outFile = new File(context.getCacheDir(), displayName);
        ContentResolver cr = context.getContentResolver();

        try (
                InputStream in = cr.openInputStream(uri);
                OutputStream out = new FileOutputStream(outFile)
        ) {
            if (in == null) throw new IOException("openInputStream returned null");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        return outFile;
    }

    private static String queryDisplayName(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Try-with-resources closes the cursor; any failure, or a missing row or column, yields
        // null, which the caller replaces with a fallback name.
        try (Cursor cursor = resolver.query(
                uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Starts the activity from Unity's current activity and returns at once; the image path
     * arrives later through the onGetImagePath message.
     */
    public static void getImagePath(final int type, final int fromType) {
        Intent intent = new Intent(UnityPlayer.currentActivity, UnifiedPickImageActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("fromType", fromType);
        UnityPlayer.currentActivity.startActivity(intent);
    }
}
