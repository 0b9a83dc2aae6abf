/*
 * Confirms one push message's trackId with the server as a retryable queue task. isReady captures
 * the server URL, app id and device hash and checks network and app state. isDone then posts these
 * values and treats both OK and ERROR statuses as finished. When FeatureSwitch is enabled both
 * methods return true at once, so no request is sent. Equality and hash use trackId alone, so two
 * confirmations for the same message are equal.
 */
package com.obnomex.p4p.messages;

import android.text.TextUtils;

import app.core.flags.FeatureSwitch;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.AppState;
import com.obnomex.util.RequestHelper;

import java.util.HashMap;

import org.json.JSONArray;

public class PushConfirmation extends RetryableTask {

    protected String trackId;

    protected String serverUrl;
    protected String appId;
    protected String udid;

    public PushConfirmation(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public boolean isReady() {
        if (FeatureSwitch.getInstance().isEnabled())
            return true;

        try {
            this.serverUrl = InAppMessages.getInstance().getBaseUrl();
            this.appId = App.get().getAppState().getConfig().getAppId();
            this.udid = AppSettings.getInstance().getDeviceHash();

            final AppState state = App.get().getAppState();

            // All five conditions must hold, so an empty URL, app id or device hash keeps the task
            // queued.
            return (AppSettings.isNetworkAvailable() //
                    && state != null && !state.isBlocked() //
                    && !TextUtils.isEmpty(serverUrl) //
                    && !TextUtils.isEmpty(appId) //
                    && !TextUtils.isEmpty(udid)); //

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isDone() {
        if (FeatureSwitch.getInstance().isEnabled())
            return true;

        try {

            // Uses the values captured by isReady, so isDone must run after a successful isReady;
            // DeliverTask is only created for tasks that passed it.
            HashMap<String, String> postMap = new HashMap<String, String>();
            postMap.put("applicationId", this.appId);
            postMap.put("udid", udid);
            postMap.put("trackId", trackId);

            final RequestHelper.Response<String> result = RequestHelper.post(serverUrl + "/msg/pushmsg/confirm", postMap);
            if (result.isSuccessful()) {
                final String responseStr = result.getBody();

                final JSONArray jsonArray = new JSONArray(responseStr);
                // Expects a JSON array whose first object has "status". A parse error or a missing
                // field is caught and returns false, which uses up an attempt.
                final String status = jsonArray.getJSONObject(0).getString("status");

                if (status.equalsIgnoreCase("OK"))//successfully confirmed
                {
                    return true;
                } else if (status.equalsIgnoreCase("ERROR"))//cannot confirm
                {
                    // ERROR also counts as done, so a confirmation the server rejects is not
                    // retried.
                    return true;
                }
            }


        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;

        // Requires the exact class, so a subclass instance is never equal.
        if (o == null || PushConfirmation.class != o.getClass())
            return false;

        final PushConfirmation that = (PushConfirmation) o;

        return (trackId != null) ? trackId.equals(that.trackId) : that.trackId == null;

    }

    @Override
    public int hashCode() {
        return trackId != null ? trackId.hashCode() : 0;
    }

}//PushConfirmation
