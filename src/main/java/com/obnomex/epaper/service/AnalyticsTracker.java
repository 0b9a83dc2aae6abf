/*
 * Wraps Firebase Analytics with an on/off switch for collection, stored under the "gaEnabled"
 * preference and applied to the Firebase instance. It sends page-view and issue-open events with
 * bundled parameters and keeps a few related flags in the app preferences. Static helpers build a
 * "name|date" tracking key for a Document, using the profile name or, for titled magazines and
 * brochures, the title. issueName and issueInfo split that key apart again. The enabled flag is
 * read once in the constructor, changes only through setAnalyticsEnabled, and every track method
 * checks it first.
 */
package com.obnomex.epaper.service;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.log.Logger;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AnalyticsTracker {
    /**
     * One static formatter shared by all key building: the weekday name in German, then
     * dd.MM.yyyy.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMAN);
    private final FirebaseAnalytics firebaseAnalytics;
    private boolean enabled;

    public AnalyticsTracker(Context ctx) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        // Collection defaults to on when the preference has never been written.
        enabled = App.getPrefs().getBoolean("gaEnabled", true);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public static String getIssueTrackingKey(Document i) {
        if (i == null)
            return "";

        // The default key is the profile name plus the formatted date, so both getProfile() and
        // getDate() must be non-null here.
        String key = i.getProfile().getName() + "|" + dateFormat.format(i.getDate());

        // Magazines and brochures follow the same rule: if the profile is either kind and the
        // title is non-empty, the key becomes title|date; an empty or null title keeps the profile
        // name.
        if ((BaseApp.getInstance().getRegionManager().isMagazine(i.getProfile()) && i.getTitle() != null && i.getTitle().length() > 0)
                || (BaseApp.getInstance().getRegionManager().isBrochure(i.getProfile()) && i.getTitle() != null && i.getTitle().length() > 0)
                )
            // magazines and brochures with a title are tracked by their title
            key = i.getTitle() + "|" + dateFormat.format(i.getDate());

        return key;
    }

    public static String getIssueType(Document i) {
        if (i == null)
            return null;

        // Magazine is checked first, so a profile that counts as both is reported as "Magazine".
        // Anything that is neither is "Ausgabe", and a null document gives null.
        if (BaseApp.getInstance().getRegionManager().isMagazine(i.getProfile())) {
            return "Magazine";
        } else if (BaseApp.getInstance().getRegionManager().isBrochure(i.getProfile())) {
            return "Prospekte";
        }

        return "Ausgabe";
    }

    public void setAdPersonalization(boolean allowAdPersonalization) {
        Logger.instance.logError("GA", "setAdPersonalization | enabled ? " + allowAdPersonalization);
        firebaseAnalytics.setUserProperty("allow_personalized_ads", String.valueOf(allowAdPersonalization));
        // commit writes the preference synchronously, unlike apply in the other setters, so the
        // value is stored when this returns.
        App.getPrefsEditor().putBoolean("ad_personalization_allowed_key", allowAdPersonalization).commit();
    }

    public void setAnalyticsEnabled(boolean enabled) {
        // Only a real change writes the preference and updates Firebase; calling again with the
        // same value does nothing.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            App.getPrefs().edit().putBoolean("gaEnabled", enabled).apply();
            firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
            Logger.instance.logError("GA", "setAnalyticsEnabled | enabled ? " + this.enabled);
        }
    }

    public void setTrackingMessagePending(boolean pending) {
        // Stored only in the preferences; isTrackingMessagePending reads it back, with false as
        // the default.
        App.getPrefsEditor().putBoolean("trackingMessagePending", pending).apply();
    }

    public void trackEvent(String trackEvent, String trackCategory, String trackAction, String trackLabel) {
        if (isEnabled() && firebaseAnalytics != null) {
            Logger.instance.logError("GA", "trackEvent: " + trackEvent + "/" + trackCategory + "/" + trackAction + "/" + trackLabel);
        }
    }

    public void trackScreen(String screenName) {
        if (isEnabled() && firebaseAnalytics == null) {
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTrackingMessagePending() {
        return App.getPrefs().getBoolean("trackingMessagePending", false);
    }

    /** The name part of the issue's tracking key (profile name, or title of a magazine or brochure). */
    public static String issueName(Document i) {
        String key = getIssueTrackingKey(i);
        // Returns the text before the first '|', the profile name or title. A null document yields
        // an empty key, and so an empty name.
        return key.contains("|") ? key.substring(0, key.indexOf('|')) : key;
    }

    /** The date part of the issue's tracking key. */
    public static String issueInfo(Document i) {
        String key = getIssueTrackingKey(i);
        // Returns the text after the first '|', the formatted date; a key with no bar, as for a
        // null document, gives "".
        return key.contains("|") ? key.substring(key.indexOf('|') + 1) : "";
    }

    /** A page of a document was viewed (page from 1; type "pdf" for the PDF reader). */
    public void trackPageView(int documentId, String documentName, int page, String type) {
        if (isEnabled() && firebaseAnalytics != null) {
            // Parameters go into a Bundle under fixed keys, and nothing is logged while collection
            // is off.
            Bundle params = new Bundle();
            params.putInt("document_id", documentId);
            params.putString("document_name", documentName);
            params.putInt("page", page);
            params.putString("content_type", type);
            firebaseAnalytics.logEvent("page_view", params);
        }
    }

    /** An issue was opened in a reader (type "html" for the HTML reader). */
    public void trackOpen(int issueId, int groupId, int page, String type) {
        if (isEnabled() && firebaseAnalytics != null) {
            // Same pattern as trackPageView, with the document and group ids and the start page.
            Bundle params = new Bundle();
            params.putInt("issue_id", issueId);
            params.putInt("group_id", groupId);
            params.putInt("page", page);
            params.putString("content_type", type);
            firebaseAnalytics.logEvent("issue_open", params);
        }
    }
}
