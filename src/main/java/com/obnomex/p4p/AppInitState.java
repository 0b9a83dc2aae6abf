/*
 * Marks the outcome of app start with one of three codes on top of the loaded state data. The
 * one-argument constructor builds a state with no config or listing, so its error flag is set.
 */
package com.obnomex.p4p;

import org.json.JSONObject;

/**
 * The result of starting the app, sent with "evAppInitDone": state 1 loaded from the server, 2
 * loaded from the device's copy while the server could not be reached, 0 nothing loaded.
 */
public class AppInitState extends AppState {

    public static final int FAILED = 0, LOADED = 1, CACHED = 2;

    public AppInitState(int state) {
        this(state, null, null);
    }

    public AppInitState(int state, JSONObject configJson, JSONObject contentJson) {
        super(configJson, contentJson);
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
