/*
 * Connects the Sourcepoint consent library to the app and turns the user's GDPR purpose grants
 * into settings for analytics and ad tracking. Each loadMessage or loadPrivacyManager call builds
 * a new SpConsentLib for the given activity, stores it in consentLib and asks it to show a
 * message. The inner SpClientImpl receives the library's callbacks and shows or removes views
 * through that stored instance. When consents are ready or the flow finishes, it passes them to
 * handleConsents, which sends four fixed purpose ids to handlers that opt P4PAnalytics in or out
 * or update AnalyticsTracker.
 */
package com.obnomex.epaper.consent;

import android.app.Activity;
import android.view.View;

import com.obnomex.epaper.log.Logger;
import com.obnomex.epaper.service.AnalyticsTracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionInfo;
import com.sourcepoint.cmplibrary.NativeMessageController;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.creation.FactoryKt;
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilderKt;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import p4p.analytics.client.P4PAnalytics;

public final class ConsentManager {

    private static final Marker marker = new Marker();

    private static final class Marker {
        private Marker(){}
    }

    private final AnalyticsTracker analyticsTracker;

    /**
     * Holds the library built by the latest initConsentLib call and stays null until a load runs;
     * the callbacks and disposeConsentLib act on whatever instance this field holds at that
     * moment.
     */
    private SpConsentLib consentLib;

    /**
     * The id is computed on the first getAppId call and then cached, so a session that appears
     * later does not change the id sent to the library.
     */
    private final Lazy<String> appIdLazy =
            LazyKt.lazy(new Function0<String>() {
                @Override
                public String invoke() {return fetchAppId();}
            });

    private Map<String, GDPRPurposeGrants> purposeGrants = new HashMap<>();

    /**
     * Built once per manager from ConsentConfig.INSTANCE and reused by every library that
     * createConsentLib creates.
     */
    private final SpConfig config = SpConfigDataBuilderKt.config(ConsentConfig.INSTANCE);

    public ConsentManager(AnalyticsTracker analyticsTracker) {

        this.analyticsTracker = analyticsTracker;

        String message = "init:\n"+
                "accountId: "+ config.accountId +"\n"+
                "propertyId: "+ config.propertyId +"\n"+
                "propertyName: "+ config.propertyName +"\n"+
                "messLanguage: "+ config.messageLanguage +"\n"+
                "campaignsEnv: "+ config.campaignsEnv +"\n"+
                "messageTimeout: "+ config.messageTimeout +"\n"+
                "campaigns: "+ config.campaigns;

        Logger.instance.logInfo("ConsentManager", message);
    }

    private SpConsentLib createConsentLib(Activity activity){
        // A new SpClientImpl is registered each time; being an inner class, it reaches this
        // manager's handleConsents and consentLib field.
        return FactoryKt.makeConsentLib(config, activity, new SpClientImpl());
    }

    /**
     * Returns Unit.INSTANCE when a library was disposed and null when none was ever created; the
     * field still holds the disposed instance afterwards.
     */
    public final Unit disposeConsentLib() {
        SpConsentLib consentLib = this.consentLib;
        Unit result;
        if(consentLib != null) {
            consentLib.dispose();
            result = Unit.INSTANCE;
        }
        else {
            result = null;
        }
        return result;
    }

    private String fetchAppId() {
        String appId;
        SessionInfo sessionInfo;
        App app = App.get();
        // App.get() or its session info may be null, and either case falls through to the
        // empty-string result instead of returning null.
        if (app != null && (sessionInfo = app.getSessionInfo()) != null) {
            appId = sessionInfo.getAppId();
        } else {
            appId = null;
        }
        return appId != null ? appId : "";
    }

    public final Unit loadMessage(Activity activity) {

        // Every call builds a new library; the result is Unit.INSTANCE once the message request
        // has been made.
        SpConsentLib consentLib = initConsentLib(activity);

        Unit result;

        if (consentLib!=null) {

            // Passes the cached app id from appIdLazy to the library's loadMessage.
            consentLib.loadMessage(getAppId());
            result = Unit.INSTANCE;
        }
        else {
            result = null;
        }

        return result;
    }

    public final Unit loadPrivacyManager(Activity activity) {

        Unit result = null;

        // Unlike loadMessage, a null activity is handled here: it returns null without building a
        // library.
        if (activity != null) {
            SpConsentLib consentLib = initConsentLib(activity);

            if(consentLib != null) {
                // Uses the same id string and GDPR type as the campaign set up in ConsentConfig.
                consentLib.loadPrivacyManager("SOURCEPOINT_PRIVACY_MANAGER_ID", CampaignType.GDPR);
                result = Unit.INSTANCE;
            }
        }

        return result;
    }

    /**
     * A purpose absent from the map counts as not granted; app center consent is only logged and
     * changes nothing else.
     */
    private void handleAppCenter(String id, Map<String, GDPRPurposeGrants> purposes) {
        GDPRPurposeGrants purpose = purposes.get(id);
        boolean granted = purpose != null? purpose.getGranted() : false;
        Logger.instance.logInfo("ConsentManager", "handleAppCenter | granted app center ? "+granted);
    }

    /**
     * Opts P4PAnalytics in when granted and out otherwise, which includes the case where the
     * purpose is missing from the map.
     */
    private void handleP4PAnalytics(String id, Map<String, GDPRPurposeGrants> purposes) {
        GDPRPurposeGrants purpose = purposes.get(id);
        boolean granted = purpose!= null? purpose.getGranted() : false;
        Logger.instance.logInfo("ConsentManager", "handleP4PAnalytics | granted P4P analytics ? "+granted);
        if(granted) {
            P4PAnalytics.getInstance().optIn();
        } else {
            P4PAnalytics.getInstance().optOut();
        }
    }

    private void handleGoogleAdsManager(String id, Map<String, GDPRPurposeGrants> purposes){
        GDPRPurposeGrants purpose = purposes.get(id);
        boolean granted = purpose != null? purpose.getGranted() : false;
        Logger.instance.logInfo("ConsentManager", "handleGoogleAdsManager | granted ads ? "+granted);
        // Passes the grant to the tracker, so a missing purpose turns ad personalization off.
        analyticsTracker.setAdPersonalization(granted);
    }

    private void handleGoogleAnalytics(String id, Map<String, GDPRPurposeGrants> purposes) {
        GDPRPurposeGrants purpose = purposes.get(id);
        boolean granted = purpose!= null? purpose.getGranted() : false;
        Logger.instance.logInfo("ConsentManager", "handleGoogleAnalytics | granted analytics ? "+granted);
        analyticsTracker.setAnalyticsEnabled(granted);
    }

    private SpConsentLib initConsentLib(Activity activity) {
        consentLib = createConsentLib(activity);
        return consentLib;
    }

    /**
     * Does nothing for null consents or a null GDPR section. Because the loop walks the map's keys
     * rather than the four known ids, a known id missing from the map leaves its tool untouched.
     */
    private void handleConsents(SPConsents consents) {

        if(consents!= null) {
            SPGDPRConsent gdpr = consents.getGdpr();
            if(gdpr != null){
                // The switch below needs compile-time constants, which is why these ids are final
                // local strings.
                final String p4pAnalyticsID = "5f0dd11cbd0dd26150ff1df5";
                final String appCenterID = "5e95308b04cc1c1121379b01";
                final String googleAdsAndManagerID = "5f1aada6b8e05c306c0597d7";
                final String googleAnalyticsID = "5e542b3a4cd8884eb41b5a72";

                Map<String, GDPRPurposeGrants> purposes = gdpr.getConsent().getGrants();
                this.purposeGrants = gdpr.getConsent().getGrants();

                for (String purposeId : purposes.keySet()) {
                    switch (purposeId) {
                        case p4pAnalyticsID:
                            handleP4PAnalytics(p4pAnalyticsID, purposes);
                            break;
                        case appCenterID:
                            handleAppCenter(appCenterID, purposes);
                            break;
                        case googleAnalyticsID:
                            handleGoogleAnalytics(googleAnalyticsID, purposes);
                            break;
                        case googleAdsAndManagerID:
                            handleGoogleAdsManager(googleAdsAndManagerID, purposes);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-static, so each callback reads ConsentManager.this.consentLib as it stands when the
     * callback fires.
     */
    public final class SpClientImpl implements SpClient {

        @Override
        public ConsentAction onAction(View view, ConsentAction consentAction) {
            Logger.instance.logInfo("ConsentManager", "onAction | ConsentAction: " + consentAction);
            // Returns the action unchanged, so the user's choice is passed back to the library as
            // it is.
            return consentAction;
        }

        @Override
        public void onConsentReady(SPConsents consent) {
            Logger.instance.logInfo("ConsentManager", "onConsentReady");
            // onConsentReady and onSpFinished both call handleConsents, so the handlers can run
            // more than once in one consent flow.
            handleConsents(consent);
        }

        @Override
        public void onError(Throwable error) {
            Logger.instance.logDebug("ConsentManager", "onError | error: " + error);
        }

        @Override
        public void onMessageReady(JSONObject message) {
        }

        @Override
        public void onNativeMessageReady(MessageStructure message, NativeMessageController messageController) {
            Logger.instance.logInfo("ConsentManager", "onNativeMessageReady");
        }

        @Override
        public void onNoIntentActivitiesFound(String url) {
            Logger.instance.logInfo("ConsentManager", "onNoIntentActivitiesFound | url: " + url);
        }

        @Override
        public void onSpFinished(SPConsents consents) {

            Logger.instance.logInfo("ConsentManager", "onSpFinished | SPConsents: " + consents);
            handleConsents(consents);
        }

        @Override
        public void onUIFinished(View view) {
            Logger.instance.logInfo("ConsentManager", "onUIFinished");
            SpConsentLib consentLib = ConsentManager.this.consentLib;

            if (consentLib != null) {
                // The library's views are shown and removed through the stored instance; if there
                // is none, the view is left as it is.
                consentLib.removeView(view);
            }
        }

        @Override
        public void onUIReady(View view) {
            Logger.instance.logInfo("ConsentManager", "onUIReady");
            SpConsentLib consentLib = ConsentManager.this.consentLib;
            if(consentLib!=null) {consentLib.showView(view);}
        }
    }

    private String getAppId(){return this.appIdLazy.getValue();}
}
