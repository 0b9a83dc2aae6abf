/*
 * Shows a web page in a full-screen in-app browser with a title bar and a progress bar. Callers
 * open it with start, which passes the URL, an optional title and a zoom flag as intent extras;
 * onCreate reads them back and loads the page. The screen reports its start and stop to
 * GlobalAppMonitor, so it counts as an active component. HistoryWebViewClient records followed
 * links, shows progress and errors, and fills in page titles, while UrlWebViewClient lets other
 * WebViews send their http links into a new instance of this screen.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.string.StringResources;

import com.obnomex.util.ManifestHelper;

import de.oblelia.epaper.R;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
    
    //----------------------------------------------------------------------------------------------
    // vars
    //----------------------------------------------------------------------------------------------
    private static Class<?> activityClass = InappBrowserActivity.class;

    //----------------------------------------------------------------------------------------------
    // instance vars
    //----------------------------------------------------------------------------------------------
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    private HistoryWebViewClient webClient = new HistoryWebViewClient();
    private String initialUrl = null;
    /**
     * Stays null when no EXTRA_TITLE was given; each finished page's own title is then shown
     * instead.
     */
    private String title = null;
    
    //----------------------------------------------------------------------------------------------
    public static class UrlWebViewClient extends BrowserWebViewClient {

        /**
         * Handed to each browser screen this client opens, in the title slot of start.
         */
        protected String startUrl;
        protected boolean zoomAllowed;
        /**
         * When set, it is asked first about every URL, and returning true stops all further
         * handling.
         */
        protected UrlOverrideListener listener;

        //--------------------------------------
        public UrlWebViewClient(String startUrl, boolean zoomAllowed) {
            this.startUrl = startUrl;
            this.zoomAllowed = zoomAllowed;
        }

        //--------------------------------------
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (listener != null) {
                if (listener.onOverrideUrl(view, url))
                    return true;
            }
            // BrowserWebViewClient's own handling comes next; only URLs that it and the listener
            // leave alone reach the http check.
            if (super.shouldOverrideUrlLoading(view, url))
                return true;
            // Any scheme beginning with http, https included, opens in a new browser screen
            // instead of the current WebView; other URLs return false, so the WebView loads them
            // itself.
            if (url.startsWith("http")) {
                // The app's current activity is preferred as the launching context so that the
                // slide-in transition can be applied; the WebView's context is the fallback.
                Context context = App.get().getCurrentActivity();
                if (context == null)
                    context = view.getContext();
                InappBrowserActivity.start(context, url, startUrl, zoomAllowed);
                return true;
            }
            
            return false;
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public interface UrlOverrideListener {
        public boolean onOverrideUrl(WebView view, String url);
    }
    
    //----------------------------------------------------------------------------------------------
    public static UrlWebViewClient setUrlClient(WebView webView, String url, boolean zoomAllowed) {
        UrlWebViewClient client = new UrlWebViewClient(url, zoomAllowed);
        webView.setWebViewClient(client);
        return client;
    }

    //----------------------------------------------------------------------------------------------
    public static void checkManifestDeclared(Context context) {
        // Throws when the manifest lacks this activity, so a missing declaration shows up at this
        // call instead of at the first launch.
        if (!ManifestHelper.isActivityDeclared(context, activityClass))
            throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
    }
    
    //----------------------------------------------------------------------------------------------
    public static void start(Context context, String url, String title, boolean zoomControls) {
        // The intent always targets activityClass; the application context only supplies the
        // package.
        Intent intent = new Intent(context.getApplicationContext(), activityClass);
        intent.putExtra("EXTRA_URL", url);
        if (title != null)
            intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_ZOOM_ALLOWED", zoomControls);

        context.startActivity(intent);
        if (context instanceof Activity)
            ((Activity) context).overridePendingTransition(R.anim.slide_in, 0);
    }

    //----------------------------------------------------------------------------------------------
    public void closeActivity(View v) {
        // Takes a View so it can serve as a click handler, while onBackPressed passes null. It
        // stops any page load, finishes the screen and plays slide_out as the exit animation.
        webView.stopLoading();
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    //----------------------------------------------------------------------------------------------
    protected void onHistoryChanged(boolean available) {
        
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back always closes the screen; it never steps back through the WebView's history.
        closeActivity(null);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must contain webView, webViewProgressBar and webViewTitleTextView, which are
        // looked up below.
        setContentView(R.layout.act_inapp_browser);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        int version = android.os.Build.VERSION.SDK_INT;
        // Zoom defaults to on when the extra is missing.
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
        // The on-screen zoom buttons stay hidden; zooming works by gesture when built-in zoom is
        // on.
        if (version >= android.os.Build.VERSION_CODES.HONEYCOMB)
            webView.getSettings().setDisplayZoomControls(false);

        progressBar = findViewById(R.id.webViewProgressBar);
        titleView = findViewById(R.id.webViewTitleTextView);

        if(getIntent().hasExtra("EXTRA_TITLE")) {
            this.title = getIntent().getStringExtra("EXTRA_TITLE");
        }
        
        // With no title extra this sets null, which leaves the view empty until a page finishes.
        titleView.setText(title);
        
        String url = getIntent().getStringExtra("EXTRA_URL");
        this.initialUrl = url;

        // When EXTRA_URL is absent or null, the page comes from EXTRA_DATA as UTF-8 HTML instead.
        if (url != null) {
            webView.loadUrl(url);
        }
        else {
            String data = getIntent().getStringExtra("EXTRA_DATA");
            webView.loadData(data, "text/html; charset=UTF-8", null);
        }

    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        // GlobalAppMonitor counts this screen as an active component; the matching stop comes in
        // onStop.
        GlobalAppMonitor.notifyComponentStart(this);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.notifyComponentStop(this);
    }

    //----------------------------------------------------------------------------------------------
    class UpdateHistoryRunnable implements Runnable {

        public void run() {
            onHistoryChanged(webClient != null && webClient.hasHistory());
        }
        
    }
    
    //----------------------------------------------------------------------------------------------
    class HistoryWebViewClient extends BrowserWebViewClient {

        /**
         * Holds the URLs this client let through shouldOverrideUrlLoading, newest on top, with
         * consecutive repeats collapsed.
         */
        private Stack<String> history = new Stack<>();
        /**
         * Page titles keyed by URL, filled only while the screen has no fixed title.
         */
        private HashMap<String, String> titles = new HashMap<>();

        //--------------------------------------
        public synchronized boolean hasHistory() {
            return !history.isEmpty();
        }
        
        //--------------------------------------
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            // A fixed title from the intent is never overwritten by page titles.
            if(title == null) {
                titleView.setText(view.getTitle());
                titles.put(url, view.getTitle());
            }
        }

        //--------------------------------------
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        //--------------------------------------
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
            
            // A missing description falls back to a generic message, which is then formatted into
            // the browser_error text.
            String text = (description == null ? getString(StringResources.unknown_browser_error) : description);
            
            // The dialog is not cancelable, so only OK dismisses it, and the OK handler does
            // nothing beyond that dismissal.
            builder.setMessage(getString(StringResources.browser_error, text))
            .setCancelable(false)
            .setNeutralButton(getString(StringResources.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) { }
            });
            builder.create().show();
        }
        
        //--------------------------------------
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            synchronized(history) {
                // A URL equal to the newest entry is not pushed again and triggers no history
                // update; the decision about loading still goes to the base class.
                if(!history.empty() && history.peek().equals(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                history.push(url);
            }
            // Posted through runOnUiThread so that onHistoryChanged always runs on the UI thread.
            runOnUiThread(new UpdateHistoryRunnable());
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
