/*
 * Shows web pages inside Unity's current activity with JavaScript turned on and the HTTP cache
 * bypassed, and checks each navigation. A URL containing "finishquestionnaire", in any letter
 * case, is not loaded. Instead it closes the dialog fragment passed to the constructor and sends
 * OnFinishQuestionnaire with "done" to Unity.
 */
package com.torbenix.m1;

import android.app.DialogFragment;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class LssWebView extends WebView {
    DialogFragment mDialogFragment;
    public LssWebView(DialogFragment dialogFragment) {
        super(UnityPlayer.currentActivity);

        mDialogFragment = dialogFragment;

        // 启用JavaScript（可选）
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        initWebViewClient();
    }

    public void initWebViewClient() {

        // 设置WebViewClient以处理页面加载
        this.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("lss", "####shouldOverrideUrlLoading===" + url);
                if (url.toLowerCase().contains("finishquestionnaire")) {
                    mDialogFragment.dismiss();
                    LssWebViewMgr.sendMsgToUntiy("OnFinishQuestionnaire", "done");
                    // Returning true stops the WebView from loading this URL, while false lets it
                    // load any other URL itself.
                    return true;
                }
                return false;
            }
        });
    }
}
