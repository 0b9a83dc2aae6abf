/*
 * Sets the MainActivity's consentManager field directly, for use by injection code.
 */
package com.obnomex.epaper;

import com.obnomex.epaper.consent.ConsentManager;

public final class MainActivityBinder {

    public static void injectConsentManager(MainActivity mainActivity, ConsentManager consentManager) {
        mainActivity.consentManager = consentManager;
    }
}
