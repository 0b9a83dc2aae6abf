/*
 * Privacy web page with a switch for analytics: the switch is found in onViewCreated and set to
 * the tracker's current state on each resume. A tap on it writes its checked state back to the
 * tracker, and other clicks go to the base fragment.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import de.oblelia.epaper.R;

public class PrivacyFragment extends WebViewFragment {

    private Switch privacySwitch;

    @Override
    protected int getLayoutResId() {
        return R.layout.webview_datenschutz_fragment;
    }

    @Override
    public void onClick(View v) {
        if (v == privacySwitch) {
            BaseApp.getInstance().getAnalyticsTracker().setAnalyticsEnabled(privacySwitch.isChecked());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.privacySwitch.setChecked(BaseApp.getInstance().getAnalyticsTracker().isEnabled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.privacySwitch = view.findViewById(R.id.webview_PrivacySwitch);
        this.privacySwitch.setOnClickListener(this);
    }
}
