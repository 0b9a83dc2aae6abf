package com.sourcepoint.cmplibrary.model.exposed;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class SPGDPRConsent {
    private final GDPRConsent consent;

    public SPGDPRConsent(GDPRConsent consent) {
        this.consent = consent;
    }

    public GDPRConsent getConsent() {
        return consent;
    }
}
