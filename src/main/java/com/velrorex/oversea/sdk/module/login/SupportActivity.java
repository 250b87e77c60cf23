/*
 * onCreate reads the extras, lays out the page and sets up a WebView whose in-page navigations all
 * go through takeOver. This class leaves every URL to the page, while a subclass can claim one by
 * returning true. The close view and the page's closewin() both end the activity.
 */
package com.velrorex.oversea.sdk.module.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ResourceUtil;

/**
 * A web page of the SDK (support, questionnaire, rules) on layout "ema_support_layout". Extras:
 * "webUrl", "showCloseView" (shows the close text "support_text"), "isLand" (landscape). The page
 * may close it through the JS object "webview" (closewin()).
 */
public class SupportActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced before anything reads resources, so layouts and strings
        // come out in the language NEOChangeLanguage picks.
        super.attachBaseContext(NEOChangeLanguage.updateAppLanguage(base));
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        // Without the extra, the orientation is left as the manifest or system sets it.
        if (intent.getBooleanExtra("isLand", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        ResourceUtil resourceUtil = ResourceUtil.getInstance(this);
        setContentView(resourceUtil.getLayoutId("ema_support_layout"));
        WebView webView = findViewById(resourceUtil.getViewId("web_layout"));
        final ProgressBar progressBar = findViewById(resourceUtil.getViewId("support_progressBar"));
        View close = findViewById(resourceUtil.getViewId("support_text"));
        close.setVisibility(intent.getBooleanExtra("showCloseView", false) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> finish());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The suffix is added to the default agent, so a loaded page can tell it runs inside this
        // view.
        settings.setUserAgentString(settings.getUserAgentString() + " EMA_AGENT_SUPPORT");
        webView.addJavascriptInterface(new JavaScriptInterface(), "webview");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With false the WebView loads url itself; with true takeOver has handled it and
                // the page stays where it is.
                return takeOver(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and shows again as soon as a new load reports less.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl(intent.getStringExtra("webUrl"));
    }

    /**
     * Whether this activity handles url itself instead of the page loading it.
     */
    protected boolean takeOver(String url) {
        return false;
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void closewin() {
            // JavaScript calls arrive on a WebView thread, not the main one, so finish is posted
            // to the UI thread.
            runOnUiThread(SupportActivity.this::finish);
        }
    }
}
