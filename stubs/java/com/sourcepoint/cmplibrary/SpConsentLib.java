package com.sourcepoint.cmplibrary;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

/**
 * Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". No consent is
 * ever given: a message load reports empty consents; the privacy manager shows a plain panel that
 * closes on a tap and reports empty consents.
 */
public class SpConsentLib {

    private final SpConfig config;
    private final Activity activity;
    private final SpClient client;

    public SpConsentLib(SpConfig config, Activity activity, SpClient client) {
        this.config = config;
        this.activity = activity;
        this.client = client;
    }

    /**
     * authId is ignored and nothing is fetched, unlike the library, which gets the consent message
     * from Sourcepoint's servers before it reports consent.
     */
    public void loadMessage(String authId) {
        SPConsents none = new SPConsents();
        client.onConsentReady(none);
        client.onSpFinished(none);
    }

    /**
     * pmId and campaignType are ignored here, while the library loads the privacy manager of that
     * id.
     */
    public void loadPrivacyManager(String pmId, CampaignType campaignType) {
        final TextView panel = new TextView(activity);
        panel.setText("Datenschutz-Einstellungen: keine Einwilligung erteilt. Tippen zum Schließen.");
        panel.setBackgroundColor(Color.WHITE);
        panel.setTextColor(Color.BLACK);
        panel.setPadding(48, 48, 48, 48);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.onUIFinished(panel);
                client.onSpFinished(new SPConsents());
            }
        });
        client.onUIReady(panel);
    }

    public void showView(View view) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void removeView(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    public void dispose() {
    }
}
