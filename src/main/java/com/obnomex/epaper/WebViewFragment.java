/*
 * Shows a URL, a full HTML string or a plain text, taken from the fragment arguments, in a WebView
 * inside a popup. onCreateView finds the views and onViewCreated configures the WebView and
 * attaches both clients. onResume loads the content only while the loaded flag is false, and
 * onDestroyView resets that flag, so each new view loads its content once. The page client toggles
 * the progress view, fills an empty title and refreshes the history buttons on each page start and
 * finish. Back presses step through WebView history before the popup itself is left.
 */
package com.obnomex.epaper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.base.BasePopupFragment;
import com.obnomex.epaper.base.MailtoWebViewClient;

import de.oblelia.epaper.R;

public class WebViewFragment extends BasePopupFragment implements View.OnClickListener {

	protected WebView webView;
	protected View progressView;
	protected View rootView;
	protected boolean loaded = false;

	/**
	 * Wraps plain text in one paragraph of a minimal page whose body background is the app's
	 * colorBackground. Masking with 0xFFFFFF drops the alpha byte, so for example 0xFF112233
	 * formats as "#112233".
	 */
	private String buildHtml(String content) {
		String html = "<!DOCTYPE html>" +
				"<html>" +
				"<head>" +
				"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
				"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=0;\"/>" +
				"</head>" +
				"<body style=\"background-color:" + String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getContext(), R.color.colorBackground))) + ";\">" +
					"<p>" + content + "</p>" +
				"</body>" +
		"</html>";
		return html;
	}

	@Override
	public boolean canGoBack() {
		return webView.canGoBack();
	}

	@Override
	protected String resolveTitle() {
		if(getArguments() != null && getArguments().getString("extraTitle") != null)
			return getArguments().getString("extraTitle");
		else if(webView != null)
			return webView.getTitle();
		return null;
	}

	@Override
	protected void handleBack() {
		if(getNavigationParent() != null)
			getNavigationParent().navigateBack();
		else
			dismiss();
	}

	private View historyBackButton;
	@Override
	protected void updateNavigation() {
		if(backButton != null)
			backButton.setVisibility(View.VISIBLE);

		if(historyBackButton != null) {
			historyBackButton.setVisibility(webView.canGoBack() || webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
			historyBackButton.setEnabled(webView.canGoBack());
			historyBackButton.setAlpha(webView.canGoBack() ? 1 : 0.5f);
		}
		if(forwardButton != null)
			forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean handleBackPress() {
		if(webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Runs on every page load. onPageStarted and onPageFinished both call updateNavigation, so the
	 * history buttons follow each navigation.
	 */
	private WebViewClient pageClient = new MailtoWebViewClient() {
		@Override
		public FragmentActivity getHostActivity() {
			return getActivity();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(progressView != null)
				progressView.setVisibility(View.INVISIBLE);
			// The title is filled in only while the view's text is empty, so a title that is
			// already set is kept.
			if(titleView != null && TextUtils.isEmpty(titleView.getText()))
				titleView.setText(resolveTitle());
			updateNavigation();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(progressView != null)
				progressView.setVisibility(View.VISIBLE);
			updateNavigation();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The mailto handling in the superclass runs first. Only URLs it leaves alone are
			// offered to shouldOverrideUrl.
			if(super.shouldOverrideUrlLoading(view, url))
				return true;
			return shouldOverrideUrl(url);
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if(titleView != null && TextUtils.isEmpty(titleView.getText()))
				titleView.setText(resolveTitle());
		}
	};

	/**
	 * Subclass hook. Returning true keeps the WebView from loading the URL itself.
	 */
	protected boolean shouldOverrideUrl(String url) {
		return false;
	}

	protected void loadContent() {
		// The arguments are checked in order: "extraUrl", then "extraData" (used as complete
		// HTML), then "extraDataPlain" (wrapped by buildHtml). If none is set, loaded stays false
		// and every onResume tries again.
		if(getArguments() != null) {
			if(getArguments().getString("extraUrl") != null) {
				String url = getArguments().getString("extraUrl");
				webView.loadUrl(url);
				loaded = true;
			} else if(getArguments().getString("extraData") != null) {
				webView.loadDataWithBaseURL(null, getArguments().getString("extraData"), "text/html; charset=utf-8", "utf-8", null);
				loaded = true;
			} else if(getArguments().getString("extraDataPlain") != null) {
				webView.loadDataWithBaseURL(null, buildHtml(getArguments().getString("extraDataPlain")), "text/html; charset=utf-8", "utf-8", null);
				loaded = true;
			}
		}
	}

	protected int getLayoutResId() {
		return R.layout.webview_fragment;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. The canGoBack and canGoForward checks make a click do
		// nothing when there is no history in that direction.
		if(v == historyBackButton) {
			if(webView.canGoBack()) {
				webView.goBack();
			}
		} else if(v == forwardButton) {
			if(webView.canGoForward()) {
				webView.goForward();
			}
		}
	}
	private View forwardButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain the content WebView, which later methods use without null
		// checks. The progress view and both history buttons are optional.
		rootView = inflater.inflate(getLayoutResId(), container, false);
		progressView = rootView.findViewById(R.id.webview_ProgressView);
		webView = rootView.findViewById(R.id.webview_ContentWebView);
		historyBackButton = rootView.findViewById(R.id.webview_navigationBackButton);
		if(historyBackButton != null)
			historyBackButton.setOnClickListener(this);
		forwardButton = rootView.findViewById(R.id.webview_navigationForwardButton);
		if(forwardButton != null)
			forwardButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag makes the next onResume load the content into the recreated WebView.
		loaded = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView's own processing together with the fragment.
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
		if(!loaded)
			loadContent();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Each new view starts with empty cache, form data and history, so the history buttons
		// reflect only navigation inside this popup.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setInitialScale(1);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(pageClient);
		webView.setWebChromeClient(chromeClient);
		// A transparent background lets the layout behind the WebView show until the page paints.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
}
