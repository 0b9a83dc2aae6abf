/*
 * Holds the app id given at construction; it cannot change afterwards.
 */
package com.obnomex.p4p;

/**
 * The app's session with the server: the app id it was loaded for.
 */
public class SessionInfo {

    private final String appId;

    public SessionInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
