package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.model.MessageLanguage;
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class SpConfigDataBuilder {
    int accountId, propertyId;
    String propertyName;
    MessageLanguage messageLanguage = MessageLanguage.ENGLISH;
    CampaignsEnv campaignsEnv = CampaignsEnv.PUBLIC;
    long messageTimeout = 5000;
    final List<SpCampaign> campaigns = new ArrayList<>();

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setMessLanguage(MessageLanguage language) {
        this.messageLanguage = language;
    }

    public void setCampaignsEnv(CampaignsEnv env) {
        this.campaignsEnv = env;
    }

    public void setMessageTimeout(long timeout) {
        this.messageTimeout = timeout;
    }

    public void unaryPlus(SpCampaign campaign) {
        campaigns.add(campaign);
    }

    SpConfig build() {
        return new SpConfig(accountId, propertyId, propertyName, messageLanguage, campaignsEnv, messageTimeout, campaigns);
    }
}
