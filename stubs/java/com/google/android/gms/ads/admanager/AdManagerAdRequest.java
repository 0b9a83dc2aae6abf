package com.google.android.gms.ads.admanager;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads (an ad service, here its Ad Manager requests): see README,
 * "Stand-ins". A request for an ad with custom targeting values.
 */
public final class AdManagerAdRequest {

    private final Bundle customTargeting;

    private AdManagerAdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public Bundle getCustomTargeting() {
        return new Bundle(customTargeting);
    }

    public static final class Builder {

        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new Bundle(customTargeting));
        }
    }
}
