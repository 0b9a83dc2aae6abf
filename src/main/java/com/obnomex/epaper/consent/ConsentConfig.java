/*
 * Builds the consent library's settings as a one-argument function object. invoke casts its
 * argument to SpConfigDataBuilder and hands it to configure, which fills in the account, property,
 * German message language, public campaign environment, a 10000 ms message timeout and one GDPR
 * campaign. ConsentManager passes INSTANCE to SpConfigDataBuilderKt.config.
 */
package com.obnomex.epaper.consent;

import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder;
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.MessageLanguage;
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ConsentConfig extends Lambda implements Function1 {

    public final static ConsentConfig INSTANCE = new ConsentConfig();

    ConsentConfig() {

        // Lambda's constructor takes the arity, and 1 matches Function1's single parameter.
        super(1);
    }

    @Override
    public Unit invoke(Object builder) {

        configure((SpConfigDataBuilder) builder);
        return Unit.INSTANCE;
    }

    public final void configure( SpConfigDataBuilder config) {

        config.setAccountId(1724);
        config.setPropertyId(34325);
        config.setPropertyName("app.newspaper.example");
        config.setMessLanguage(MessageLanguage.GERMAN);
        config.setCampaignsEnv(CampaignsEnv.PUBLIC);
        config.setMessageTimeout(10000L);

        config.unaryPlus(new SpCampaign(CampaignType.GDPR, "SOURCEPOINT_PRIVACY_MANAGER_ID"));
    }
}
