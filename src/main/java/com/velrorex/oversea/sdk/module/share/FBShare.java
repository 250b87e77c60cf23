/*
 * Shows Facebook's share dialog for a link or a single photo and passes on its outcome. Each share
 * call replaces the CallbackManager and ShareDialog, binds the dialog to the activity held by
 * InitManager, and registers the shared shareCallback listener. That listener forwards each result
 * both to the callback passed into that call and to EMAShareManager's stored callback. The dialog
 * result arrives through the host activity's onActivityResult, which must call this class's
 * onActivityResult so the current CallbackManager can dispatch it. When the dialog cannot be
 * shown, the user sees a toast and both callbacks are told at once.
 */
package com.velrorex.oversea.sdk.module.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.callback.FBShareCallBack;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class FBShare {
    private FBShare() {

    }

    private static FBShare fbShare = null;

    public static synchronized FBShare getInstance() {

        if (fbShare == null)
            fbShare = new FBShare();

        return fbShare;


    }

    /**
     * Recreated on every share call, so onActivityResult dispatches only through the manager of
     * the most recent dialog.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * The per-call listener is overwritten by each share and may be null, since EMAShareManager
     * passes null.
     */
    private FBShareCallBack mCallBack;
    private boolean canPresentShareDialog;

    /**
     * A single listener object is reused by every ShareDialog. Each branch null-checks both
     * targets, so either may be unset.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            EMALog.d("on Canceled");
            if (null != mCallBack) {
                mCallBack.didCanel();
            }

            if(null != EMAShareManager.getInstance().getShareCallBack()) {
                EMAShareManager.getInstance().getShareCallBack().didCanel();
            }
        }

        @Override
        public void onError(FacebookException error) {
            EMALog.d(String.format("Error: %s", error.toString()));
            if (null != mCallBack) {
                mCallBack.didError(error);
            }

            if(null != EMAShareManager.getInstance().getShareCallBack()) {
                // The global callback receives a message string rather than the exception object.
                EMAShareManager.getInstance().getShareCallBack().didError("facebook share onError!"+error.toString());
            }
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            EMALog.d("Success!"+result.getPostId());
            if (null != mCallBack) {
                mCallBack.didSuccess(result);
            }

            if(null != EMAShareManager.getInstance().getShareCallBack()) {
                EMAShareManager.getInstance().getShareCallBack().didSuccess();
            }
        }
    };

    /**
     * 以url链接分享
     */
    public void shareLinkContent(String url, String hashtag, FBShareCallBack callBack) {
        mCallBack = callBack;
        // A fresh manager for each call; unless the host forwards activity results to
        // onActivityResult below, shareCallback never fires.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(InitManager.getInstance().getActivity());
        shareDialog.registerCallback(callbackManager, shareCallback);
        // The check is made for link content specifically; sharePhoto runs its own check for
        // SharePhotoContent.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        EMALog.i(" shareLinkContent canshow: " + canPresentShareDialog);
        // A hashtag is attached only when one is given; a null or empty hashtag builds content
        // with the link alone.
        ShareLinkContent linkContent =
                TextUtils.isEmpty(hashtag) ?
                        new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build()
                        :
                        new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(hashtag).build())
                        .build();
            // When the dialog cannot be shown, the per-call callback gets didCanel while the
            // global callback gets didError, so the two listeners see different outcomes for the
            // same case.
            if (canPresentShareDialog) {
                shareDialog.show(linkContent);
            } else {
                Activity activity = InitManager.getInstance().getActivity();
                ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_nocan_share"));

                if (!canPresentShareDialog) {
                    if (null != mCallBack) {
                        mCallBack.didCanel();
                    }

                    if(null != EMAShareManager.getInstance().getShareCallBack()) {
                        EMAShareManager.getInstance().getShareCallBack().didError("facebook share not can show!");
                    }
                }
            }
    }

    /**
     * 以图片分享
     */
    public void sharePhoto(Bitmap image, String hashtag, FBShareCallBack callBack) {
        mCallBack = callBack;
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(InitManager.getInstance().getActivity());
        shareDialog.registerCallback(callbackManager, shareCallback);
        canPresentShareDialog = ShareDialog.canShow(SharePhotoContent.class);
        EMALog.i(" sharePhoto canshow: " + canPresentShareDialog);
        SharePhoto photo = new SharePhoto.Builder()
                // image 创建图片对象
                .setBitmap(image)
                .build();
        // The content model takes a list, so the one photo is wrapped in a single-element list.
        List<SharePhoto> photos = new ArrayList<>();
        photos.add(photo);
        //封装成共享内容模型
        SharePhotoContent photoContent =
                TextUtils.isEmpty(hashtag) ?
                        new SharePhotoContent.Builder()
                        // photos 将图片对象封装成List集合
                        .setPhotos(photos)
                        .build()
                        :
                        new SharePhotoContent.Builder()
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(hashtag).build())
                        .setPhotos(photos)
                        .build();

            // The same fallback as shareLinkContent applies: a toast, didCanel to the per-call
            // callback and didError to the global one.
            if (canPresentShareDialog) {
                shareDialog.show(photoContent);
            } else {
                Activity activity = InitManager.getInstance().getActivity();
                ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_nocan_share"));

                if (!canPresentShareDialog) {
                    if (null != mCallBack) {
                        mCallBack.didCanel();
                    }

                    if(null != EMAShareManager.getInstance().getShareCallBack()) {
                        EMAShareManager.getInstance().getShareCallBack().didError("facebook share not can show!");
                    }
                }

            }
    }

    /**
     * Must be called from the host activity's onActivityResult. Before the first share call,
     * callbackManager is null and the result is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != callbackManager) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        EMALog.i("requestCode:" + requestCode + " , resultCode" + resultCode + " , data:" + (data != null ? data.getDataString() : null));
    }

}
