/*
 * One shared holder for the server's settings data. Access is synchronized, so a thread storing
 * new data and one reading it always see a whole reference; only this package may replace it.
 */
package com.obnomex.p4p;

import org.json.JSONObject;

/**
 * The state the server handed to this device (customer and settings data), kept while the app
 * runs.
 */
public class AppSession {

    private static final AppSession instance = new AppSession();

    private JSONObject settingsData;

    public static AppSession getInstance() {
        return instance;
    }

    /** The settings part of the last applied state data, or null. */
    public synchronized JSONObject getSettingsData() {
        return settingsData;
    }

    synchronized void setSettingsData(JSONObject settingsData) {
        this.settingsData = settingsData;
    }
}
