package com.sourcepoint.cmplibrary.model.exposed;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class GDPRPurposeGrants {
    /**
     * This stub holds only granted; the library's GDPRPurposeGrants also maps each purpose to its
     * own grant.
     */
    private final boolean granted;

    public GDPRPurposeGrants(boolean granted) {
        this.granted = granted;
    }

    public boolean getGranted() {
        return granted;
    }
}
