/*
 * Gathers the values the app reports about itself to web logins: ids from AppSettings, strings
 * from app resources, the install store and the server URL. The two push ids always come back null
 * here, and subclasses can override any getter.
 */
package com.obnomex.p4p;

import de.oblelia.epaper.R;

/**
 * What the app tells web logins about itself and this device (see sso.SsoManager.injectParams).
 */
public class DeviceInfo {

    protected final App app;

    public DeviceInfo(App app) {
        this.app = app;
    }

    /** The device as the app server knows it (the device hash). */
    public String getClientId() {
        return AppSettings.getInstance().getDeviceHash();
    }

    /** The push registration id; null, as the app has no push transport of its own. */
    public String getGcmId() {
        return null;
    }

    /** The registration id with Huawei's push service; null, the app doesn't use it. */
    public String getHmsId() {
        return null;
    }

    /** The token the web login handed the app last (see SsoManager.handleRedirect); "" before. */
    public String getAppToken() {
        // Read from AppSettings slot 16, with "" as the default when nothing was stored.
        return AppSettings.getInstance().getValue(16, "");
    }

    public String getCompany() {
        return app.getString(R.string.setting_company);
    }

    /** The store the app came from. */
    public String getMarket() {
        // One of two fixed store names, chosen by App.isAmazonStore().
        return app.isAmazonStore() ? "amazon" : "google";
    }

    public String getAppName() {
        return app.getString(R.string.app_name);
    }

    public String getPlatform() {
        return "android";
    }

    public String getVersion() {
        // The version name as AppSettings reads it for this app.
        return AppSettings.getAppVersionName(app);
    }

    public String getBaseUrl() {
        return app.getServerUrl();
    }
}
