package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (Google's analytics service, which cannot be reached here and
 * whose SDK does not start without a registered project). It sends nothing: it records what it is
 * told (collection switch, user properties, events) so that a test can read it back.
 */
public final class FirebaseAnalytics {

    /** An event as logged. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    /**
     * Starts enabled without reading the manifest's collection setting, which the real SDK
     * honours.
     */
    private boolean collectionEnabled = true;
    private final Map<String, String> userProperties = new HashMap<String, String>();
    private final List<Event> events = new ArrayList<Event>();

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored; the real getInstance uses it to start the SDK.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    /** Recorded only while collection is enabled, as the real SDK sends only then. */
    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new Event(name, params != null ? new Bundle(params) : new Bundle()));
        }
    }

    // ---- for tests: what was recorded

    public synchronized boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }

    public synchronized List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<Event>(events));
    }
}
