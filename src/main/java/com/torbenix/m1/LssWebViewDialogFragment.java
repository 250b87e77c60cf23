/*
 * Builds a page in code with no layout file: a vertical column with the navbar on top and the web
 * view filling the rest. The page's title flows from the web view's chrome client into the navbar,
 * and the navbar's close button dismisses the whole fragment.
 */
package com.torbenix.m1;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Full-screen page opened by LssWebViewMgr: the navbar (page title and close button) above an
 * LssWebView that loads the "url" argument.
 */
public class LssWebViewDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a full-screen theme, so the navbar is the only header shown.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is created in code, so no layout resource has to exist.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        final LssWebViewNavbar navbar = new LssWebViewNavbar(getActivity());
        navbar.setOnCloseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing removes the fragment and with it the web view it holds.
                dismiss();
            }
        });
        root.addView(navbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // LssWebView keeps its own WebViewClient, which watches for the finish URL.
        LssWebView webView = new LssWebView(this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each title the page reports replaces the navbar text, so it follows navigation
                // to later pages.
                navbar.setTitle(title);
            }
        });
        // Height 0 with weight 1 makes the web view take all height the wrap-content navbar
        // leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // The fragment must be created with arguments holding a "url" string; the page starts
        // loading before the view is attached.
        webView.loadUrl(getArguments().getString("url"));
        return root;
    }
}
