/*
 * Opens a local HTML file in a full-screen WebView. launchHtml5Activity turns a file entry into a
 * file URI and starts the activity class set in PdfSettings; onCreate reads that URI and derives
 * the folder prefix, and onStart sets up the WebView and loads it. Links outside the folder open
 * in another app, a load error shows a dialog that closes the screen, and onStop clears the view
 * and memory cache.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.resources.string.StringResources;
import de.oblelia.epaper.R;

import com.obnomex.p4p.media.BookmarkStore;

public class PdfHTML5Activity extends PdfReaderBaseActivity {
	
	public static final String logTag = PdfHTML5Activity.class.getSimpleName();
	private WebView webView;
	private ProgressBar progressBar;
	
	private String articleUri = null;
	private String baseUrl = "";
	
	/**
	 * Any failure, including missing settings, is logged and returns false so the caller can
	 * handle the article some other way.
	 */
	public static boolean launchHtml5Activity(Activity source, BookmarkStore.FileEntry article, BookmarkStore mediaSource) {
		try {
			if (PdfSettings.getInstance().html5ActivityClass == null) return false;
			
			 Uri uri = Uri.fromFile(article.getFile());
			 if (uri == null) return false;
			 Intent i = new Intent(source, PdfSettings.getInstance().html5ActivityClass);
			 
			 i.putExtra(PdfHTML5Activity.EXTRA_URI, uri.toString());
			 source.startActivity(i);
			 
			if (!(source instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)source).useTransitionAnimations())
				source.overridePendingTransition(R.anim.slide_in, 0);
			
			return true;
		} catch (Throwable e) {
            Log.e(logTag, "Error launching article", e);
            return false;
        }
		
	}
	
	
	/**
	 * Back, the dialog's button and cancelling the dialog all leave through here, so the exit
	 * animation is the same each time.
	 */
	public void closeActivity(View v) {
		finish();
		if (useTransitionAnimations()) {
			overridePendingTransition(0, R.anim.slide_out);
		}
	}
	
	@Override
	public void onBackPressed() {
		closeActivity(null);
	}

	public static final String EXTRA_URI = "EXTRA_URI";

	/**
	 * Page console output goes to the log under this class's tag.
	 */
	WebChromeClient chromeClient = new WebChromeClient()
	{
	    @Override
	    public void onConsoleMessage(String msg, int lineNum, String source) {
	        Log.i(logTag, source + "/line:" + lineNum + "/msg: " + msg);
	    }
	};
	
	private WebViewClient viewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar shows from page start until page finish.
			progressBar.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			progressBar.setVisibility(View.VISIBLE);
		};
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			// A missing description is replaced by a generic message before it goes into the error
			// text.
			AlertDialog.Builder builder = new AlertDialog.Builder(PdfHTML5Activity.this);
			if (description == null)
				description = getString(StringResources.unknown_browser_error);
			builder.setMessage(getString(StringResources.browser_error, description));
			builder.setNeutralButton(getString(StringResources.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeActivity(null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeActivity(null);
				}
			});
			AlertDialog dialog = builder.create();
			// A tap outside cannot close the dialog, so it ends only through OK or cancel, and
			// both close the screen.
			dialog.setCanceledOnTouchOutside(false);dialog.show();
		}

		// links outside the article's own folder open in an external viewer
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(baseUrl))
				return false;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app on the device opens this link
			}
			// True even when no app handles the link, so the WebView never loads it itself.
			return true;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
            articleUri = getIntent().getStringExtra(EXTRA_URI);
        } catch (Throwable thr) {}
		
		// A null URI throws here, and the check below then ends the screen.
		try {
			// The article's folder as the URI spells it, escapes included: up to its last slash.
	        baseUrl = articleUri.substring(0, articleUri.lastIndexOf('/') + 1);
		} catch (Throwable thr) {}
        
        if (articleUri == null) {
            finish();
            return;
        }
        
        setContentView(R.layout.pdf_html5_activity);
        webView = findViewById(R.id.webView);
        
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		// Applied on every start, before the load below.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.setWebViewClient(viewClient);
		
		webView.setWebChromeClient(chromeClient);
		
		// This later call overrides the false set above, with the on-screen buttons hidden where
		// the API allows.
		webView.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}
		// Found before loading because the client's callbacks use it.
		progressBar = findViewById(R.id.webViewProgressBar);
		
		// Runs on every start, so returning to the screen reloads the article.
		webView.loadUrl(articleUri);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		webView.clearView();
		// false clears only the memory cache and keeps cached files on disk.
		webView.clearCache(false);
	}
	
	
}
