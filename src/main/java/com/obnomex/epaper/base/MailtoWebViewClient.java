/*
 * WebView client that, after the parent client declines a URL, opens mailto: links through an
 * email send intent from the host activity. If no app can take the intent, a NoEmail dialog with
 * an OK button is shown instead. Subclasses supply the host activity.
 */
package com.obnomex.epaper.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.BrowserWebViewClient;

import de.oblelia.epaper.R;

public abstract class MailtoWebViewClient extends BrowserWebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(super.shouldOverrideUrlLoading(view, url))
			return true;

		// Returns true even when no mail app exists, so the WebView never tries to load a mailto
		// URL itself.
		if (url != null && url.startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("message/rfc822");
			intent.setData(Uri.parse(url));

			try {
				getHostActivity().startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.NoEmail).setPositiveButton(getHostActivity().getString(R.string.ok), null).show(getHostActivity());
			}
			return true;
		}
		return false;
	}

	/**
	 * Must return an attached activity whenever a mailto link may be followed, because it starts
	 * the intent and shows the dialog.
	 */
	public abstract FragmentActivity getHostActivity();
}
