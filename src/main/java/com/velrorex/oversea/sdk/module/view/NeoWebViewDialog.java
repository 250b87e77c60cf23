/*
 * Shows a full-screen, non-cancelable dialog hosting a WebView for web pages, including a
 * Turnstile check on pages under "/sdk-cloudflare". show() runs onCreate, which inflates the
 * layout and configures the WebView. loadUrl can only be called after that, because webView is
 * assigned there. The page talks back through a JavaScript bridge named "webview": closewin
 * dismisses the dialog, and onTurnstileSuccess passes a non-empty token to the BaseResultCallBack
 * and then dismisses. The shared loadError flag, set by a failed load or an error-like page title,
 * decides whether the close text appears when a page finishes.
 */
package com.velrorex.oversea.sdk.module.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;

public class NeoWebViewDialog extends Dialog {
    public String url;
    public View dialogView;
    WebView webView;
    private BaseResultCallBack callback;
    /**
     * Set true by onReceivedError or by a title containing "error"; this class never resets it, so
     * once set the close text appears after every later page finish.
     */
    Boolean loadError = false;
    private ProgressBar mProgressBar;
    private TextView mTvClose;
    private Context context;

    public NeoWebViewDialog(Context context, BaseResultCallBack callback) {
        // The dialog theme is looked up by name at runtime through ResourceUtil instead of a
        // compiled resource constant.
        super(context, ResourceUtil.getInstance(context).getIdentifier("WebDialogTheme", "style"));
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside touches do not close it; only the close
        // text, the bridge methods or a dismiss() call from code do.
        this.setCancelable(false);
        final Window window = this.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        // Hides the navigation bar in immersive mode while the dialog is up; ColorDrawable(0) is
        // fully transparent, so the window adds no background of its own.
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // initView must run first, because initWebView looks views up with findViewById, which
        // finds nothing before setContentView.
        initView();
        initWebView();
    }

    public Context getRealContext(){
        return context;
    }


    public WebView getWebView() {
        return webView;
    }


    /**
     * Must be called after show(), since webView is null until onCreate has run. The viewport flag
     * follows orientation: "/help" loads as "/help?viewport=0" in landscape and as
     * "/help?viewport=1" in portrait.
     */
    public void loadUrl(String url) {
        if (EMAUtil.isLandscape(context)) {
            this.url = url + "?viewport=0";
        } else {
            this.url = url + "?viewport=1";
        }
        WebSettings webSettings = webView.getSettings();
        // Cache is turned off here as well as in initWebView, so each load fetches from the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Set here, as the dialog is shown (initWebView run) before its url is known.
        if (url != null && ! url.contains("/sdk-cloudflare")) {
            // Pages other than the Turnstile one get the device's default user agent with "
            // EMA_AGENT_SUPPORT" appended; the Turnstile page keeps whatever agent is already set.
            String ua = WebSettings.getDefaultUserAgent(context) + " EMA_AGENT_SUPPORT";
            webSettings.setUserAgentString(ua);
        }
        webView.loadUrl(this.url);
        // The check uses the argument, not this.url with its suffix; the Turnstile page resizes
        // the window to 380 by 300 dp, converted to pixels by EMAUtil.dp2px.
        if (url != null && url.contains("/sdk-cloudflare") ) {
            this.getWindow().setLayout(EMAUtil.dp2px(context,380), EMAUtil.dp2px(context,300));
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        webView = findViewById(ResourceUtil.getInstance(context).getViewId("web_layout"));
        mProgressBar = findViewById(ResourceUtil.getInstance(context).getViewId("support_progressBar"));
        mTvClose = findViewById(ResourceUtil.getInstance(context).getViewId("support_text"));
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The close text stays hidden until a page finishes after loadError has been set.
        mTvClose.setVisibility(View.GONE);

        //关闭按钮监听
        mTvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Sizes the WebView to the whole display in pixels, taken from getScreenHeight and
        // getScreenWidth.
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.height = getScreenHeight(context);
        params.width = getScreenWidth(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Network images stay blocked until onPageFinished lifts the block, so the page's text and
        // layout load first.
        webSettings.setBlockNetworkImage(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setJavaScriptEnabled(true);
        // Exposes a JavaScriptinterface object to page scripts as window.webview; its closewin and
        // onTurnstileSuccess methods are the page's only way back into the app.
        webView.addJavascriptInterface(new JavaScriptinterface(context), "webview");

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // 让webview自适应全屏
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放屏幕
        // 设置webview自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //支持内容重新布局
        // DOM Storage
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            //加载完成
            @Override
            public void onPageFinished(WebView view, String url) {

                webView.setVisibility(View.VISIBLE);
                // Lifts the image block set in initWebView once the page has loaded.
                webView.getSettings().setBlockNetworkImage(false);
                if (loadError) {
                    mTvClose.setVisibility(View.VISIBLE);
                }
            }

            //拦截url
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                EMALog.i(url);
                if (url.startsWith("neosdk://")) {
                    view.loadUrl(url.replace("neosdk://","https://"));
                } else {
                    // Any other link goes to an external app that the system picks from the URI;
                    // clearing component and selector leaves only the data and the BROWSABLE
                    // category to decide the target.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setData(Uri.parse(url));
                    try {
                        // If no app can handle the URI, the failure is only logged and the WebView
                        // stays on its current page.
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        EMALog.e("no app for " + url);
                    }
                }
                // Returning true in both branches keeps the WebView from loading the URL itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                loadError = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; any lower value shows it again and sets its progress, so a
                // new load brings it back.
                if (newProgress == 100) {
                    // 网页加载完成
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    // 加载中
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {
                    // The match ignores case, so titles such as "Error 404" or "NETWORK ERROR"
                    // both set loadError.
                    if (title.toLowerCase().contains("error")) {
                        loadError = true;
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // A native alert shows the script's message, but the result is confirmed at once,
                // so the script resumes without waiting for the ok tap; returning true stops the
                // WebView from showing its own alert.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle("prompt").setMessage(message).setPositiveButton("ok", null);
                builder.setCancelable(false);
                builder.create().show();
                result.confirm();
                return true;
            }

        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public int getLayoutID(){
        return ResourceUtil.getInstance(context).getLayoutId("ema_support_layout");
    }

    public void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(getLayoutID(), null);
        setContentView(dialogView);
    }

    public class JavaScriptinterface {
        Context context;

        public JavaScriptinterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void closewin() {
            EMALog.i("closewin");
            ThreadUtil.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void onTurnstileSuccess(String token) {
            EMALog.i("onTurnstileSuccess? :" + token);
            // A null or empty token is ignored and the dialog stays open; a non-empty one reaches
            // callback.didSuccess before the dialog is dismissed.
            if (TextUtils.isEmpty(token)) {
                return;
            }
            ThreadUtil.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.didSuccess(token);
                    }
                    dismiss();
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Both screen helpers read pixel sizes from the default display's DisplayMetrics; they are
     * static and need only a context that can supply the window service.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

}
