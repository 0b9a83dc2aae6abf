package com.sourcepoint.cmplibrary.creation;

import android.app.Activity;

import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public final class FactoryKt {
    public static SpConsentLib makeConsentLib(SpConfig config, Activity activity, SpClient client) {
        return new SpConsentLib(config, activity, client);
    }
}
