/*
 * Records whether the user allows the publisher's own statistics, as a boolean in the app
 * preferences, through one shared instance; optIn and optOut write asynchronously with apply.
 */
package p4p.analytics.client;

import com.obnomex.p4p.App;

/**
 * The publisher's own usage statistics: collected only after the user opted in.
 */
public class P4PAnalytics {

    private static final P4PAnalytics instance = new P4PAnalytics();

    public static P4PAnalytics getInstance() {
        return instance;
    }

    public void optIn() {
        App.getPrefsEditor().putBoolean("p4pAnalyticsOptIn", true).apply();
    }

    public void optOut() {
        App.getPrefsEditor().putBoolean("p4pAnalyticsOptIn", false).apply();
    }
}
