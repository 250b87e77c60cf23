/*
 * Inflates the web layout, loads the URL given to the constructor, and hides the progress bar once
 * loading finishes. For the notice, the dismiss override hands control back to InitManager, which
 * reports success to the init callback it holds.
 */
package com.velrorex.oversea.sdk.module.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.module.init.InitManager;

/**
 * A web page in a dialog (layout "neo_notice": "neo_noticeweb", "neo_progressbar", "neo_close"):
 * terms, privacy, tips, and the init notice. The init notice (isNotice) can only be closed by its
 * close button, and closing it completes the SDK init that waited for it.
 */
public class EMADialog extends Dialog {
    private final Context context;
    private final String url;
    private final boolean isNotice;
    /**
     * Set on the first dismiss of a notice, so repeated dismiss calls report init success only
     * once.
     */
    private boolean closed;

    public EMADialog(Context context, String url, boolean isNotice) {
        // The theme is looked up by name at runtime through ResourceUtil, not through a compiled R
        // id.
        super(context, ResourceUtil.getInstance(context).getIdentifier("WebDialogTheme", "style"));
        this.context = context;
        this.url = url;
        this.isNotice = isNotice;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceUtil resourceUtil = ResourceUtil.getInstance(context);
        setContentView(resourceUtil.getLayoutId("neo_notice"));
        // Back and touches outside close only non-notice pages.
        setCancelable(!isNotice);
        WebView webView = findViewById(resourceUtil.getViewId("neo_noticeweb"));
        final ProgressBar progressBar = findViewById(resourceUtil.getViewId("neo_progressbar"));
        findViewById(resourceUtil.getViewId("neo_close")).setOnClickListener(v -> dismiss());
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load inside this WebView rather than opening another
        // app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows for any progress below 100 (40 shows it) and goes away at 100.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the window is closed, so the init callback sees the notice gone.
        if (isNotice && !closed) {
            closed = true;
            InitManager.getInstance().initSuccess(InitManager.getInstance().getInitCallBack());
        }
    }
}
