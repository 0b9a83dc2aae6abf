package com.sourcepoint.cmplibrary.model.exposed;

import java.util.HashMap;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class SPConsents {
    /**
     * This stub has a GDPR part only; the library's SPConsents also has a ccpa part.
     */
    private final SPGDPRConsent gdpr;

    /** No purpose granted. */
    public SPConsents() {
        this(new SPGDPRConsent(new GDPRConsent(new HashMap<String, GDPRPurposeGrants>())));
    }

    public SPConsents(SPGDPRConsent gdpr) {
        this.gdpr = gdpr;
    }

    public SPGDPRConsent getGdpr() {
        return gdpr;
    }
}
