/*
 * Holds an account's address, its token and whether it is active.
 */
package com.obnomex.p4p.model;

/**
 * An outside account through which a document can be unlocked.
 */
public class Account {

    protected final String url;
    protected final String token;
    /**
     * The only field that is not final, yet nothing here changes it after construction.
     */
    protected boolean active;

    public Account(String url, String token, boolean active) {
        this.url = url;
        this.token = token;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }
}
