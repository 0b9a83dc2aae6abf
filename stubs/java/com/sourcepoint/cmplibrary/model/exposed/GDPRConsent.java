package com.sourcepoint.cmplibrary.model.exposed;

import java.util.Map;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class GDPRConsent {
    /**
     * This stub holds only grants; the library's GDPRConsent also carries euconsent and tcData.
     */
    private final Map<String, GDPRPurposeGrants> grants;

    public GDPRConsent(Map<String, GDPRPurposeGrants> grants) {
        this.grants = grants;
    }

    public Map<String, GDPRPurposeGrants> getGrants() {
        return grants;
    }
}
