/*
 * Parses the hello and update messages once, then compares their ids with the ids kept in
 * preferences to decide whether each is new. hasNewHello and hasNewUpdate read the preference, and
 * the mark methods write it through apply, so a message stays new until its mark method has been
 * called. An id falls back to the text, so changing the text of a message without an id makes it
 * new again.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The hello and update texts of the app configuration ("messages": {"hello": {"id", "text"},
 * "update": {"id", "text"}}). A text is new until it has been shown; which one was shown last is
 * kept in the app's preferences, by the message id (or the text itself when it has none).
 */
public class AppMessages {

    private static final String PREF_HELLO_SHOWN = "appMessagesHelloShown";
    private static final String PREF_UPDATE_SHOWN = "appMessagesUpdateShown";

    protected final String helloId, helloText, updateId, updateText;

    protected AppMessages(JSONObject json) {
        JSONObject hello = json != null ? json.optJSONObject("hello") : null;
        JSONObject update = json != null ? json.optJSONObject("update") : null;
        helloText = text(hello);
        // The text serves as the id when "id" is missing or empty; when both are empty the id is
        // null as well, and the message counts as absent.
        helloId = id(hello, helloText);
        updateText = text(update);
        updateId = id(update, updateText);
    }

    /** The messages of the configuration's "messages" object (null: none). */
    public static AppMessages fromJson(JSONObject json) {
        return new AppMessages(json);
    }

    private static String text(JSONObject message) {
        if (message == null) return null;
        String text = message.optString("text", null);
        // An empty "text" counts as no message.
        return text == null || text.length() == 0 ? null : text;
    }

    private static String id(JSONObject message, String text) {
        String id = message != null ? message.optString("id", null) : null;
        return id != null && id.length() > 0 ? id : text;
    }

    public String getHelloText() {
        return helloText;
    }

    public String getUpdateText() {
        return updateText;
    }

    public boolean hasNewHello() {
        // A non-null text guarantees a non-null id, since the id falls back to the text, so equals
        // cannot fail. A stored null or a different stored id means the message is new.
        return helloText != null && !helloId.equals(App.getPrefs().getString(PREF_HELLO_SHOWN, null));
    }

    public boolean hasNewUpdate() {
        return updateText != null && !updateId.equals(App.getPrefs().getString(PREF_UPDATE_SHOWN, null));
    }

    public void markHelloShown() {
        // Without an id there is nothing to record, so nothing is written.
        if (helloId != null) App.getPrefsEditor().putString(PREF_HELLO_SHOWN, helloId).apply();
    }

    public void markUpdateShown() {
        if (updateId != null) App.getPrefsEditor().putString(PREF_UPDATE_SHOWN, updateId).apply();
    }
}
