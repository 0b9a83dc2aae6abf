/*
 * Persists in SharedPreferences the last app state, a map from document id to the URL of the
 * account that unlocked it, and a JSON array of redeemed coupons, and answers the AppSession
 * questions of whether a document is bought and which tokens go with it. The constructor loads the
 * map and coupons once; registerAccess and addCoupons change them in memory, and only save writes
 * them back, which addCoupons calls itself. isPurchased asks AccountStore whether the recorded
 * account grants access on the document's date and otherwise falls back to a matching coupon. The
 * synchronized methods share the map and array under the instance lock.
 */
package com.obnomex.p4p.store;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppInitState;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.model.Account;
import com.obnomex.p4p.model.AppSession;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the app keeps between runs besides its settings: the last app state (so it can start
 * offline), the documents unlocked through accounts, and redeemed coupons.
 */
public class DataStore implements AppSession {

    private final SharedPreferences prefs;
    /**
     * Stored as a JSON object whose keys are the document ids written as strings.
     */
    private final Map<Integer, String> accountAccess = new HashMap<Integer, String>();
    private JSONArray coupons;

    public DataStore(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            JSONObject access = new JSONObject(prefs.getString("accountAccess", "{}"));
            for (Iterator<String> i = access.keys(); i.hasNext(); ) {
                String id = i.next();
                accountAccess.put(Integer.valueOf(id), access.getString(id));
            }
            coupons = new JSONArray(prefs.getString("coupons", "[]"));
        } catch (JSONException e) {
            // If either stored value fails to parse, both start empty rather than half loaded.
            accountAccess.clear();
            coupons = new JSONArray();
        }
    }

    /**
     * Records the mapping in memory only; it reaches storage with the next save. A later call for
     * the same document replaces the URL.
     */
    public synchronized void registerAccess(Document document, Account account, String token, Object a, Object b) {
        accountAccess.put(document.getId(), account.getUrl());
    }

    /**
     * Appends every coupon, with validUntil 0 when it has no end, then saves both the map and the
     * coupons.
     */
    public synchronized void addCoupons(List<ServerApi.Coupon> list) {
        for (ServerApi.Coupon c : list) {
            try {
                coupons.put(new JSONObject().put("code", c.code).put("profileId", c.profileId)
                        .put("validUntil", c.validUntil != null ? c.validUntil.getTime() : 0));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        save();
    }

    public synchronized void save() {
        JSONObject access = new JSONObject();
        try {
            for (Map.Entry<Integer, String> e : accountAccess.entrySet()) access.put(String.valueOf(e.getKey()), e.getValue());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("accountAccess", access.toString()).putString("coupons", coupons.toString()).apply();
    }

    /** Keeps state so that the next start can show it when the server cannot be reached. */
    public void storeState(AppState state) {
        // State is stored only when both parts are present, so loadState finds either both or
        // neither from this method.
        if (state.getConfigJson() != null && state.getContentJson() != null) {
            prefs.edit().putString("stateConfig", state.getConfigJson().toString())
                    .putString("stateContent", state.getContentJson().toString()).apply();
        }
    }

    /** The stored state, or null. */
    public AppInitState loadState() {
        try {
            String config = prefs.getString("stateConfig", null), content = prefs.getString("stateContent", null);
            // A corrupted stored value makes the method return null instead of throwing.
            if (config == null || content == null) return null;
            return new AppInitState(AppInitState.CACHED, new JSONObject(config), new JSONObject(content));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public synchronized boolean isPurchased(Document document) {
        // A recorded account whose span no longer covers the document's date does not end the
        // check; a coupon may still unlock it.
        String url = accountAccess.get(document.getId());
        if (url != null && App.get().getAccountStore().grantsAccess(url, document.getDate())) {
            return true;
        }
        return couponFor(document) != null;
    }

    @Override
    public synchronized String[] getAccessTokens(Document document) {
        String code = couponFor(document);
        return code != null ? new String[]{code} : new String[0];
    }

    private String couponFor(Document document) {
        // Compares the document's day with the coupon's end: a coupon valid until 15:00 on the 3rd
        // matches a document of the 3rd, because day is 00:00 of the 3rd and not after 15:00.
        Date day = DateUtils.startOfDay(document.getDate());
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.optJSONObject(i);
            long until = c.optLong("validUntil");
            if (c.optInt("profileId") == document.getProfileId() && (until == 0 || !day.after(new Date(until)))) {
                // The first matching coupon in insertion order wins; validUntil 0 means the coupon
                // has no end.
                return c.optString("code");
            }
        }
        return null;
    }
}
