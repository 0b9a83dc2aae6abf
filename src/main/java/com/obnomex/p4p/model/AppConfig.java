/*
 * Builds the app configuration from the server's JSON in one pass. fromJson copies the flat maps
 * and the endpoints and keeps the whole object. From that object the messages are parsed on their
 * first request, and the sections are wrapped anew on each call. Once fromJson has run, missing
 * groups leave empty maps or wrappers over empty objects, never null groups. The maps are returned
 * as they are, so callers share them.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app configuration the server sends at start: its own address, the app id, parameters, the
 * custom data and the endpoints of the account services.
 */
public class AppConfig {

    /**
     * Wraps the "endpoints" object; each getter reads its key on demand and gives null when the
     * key is missing.
     */
    public static class Endpoints {
        protected final JSONObject json;

        Endpoints(JSONObject json) {
            // A missing "endpoints" becomes an empty object, so the getters return null instead of
            // failing.
            this.json = json != null ? json : new JSONObject();
        }

        public String getCheckUrl() {
            return json.optString("checkUrl", null);
        }

        public String getValidateUrl() {
            return json.optString("validateUrl", null);
        }

        /** The hash under which the server knows this app's users. */
        public String getUserHash() {
            return json.optString("userHash", null);
        }
    }

    protected String serverUrl, appId;
    protected final Map<String, String> params = new HashMap<String, String>();
    protected final Map<String, String> customData = new HashMap<String, String>();
    protected final Map<String, String> texts = new HashMap<String, String>();
    protected final Map<String, String> feedbackEmails = new HashMap<String, String>();
    protected Endpoints endpoints;

    public static AppConfig fromJson(JSONObject json) {
        AppConfig c = new AppConfig();
        c.serverUrl = json.optString("serverUrl", null);
        c.appId = json.optString("appId", null);
        // Each map is filled from the JSON object of the same name; a missing object leaves the
        // map empty.
        readMap(json.optJSONObject("params"), c.params);
        readMap(json.optJSONObject("customData"), c.customData);
        readMap(json.optJSONObject("texts"), c.texts);
        readMap(json.optJSONObject("feedbackEmails"), c.feedbackEmails);
        c.endpoints = new Endpoints(json.optJSONObject("endpoints"));
        // Kept whole for getAppMessages and getSections.
        c.json = json;
        return c;
    }

    private static void readMap(JSONObject json, Map<String, String> into) {
        if (json == null) return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Every value is stored as text: numbers and booleans become "3" or "true", and nested
            // objects become their JSON text.
            into.put(k, json.optString(k));
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    /** An address among the parameters (e.g. "privacyUrl"), or null. */
    public String getUrl(String name) {
        // Reads the same params map as getParam; there is no separate map of addresses.
        return params.get(name);
    }

    public Map<String, String> getTexts() {
        return texts;
    }

    /** The feedback address per language ("de", ...). */
    public Map<String, String> getFeedbackEmails() {
        return feedbackEmails;
    }

    /** Named groups of settings ("sections": {"SSO": {"baseUrl": ...}, ...}). */
    public static class Sections {
        protected final JSONObject json;

        Sections(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        /** The value of key in section, or defaultValue when either is missing. */
        public String getValue(String section, String key, String defaultValue) {
            JSONObject s = json.optJSONObject(section);
            // A JSON null counts as missing, so {"SSO": {"baseUrl": null}} gives defaultValue.
            return s != null && s.has(key) && !s.isNull(key) ? s.optString(key) : defaultValue;
        }
    }

    /** The configuration as the server sent it. */
    protected JSONObject json;
    protected AppMessages appMessages;

    /** The hello and update texts ("messages"). */
    public synchronized AppMessages getAppMessages() {
        // Built on the first call and reused afterwards; the lock keeps two threads from building
        // it twice.
        if (appMessages == null) {
            appMessages = AppMessages.fromJson(json != null ? json.optJSONObject("messages") : null);
        }
        return appMessages;
    }

    public Sections getSections() {
        // A new wrapper over the stored JSON on each call; nothing is cached.
        return new Sections(json != null ? json.optJSONObject("sections") : null);
    }
}
