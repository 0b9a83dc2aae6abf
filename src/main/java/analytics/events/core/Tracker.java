/*
 * Sends one analytics event per call: logEvent packs the item's publication, issue, section, type,
 * open time, shown duration and count into a Bundle and hands it to Firebase Analytics under the
 * given event name, through one lazily created shared Tracker.
 */
package analytics.events.core;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;

/**
 * Logs reading events (such as an article read) to the app's analytics.
 */
public class Tracker {

    private static Tracker instance;

    /**
     * Synchronized so that two threads calling at the same time cannot each create their own
     * instance.
     */
    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /**
     * Logs event for an item of an issue: the publication and issue it belongs to, its section and
     * type, when it was opened (seconds since 1970), how long it was shown (milliseconds, as text)
     * and a count (0 when there is none).
     */
    public void logEvent(String event, String publicationKey, String issueKey, String section, String type,
                         long openedAtSeconds, String durationMillis, int value) {
        Bundle params = new Bundle();
        params.putString("publication", publicationKey);
        params.putString("issue", issueKey);
        params.putString("section", section);
        params.putString("content_type", type);
        params.putLong("opened_at", openedAtSeconds);
        params.putString("duration_ms", durationMillis);
        params.putInt("value", value);
        // The Firebase instance is looked up from the app context on every call instead of being
        // kept in a field.
        FirebaseAnalytics.getInstance(App.get()).logEvent(event, params);
    }
}
