/*
 * Turns the three tweet composer broadcasts (upload success, upload failure and compose cancel)
 * into calls on the callback stored in EMAShareManager, so that callback must be set before a
 * tweet is composed. Each branch catches and prints any exception, including a missing extras
 * bundle or an unset callback, so a malformed broadcast does not crash the receiver.
 */
package com.velrorex.oversea.sdk.module.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrorex.oversea.sdk.base.EMALog;

/**
 * Receives the Twitter tweet composer result broadcasts
 */
public class EMAResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())){
            //获得Tweet的ID
            try {
                // getLong returns 0 when the extra is absent; the ID is only logged.
                long tweetId = intent.getExtras().getLong("EXTRA_TWEET_ID");
                EMALog.d( " success tweetId:"+tweetId);
                EMAShareManager.getInstance().getShareCallBack().didSuccess();
            }catch(Exception e){
                e.printStackTrace();
            }

        }else if("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())){
            try {
                // The retry intent is only logged and is not re-sent.
                Intent retryIntent = intent.getExtras().getParcelable("EXTRA_RETRY_INTENT");
                EMALog.d("failure :" + retryIntent.getDataString());
                EMAShareManager.getInstance().getShareCallBack().didError("twwitrer share failure!");
            }catch(Exception e){
                e.printStackTrace();
            }

        }else if("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())){

            try {
                EMAShareManager.getInstance().getShareCallBack().didCanel();
                EMALog.d("failure :" + intent.getDataString());
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

}
