package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.model.MessageLanguage;

import java.util.List;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class SpConfig {
    public final int accountId, propertyId;
    public final String propertyName;
    public final MessageLanguage messageLanguage;
    public final CampaignsEnv campaignsEnv;
    public final long messageTimeout;
    public final List<SpCampaign> campaigns;

    public SpConfig(int accountId, int propertyId, String propertyName, MessageLanguage messageLanguage,
                    CampaignsEnv campaignsEnv, long messageTimeout, List<SpCampaign> campaigns) {
        this.accountId = accountId;
        this.propertyId = propertyId;
        this.propertyName = propertyName;
        this.messageLanguage = messageLanguage;
        this.campaignsEnv = campaignsEnv;
        this.messageTimeout = messageTimeout;
        this.campaigns = campaigns;
    }
}
