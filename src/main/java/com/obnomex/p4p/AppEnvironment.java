/*
 * Holds process-wide switches as mutable statics, which any code reads once start-up has set them.
 * Each instance carries one environment's fixed URLs and ids. The current instance comes from
 * App.getEnvironment(), and describe() joins the static type with that instance's default app id
 * and API URL for logging.
 */
package com.obnomex.p4p;

/**
 * The app's fixed addresses and feature switches, set once when the app starts.
 */
public class AppEnvironment {

    public enum Type {
        LIVE, STAGE, DEV
    }

    /**
     * Starts as LIVE until start-up code assigns another type; readers see a new value at once.
     */
    public static Type current = Type.LIVE;

    public static boolean cloudEnabled = false;
    public static boolean showArchive = true;
    public static boolean showSearch = true;
    public static boolean showBookmarks = false;
    public static boolean showShareButton = false;
    public static boolean showOverview = true;
    public static boolean showTutorial = false;
    public static boolean enableAds = false;
    public static int overviewPageCount = 10;

    public static class AppVersion {
        /** Key of the encrypted cache files; a new key makes old caches unreadable. */
        public static final String CACHE_KEY = "p4p-cache-1";

        /**
         * Reads the package name of the running App, so App.get() must already be non-null.
         */
        public static String getApplicationId() {
            return App.get().getPackageName();
        }
    }

    /**
     * All final and set only in the constructor, so one instance describes one environment for its
     * whole lifetime.
     */
    public final String appId, appName, baseUrl, apiUrl, shopUrl, imprintUrl, privacyUrl, termsUrl, helpUrl,
            contactUrl, aboUrl, loginUrl, registerUrl, passwordUrl, archiveUrl, feedbackUrl, faqUrl, appStoreUrl;
    public String trackingId;
    /**
     * Starts equal to appId and may be replaced later through setDefaultAppId, while appId itself
     * stays fixed.
     */
    protected String defaultAppId;

    public AppEnvironment(String appId, String appName, String baseUrl, String apiUrl, String shopUrl,
                          String imprintUrl, String privacyUrl, String termsUrl, String helpUrl, String contactUrl,
                          String aboUrl, String loginUrl, String registerUrl, String passwordUrl, String archiveUrl,
                          String feedbackUrl, String faqUrl, String appStoreUrl) {
        this.appId = appId;
        this.appName = appName;
        this.baseUrl = baseUrl;
        this.apiUrl = apiUrl;
        this.shopUrl = shopUrl;
        this.imprintUrl = imprintUrl;
        this.privacyUrl = privacyUrl;
        this.termsUrl = termsUrl;
        this.helpUrl = helpUrl;
        this.contactUrl = contactUrl;
        this.aboUrl = aboUrl;
        this.loginUrl = loginUrl;
        this.registerUrl = registerUrl;
        this.passwordUrl = passwordUrl;
        this.archiveUrl = archiveUrl;
        this.feedbackUrl = feedbackUrl;
        this.faqUrl = faqUrl;
        this.appStoreUrl = appStoreUrl;
        this.defaultAppId = appId;
    }

    public void setDefaultAppId(String appId) {
        this.defaultAppId = appId;
    }

    public String getDefaultAppId() {
        return defaultAppId;
    }

    /** One line naming the environment, for logs. */
    public static String describe() {
        // Without an App instance or environment, only the type name is returned, e.g. "STAGE".
        // Otherwise the type is followed by the default app id and the API URL, each after a
        // space.
        AppEnvironment env = App.get() != null ? App.get().getEnvironment() : null;
        return current + (env != null ? " " + env.defaultAppId + " " + env.apiUrl : "");
    }

    /** The PDF reader keeps the last page read of each issue and starts there again. */
    public static boolean lastPageEnabled = true;

    /** A debug build of the app: its web views can be inspected from a computer. */
    public static boolean debugBuild = false;
}
