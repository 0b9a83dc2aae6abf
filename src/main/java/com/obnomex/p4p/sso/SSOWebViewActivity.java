/*
 * Shows a full-screen web view that runs the SSO login pages and closes itself once the SSO
 * manager recognizes an account hand-over in a redirect. onCreate sets up the view and loads the
 * manager's login address, but only for the "login" entry point. After every finished page, the
 * manager's injectParams passes app and device values to the page script. Every navigation first
 * goes through the manager's handleRedirect. The static flag set by start is shared by all
 * instances and makes closeActivity tell the app, once per start, that the login screen has
 * closed.
 */
package com.obnomex.p4p.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;

import de.oblelia.epaper.R;

public class SSOWebViewActivity extends P4PActivity {

    /**
     * Static, so the value set in start before the activity exists is seen by the new instance. It
     * is cleared on the first close, so the app is told only once per start.
     */
    private static boolean notifyOnClose = false;

    private WebView webView;
    private TextView titleView;
    private String title;
    private String entryPoint;

    /**
     * One close path for the back key and for a recognized redirect; the view argument is not
     * read, so null is fine. The flag is reset before the callback so a second close does not
     * notify again. The 0 means no animation for the screen that comes back.
     */
    public void closeActivity(View view){
        if (notifyOnClose) {
            notifyOnClose = false;
            App.get().onSsoBrowserClosed();
        }
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sso_inapp_browser);
        webView = findViewById(R.id.webView);
        // Cached pages, saved form entries and back history from an earlier visit are dropped
        // before any login page loads.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollContainer(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport, the page opens zoomed out as far as the web view
        // allows, so a desktop-width login page fits the screen.
        webView.setInitialScale(1);
        // setDisplayZoomControls exists only from Honeycomb on; the guard keeps older platforms
        // from calling it, and there the on-screen zoom buttons stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.getSettings().setDisplayZoomControls(false);

        titleView = findViewById(R.id.webViewTitleTextView);
        // Without the extra the title is null, and setText(null) leaves the title bar empty.
        title = (getIntent().hasExtra("EXTRA_TITLE")) ? getIntent().getStringExtra("EXTRA_TITLE")
                : null;
        titleView.setText(title);
        // The client is set before loadUrl, so even the first navigation already passes through
        // the redirect check.
        webView.setWebViewClient(webViewClient);

        entryPoint =
                getIntent().getStringExtra("EXTRA_ENTRY_POINT");
        // Any other or missing entry point loads nothing and leaves the page blank.
        if ("login".equals(entryPoint)) {
            webView.loadUrl(App.get().getSsoManager().getLoginUrl());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including pages without a setParams script;
            // injectParams swallows its own failures.
            App.get().getSsoManager().injectParams(view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True means the URL carried the account and handleRedirect has stored it. Returning
            // true stops the web view from loading it, and the screen closes, which notifies the
            // app when start set the flag. Otherwise the default lets the web view load the URL
            // itself.
            if (App.get().getSsoManager().handleRedirect(url)) {
                closeActivity(view);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Opens the web login of the configuration's SSO section (App.getSsoManager() not null) with
     * title; when the screen closes, the app asks the server whether the web session holds.
     */
    public static void start(Context context, String title) {
        // Set before the activity starts, so the close of this login screen will trigger
        // onSsoBrowserClosed.
        notifyOnClose = true;
        Intent intent = new Intent(context, SSOWebViewActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_ENTRY_POINT", "login");
        // A context that is not an Activity, such as the application, can only start an activity
        // in a new task; without the flag startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
