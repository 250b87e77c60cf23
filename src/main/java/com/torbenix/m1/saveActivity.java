/*
 * Lets a Unity game get an image file path from the gallery or the camera, optionally with a
 * square crop, and reports it back through Save2GalleryUtil.SendUnityMessage("onGetImagePath",
 * ...), with an empty path on several failure paths. Unity calls the static getImagePath, which
 * checks for a camera and then starts either PickImageActivity (gallery on Android 13+) or this
 * activity with "type" and "fromType" extras. onCreate passes those extras to ShowFileChoose,
 * which starts the picker or the camera. onActivityResult sorts the results by request code and
 * may start the system crop, whose result returns as PHOTOCROP_RESULTCODE. The static needCrop,
 * cameraOutputUri and cropOutputUri carry state from each launch to the result that follows it.
 */
package com.torbenix.m1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class saveActivity extends Activity {
    /**
     * Output file of the crop step, set in startActionPickCrop and read when PHOTOCROP_RESULTCODE
     * returns.
     */
    private static Uri cropOutputUri;
    /**
     * Where the camera writes its photo, set in ShowFileChoose and read back on
     * CAMERACHOOSER_RESULTCODE, both for reporting and as the crop source.
     */
    private static Uri cameraOutputUri;

    /**
     * Request codes that onActivityResult uses to tell gallery, crop and camera results apart;
     * they must stay distinct.
     */
    public static final int IMAGECHOOSER_RESULTCODE = 1500;
    public static final int PHOTOCROP_RESULTCODE = 1501;
    public static final int CAMERACHOOSER_RESULTCODE = 1502;
    /**
     * Set from "type" in ShowFileChoose and checked in onActivityResult to decide whether to chain
     * into the crop step.
     */
    private static boolean needCrop;

    /**
     * type 1 asks for a crop and any other value does not; fromType 0 means gallery and 1 means
     * camera.
     */
    public static void getImagePath(final int type, final int fromType) {
        if (fromType == 1) {
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            boolean isExisted = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (!isExisted)
            {
                Log.e("saveActivity", "This device has no camera!");
                Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                return;
            }
            else{
                Log.i("saveActivity", "This device has camera!");
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (captureIntent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) == null) {
                    Log.e("ShowFileChoose", "No Camera !!!!");
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                    return;
                }
            }

        }
        // On API 33+ the gallery path goes to PickImageActivity, which receives only "type", so
        // fromType never reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && fromType == 0) {
            Log.v("getImagePath", "Get Image Path Start PickImageActivity");
            Intent intent = new Intent(UnityPlayer.currentActivity.getBaseContext(), PickImageActivity.class);
            intent.putExtra("type", type);
            UnityPlayer.currentActivity.startActivity(intent);
        } else {
            Log.v("getImagePath", "Get Image Path Start saveActivity");
            Intent intent = new Intent(UnityPlayer.currentActivity.getBaseContext(), saveActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("fromType", fromType);
            UnityPlayer.currentActivity.startActivity(intent);
        }
        Log.v("1", "Get Image Path End");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", 0);
        int fromType = intent.getIntExtra("fromType", 0);
        ShowFileChoose(type, fromType);
    }

    public void ShowFileChoose(int type, int fromType) {
        if(type == 1){
            needCrop = true;
        }else {
            needCrop = false;
        }

        if(fromType == 0){
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            this.startActivityForResult(intent, IMAGECHOOSER_RESULTCODE);
        }else if(fromType == 1)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file name uses whole seconds: 12345678 ms gives 12345 and so
            // pd_Camera_12345.jpg. Two shots in the same second get the same name.
            String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
            String fileName = savePath + "/pd_Camera_" + System.currentTimeMillis()/1000 + ".jpg";
            File dir = new File(savePath);
            if (!dir.exists()) {
                // mkdir creates only the last level, so this depends on DCIM already existing.
                dir.mkdir();
            }
            // From API 24 the camera app gets a content Uri from FileProvider, whose authority
            // must match a provider declared in the manifest. It gets read permission through the
            // grant flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(fileName);
                String authority = getPackageName() + ".SysUtilFileProvider";
                cameraOutputUri = FileProvider.getUriForFile(this, authority, file);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraOutputUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivityForResult(intent, CAMERACHOOSER_RESULTCODE);
            }else {
                try {
                    cameraOutputUri = Uri.fromFile(new File(fileName));
                    intent.putExtra("orientation", 0);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraOutputUri);
                    this.startActivityForResult(intent, CAMERACHOOSER_RESULTCODE);
                } catch (Exception e) {
                    Log.e("saveActivity", "Open Camera error " + e.getMessage());
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        String result = "";

        if (requestCode == IMAGECHOOSER_RESULTCODE ){
            if (resultCode == RESULT_OK || data != null) {
                try {
                    // Returning here skips finish(), so this activity stays alive to receive the
                    // crop result.
                    if(needCrop){
                        startActionPickCrop(data, IMAGECHOOSER_RESULTCODE);
                        return;
                    }
                    else {
                        Uri uri = data.getData();
                        if(uri != null){
                            String path = Save2GalleryUtil.getPath(UnityPlayer.currentActivity.getBaseContext(), uri);
                            Log.v("result path ", path);
                            if (!TextUtils.isEmpty(path)) {
                                Save2GalleryUtil.SendUnityMessage("onGetImagePath", path);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error", "ImagePath onActivityResult is error");
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", "");
                }
            }
        }else if(requestCode == PHOTOCROP_RESULTCODE){
            // The cropped image at cropOutputUri is copied into the cache, and the copy's path is
            // reported. An IOException leaves result empty, so nothing is sent.
            if(data != null) {
                try {
                    File inputFile = PickImageActivity.copyUriToCache(UnityPlayer.currentActivity.getBaseContext(), cropOutputUri);
                    result = inputFile.getAbsolutePath();
                }
                catch(IOException e){
                    Log.e("Pick Image", e.getMessage() + e.getStackTrace());
                }
                if (!TextUtils.isEmpty(result)) {
                    // Asks the media scanner to index the cropped file in DCIM/Camera so it
                    // appears in the gallery.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cropOutputUri));
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", result);
                }
            }
        }else if(requestCode == CAMERACHOOSER_RESULTCODE && resultCode == RESULT_OK){
            // A cancelled camera wrote no photo, so there is nothing to crop or report.
            if(needCrop){
                startActionPickCrop(data, CAMERACHOOSER_RESULTCODE);
                return;
            }else {
                // The returned intent is not used here; the photo was written to cameraOutputUri
                // through EXTRA_OUTPUT.
                String path = Save2GalleryUtil.getPath(UnityPlayer.currentActivity.getBaseContext(), cameraOutputUri);
                if (!TextUtils.isEmpty(path)) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraOutputUri));
                    Save2GalleryUtil.SendUnityMessage("onGetImagePath", path);
                }
            }
        }
        // Every branch that does not chain into a crop ends here, including cancellations and
        // unknown request codes.
        this.finish();
    }

    //调用系统裁剪，结果输出到 DCIM/Camera 目录
    private void startActionPickCrop(Intent data, int requestCode) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("circleCrop ", "false");
        intent.putExtra("scale", true);
        // The crop source is the picked item's Uri for a gallery result, or the camera's output
        // Uri for a camera result.
        if(requestCode == IMAGECHOOSER_RESULTCODE){
            intent.setDataAndType(data.getData(), "image/*");
        }else if(requestCode == CAMERACHOOSER_RESULTCODE){
            intent.setDataAndType(cameraOutputUri, "image/*");
        }
        String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
        String fileName = savePath + "/pd_crop_" + System.currentTimeMillis()/1000 + ".jpg";
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // A plain file Uri under DCIM/Camera, named with whole seconds like the camera file.
        cropOutputUri = Uri.fromFile(new File(fileName));
        intent.putExtra("output", cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivityForResult(intent, PHOTOCROP_RESULTCODE);
    }
}
