/*
 * Entry point for sharing to Facebook, Twitter and Instagram, holding one process-wide share
 * callback that the Facebook helper, the tweet result receiver and the Twitter login screen all
 * report to. Facebook shares decode the image here and hand it to FBShare with no per-call
 * callback, so results reach only the stored callback. Twitter shares either open
 * TwitterLoginActivity when no session exists or write the image to the cache and launch the tweet
 * composer. Instagram shares send the image file through an ACTION_SEND chooser. setShareCallBack
 * should be called before any share, because the Instagram path and the Twitter receivers call the
 * callback directly.
 */
package com.velrorex.oversea.sdk.module.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.callback.EMAShareCallBack;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.io.FileOutputStream;

public class EMAShareManager {
    private EMAShareManager() {

    }

    private static EMAShareManager emaInstance = null;
    /**
     * Package-private so TwitterLoginActivity can read it directly; it stays null until
     * setShareCallBack is called.
     */
    EMAShareCallBack mShareCallBack = null;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized EMAShareManager getInstance() {

        if (emaInstance == null)
            emaInstance = new EMAShareManager();

        return emaInstance;


    }

    public void setShareCallBack(EMAShareCallBack shareCallBack) {
        mShareCallBack = shareCallBack;
    }

    public EMAShareCallBack getShareCallBack() {
        return mShareCallBack;
    }

    /**
     * 以图片分享
     */
    public void shareForFaceBook(String imagePath, String hashtag) {
        EMALog.i("path:" + imagePath);
        // Decodes the file at full size; BitmapFactory returns null for a missing or unreadable
        // file, and that value is passed on to FBShare unchanged.
        Bitmap image = getimage(imagePath);

        FBShare.getInstance().sharePhoto(image, hashtag, null);
    }

    //以url链接分享
    public void shareForFBLink(String url, String hashtag) {
        EMALog.i("path:" + url);

        FBShare.getInstance().shareLinkContent(url, hashtag, null);
    }

    public void shareForTwitter(Activity activity, String imagePath, String text, String hashtag) {
        EMALog.i("Share For Twwitter");
        EMALog.i("path:" + imagePath);
        try {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            // With no active session, the share data travels as extras to the login screen instead
            // of opening the composer.
            if (session == null) {
                Intent loginIntent = new Intent(activity, TwitterLoginActivity.class);
                loginIntent.putExtra("imagePath" , imagePath);
                loginIntent.putExtra("text" , text);
                // A null or empty hashtag becomes an empty string, both here and for the composer
                // below.
                loginIntent.putExtra("hashtags" , TextUtils.isEmpty(hashtag) ? "" : hashtag);
                activity.startActivity(loginIntent);
            } else {

                Bitmap bitmap = getimage(imagePath);
                // The composer takes a Uri, so the decoded bitmap is re-encoded as a PNG in the
                // app cache; the Uri is null if saving failed.
                Uri uri = saveBitmapToInternalCache(activity, bitmap);


                Intent intent = new ComposerActivity.Builder(activity)
                        .session(session)
                        .text(text)
                        .image(uri)
                        .hashtags(TextUtils.isEmpty(hashtag) ? "" : hashtag)
                        .createIntent();
                activity.startActivity(intent);



            }


        }catch (Exception e) {
            // A failure in session lookup or composer setup is shown as a toast that joins the
            // localized "ema_nocan_share" text with the exception message; the share callback is
            // not invoked here.
            EMALog.e(e.getLocalizedMessage());
            ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_nocan_share")+e.getLocalizedMessage());
        }
    }

    public void shareForIns(Activity activity, String imagePath) {
        try {

            EMALog.i("Share For Ins");
            EMALog.i("imagePath:" + imagePath);

            createInstagramIntent(activity, "image/*", imagePath, "com.instagram.android");

        } catch (Exception e) {
            EMALog.e(e.getLocalizedMessage());
            ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_nocan_share")+e.getLocalizedMessage());
        }
        // Runs after the try/catch, so didSuccess is reported whether the chooser launched or the
        // launch threw; it does not wait for any result from Instagram.
        mShareCallBack.didSuccess();
    }


    /**
     * Save bitmap into application's internal cache
     *
     * @param context of application
     * @param bitmap  to be store in internal cache
     * @return URI to cached image so it can be used in Intent
     */
    public static Uri saveBitmapToInternalCache(Context context, Bitmap bitmap) {
        File cacheFile = null;
        Uri uri = null;
        FileOutputStream fos = null;

        try {
            // The millisecond timestamp is only the name prefix; createTempFile adds its own
            // random part, so names stay distinct across calls.
            cacheFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png", context.getCacheDir());
            fos = new FileOutputStream(cacheFile);

            // The quality value 100 has no effect because PNG is lossless.
            boolean res = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            // A Uri is returned only when compression succeeded; a failed compress or any I/O
            // error leaves it null.
            if (res) {
                uri = Uri.fromFile(cacheFile);
            }
        } catch (Exception ex) {   // NOSONAR
            ex.printStackTrace();
        } finally {
            // Closing in finally releases the stream on both the success path and the error path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {  // NOSONAR
                    e.printStackTrace();
                }
            }
        }

        return uri;
    }

    private void createInstagramIntent(Activity activity, String type, String imgUrl, String packageName) {

        // Create the new Intent using the 'Send' action.
        EMALog.i("Share For packageName:" + packageName);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(packageName);

        // Set the MIME type
        share.setType(type);

        // Add the URI to the Intent.

        File media = new File(imgUrl);
        EMALog.i("media:" + media);

            // From Android N on a FileProvider content Uri is needed instead of a file Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                EMALog.i("share to  Build.VERSION_CODES.N:"+Build.VERSION_CODES.N);
                // The read grant lets the receiving app open the content Uri without a storage
                // permission of its own.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the app package plus ".fileProvider" and must match a provider
                // declared in the manifest; getUriForFile throws if the file is outside that
                // provider's configured paths, and the exception reaches the catch in shareForIns.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", media));
                EMALog.i("share to  Build.VERSION_CODES.N end!");
            } else {
                EMALog.i("share to < Build.VERSION_CODES.N!");
                // Before Android N, a plain file Uri is still accepted by other apps.
                Uri uri = Uri.fromFile(media);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                EMALog.i("share to < Build.VERSION_CODES.N end!");
            }

        EMALog.i("share to :" + share.getDataString());

        activity.startActivity(Intent.createChooser(share, "Share to"));

    }


    public Bitmap getimage(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
        newOpts.inJustDecodeBounds = true;

        // This first pass only fills outWidth and outHeight; no pixel memory is allocated.
        BitmapFactory.decodeFile(srcPath, newOpts);//此时返回bm为空

        newOpts.inJustDecodeBounds = false;

        // A sample size of 1 decodes every pixel, so the second pass returns the image at its
        // original resolution.
        newOpts.inSampleSize = 1;//设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        return BitmapFactory.decodeFile(srcPath, newOpts);
    }


}
