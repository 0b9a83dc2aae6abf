/*
 * Returning false for every link keeps navigation inside the web view.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the app's browsers: pages load in the view itself unless a subclass takes the
 * link.
 */
public class BrowserWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
