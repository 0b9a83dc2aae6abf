package com.sourcepoint.cmplibrary.exception;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public enum CampaignType {
    GDPR, CCPA
}
