package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.exception.CampaignType;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class SpCampaign {
    public final CampaignType campaignType;
    public final String name;

    public SpCampaign(CampaignType campaignType, String name) {
        this.campaignType = campaignType;
        this.name = name;
    }
}
