/*
 * Bundles one snapshot of server data: the raw config and listing JSON, the objects parsed from
 * them, flags derived at construction, and the time it was built. Apart from state and customer,
 * everything is fixed in the constructor, so a newer server answer means a new AppState rather
 * than a change to this one.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.AppConfig;
import com.obnomex.p4p.model.Content;

import org.json.JSONObject;

/**
 * What the app knows from the server at one time: its configuration, the profiles with their
 * documents, and the customer it was loaded for.
 */
public class AppState {

    public static class Customer {
        public String id;
    }

    public Customer customer = new Customer();

    protected JSONObject configJson, contentJson;
    protected AppConfig config;
    protected Content content;
    protected int state;
    protected boolean error;
    protected boolean blocked;
    /**
     * Stamped when the object is constructed, so it tells how old this snapshot is.
     */
    protected long initTimeMillis = System.currentTimeMillis();

    /** A state built from the server's config and listing; either may be null. */
    public AppState(JSONObject configJson, JSONObject contentJson) {
        this.configJson = configJson;
        this.contentJson = contentJson;
        // A missing config leaves config null, while the listing is always passed to
        // Content.fromJson, even when it is null.
        this.config = configJson != null ? AppConfig.fromJson(configJson) : null;
        this.content = Content.fromJson(contentJson);
        // Blocked only when a config exists and its "blocked" entry is true; a missing entry
        // counts as false.
        this.blocked = configJson != null && configJson.optBoolean("blocked");
        // Example: a config that arrived with a failed listing gives error true, so isReady() is
        // false even though getConfig() is non-null.
        this.error = configJson == null || contentJson == null;
    }

    public AppConfig getConfig() {
        return config;
    }

    public Content getContent() {
        return content;
    }

    public JSONObject getConfigJson() {
        return configJson;
    }

    public JSONObject getContentJson() {
        return contentJson;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Config and listing are both there. */
    public boolean isReady() {
        return !error;
    }

    public boolean hasError() {
        return error;
    }

    /** The server has blocked this app or device. */
    public boolean isBlocked() {
        return blocked;
    }

    public long getInitTimeMillis() {
        return initTimeMillis;
    }
}
