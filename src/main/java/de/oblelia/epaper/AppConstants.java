/*
 * Builds one object holding the app's id, name, page addresses, tracking id and default account
 * from the server address in Config.defaults and the app's string resources. init must run before
 * instance or Urls is read.
 */
package de.oblelia.epaper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Config;

/**
 * The app's addresses and ids, from the settings that ship with it (res/values/settings.xml): all
 * pages live on the app server whose address the settings give.
 */
public class AppConstants {

    /**
     * Null until init runs; each init replaces it with a new, fully built object.
     */
    public static AppConstants instance;

    public static class Urls {
        /**
         * Set by init to the same value as passwordUrl.
         */
        public static String FORGOTTEN_PASSWORD_URL;
    }

    public String appId, appName, baseUrl, apiUrl, shopUrl, imprintUrl, privacyUrl, termsUrl, helpUrl,
            contactUrl, aboUrl, loginUrl, registerUrl, passwordUrl, archiveUrl, feedbackUrl, faqUrl,
            appStoreUrl, newsUrl, sudokuUrl, trackingId, defaultAccount;

    public static void init() {
        AppConstants c = new AppConstants();
        App app = App.get();
        // The page addresses are the server address followed directly by their path, with no
        // separator added here.
        String server = Config.defaults.primaryServerUrl;
        c.appId = app.getPackageName();
        c.appName = app.getString(R.string.app_name);
        c.baseUrl = server;
        c.apiUrl = server;
        c.shopUrl = server + "pages/shop";
        c.imprintUrl = server + "pages/impressum";
        c.privacyUrl = server + "pages/datenschutz";
        c.termsUrl = server + "pages/agb";
        c.helpUrl = server + "pages/hilfe";
        c.contactUrl = server + "pages/kontakt";
        c.aboUrl = server + "pages/abo";
        c.loginUrl = server + "pages/anmelden";
        c.registerUrl = server + "pages/registrieren";
        c.passwordUrl = server + "pages/passwort";
        c.archiveUrl = server + "pages/archiv";
        // Feedback uses the contact page, and the FAQ below uses the help page.
        c.feedbackUrl = server + "pages/kontakt";
        c.faqUrl = server + "pages/hilfe";
        // Opens the app's own store entry through the market scheme, by package name.
        c.appStoreUrl = "market://details?id=" + c.appId;
        c.newsUrl = server + "pages/news";
        c.sudokuUrl = server + "pages/sudoku";
        c.trackingId = app.getString(R.string.setting_tracking_id);
        c.defaultAccount = app.getString(R.string.setting_default_account);
        Urls.FORGOTTEN_PASSWORD_URL = c.passwordUrl;
        // Published last, so a reader of instance never sees a half-filled object.
        instance = c;
    }
}
