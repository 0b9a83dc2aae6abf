package com.sourcepoint.cmplibrary.data.network.util;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public enum CampaignsEnv {
    STAGE, PUBLIC
}
