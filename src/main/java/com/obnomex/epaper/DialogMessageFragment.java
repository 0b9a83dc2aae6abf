/*
 * Builds message popups on top of the web view fragment: createMessage stores only the non-null
 * arguments in the bundle under the extra keys, so absent values are left out rather than stored
 * as null. Links tapped in the message open in a separate WebViewFragment popup, and the status
 * bar is transparent unless the app uses opaque popups.
 */
package com.obnomex.epaper;

import android.os.Bundle;

import de.oblelia.epaper.R;

public class DialogMessageFragment extends WebViewFragment {

    public static DialogMessageFragment createMessage(String title, String dataPlain, String dataHtml, String url) {
        DialogMessageFragment result = new DialogMessageFragment();
        Bundle extras = new Bundle();
        if (title != null)
            extras.putString("extraTitle", title);
        if (dataPlain != null)
            extras.putString("extraDataPlain", dataPlain);
        if (dataHtml != null)
            extras.putString("extraData", dataHtml);
        if (url != null)
            extras.putString("extraUrl", url);

        result.setArguments(extras);
        return result;
    }

    @Override
    public int getStatusBarColorRes() {
        if (BaseApp.getInstance().hasOpaquePopups()) {
            return R.color.colorBackground;
        } else {
            return R.color.transparent;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.message_fragment;
    }

    @Override
    protected boolean shouldOverrideUrl(String url) {

        Bundle bundle = new Bundle();
        bundle.putString("extraUrl", url);

        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        this.getMainActivity().showPopup(webViewFragment);

        return true;
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogPopupFragmentTheme;
    }
}
