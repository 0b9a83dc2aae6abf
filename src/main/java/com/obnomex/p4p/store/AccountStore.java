/*
 * Keeps outside accounts in SharedPreferences, one JSON string per account under "account:" plus
 * its URL, and answers whether such an account grants access on a given date. addAccount writes
 * the key, name, server entry and access span, with 0 standing for an open end. grantsAccess reads
 * that record back and checks a date against the span. The app's own account is not stored here;
 * it is built on each call from the customer id in AppSettings.
 */
package com.obnomex.p4p.store;

import android.content.SharedPreferences;

import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The accounts the user is connected with: the app's own customer account and outside accounts
 * with the time span of their access.
 */
public class AccountStore {

    /** What an account server reported about the connection. */
    public static class Entry {
        protected final JSONObject data;

        public Entry(JSONObject data) {
            // A null report is kept as an empty object, so addAccount can always store entry.data.
            this.data = data != null ? data : new JSONObject();
        }
    }

    private final SharedPreferences prefs;

    public AccountStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The app's own account, whose token is the customer id (null when none is set). */
    public Account getAccount() {
        AppSettings s = AppSettings.getInstance();
        return new Account(null, s != null ? s.getCustomerId() : null, s != null && s.getCustomerId() != null);
    }

    public void addAccount(String url, Object owner, String key, String name, Date accessStart, Date accessEnd, Entry entry) {
        try {
            JSONObject a = new JSONObject().put("key", key).put("name", name).put("entry", entry.data)
                    .put("start", accessStart != null ? accessStart.getTime() : 0)
                    .put("end", accessEnd != null ? accessEnd.getTime() : 0);
            // The record is replaced as a whole, so a second addAccount for the same url keeps
            // only the newer span; apply() writes it in the background.
            prefs.edit().putString("account:" + url, a.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True while the account at url grants access on date. */
    public boolean grantsAccess(String url, Date date) {
        try {
            JSONObject a = new JSONObject(prefs.getString("account:" + url, "{}"));
            // A missing record reads as "{}", which has no key and so grants nothing.
            if (!a.has("key")) return false;
            long start = a.optLong("start"), end = a.optLong("end");
            // Both ends are inclusive and 0 means unbounded: with start 1000 and end 0, any date
            // at 1000 or later passes.
            return (start == 0 || date.getTime() >= start) && (end == 0 || date.getTime() <= end);
        } catch (JSONException e) {
            return false;
        }
    }
}
