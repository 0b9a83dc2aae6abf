/*
 * Keeps the device's purchases in memory and as a JSON array under the "purchases" preference. The
 * constructor loads that array, and each add appends and rewrites the whole array. A purchase
 * decides through covers whether it grants a document; an IssuePurchase matches one document id
 * and a DatedPurchase a span of days of one profile. isPurchased and getAccessTokens, the
 * AppSession methods, ask every purchase in turn. All access is synchronized on the manager.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The purchases made on this device: single issues and subscriptions (trials included), kept in
 * the app's preferences.
 */
public class PurchaseManager implements AppSession {

    public abstract static class Purchase {
        protected final String productId;
        protected final Date date;

        protected Purchase(String productId, Date date) {
            this.productId = productId;
            this.date = date;
        }

        public String getProductId() {
            return productId;
        }

        public Date getDate() {
            return date;
        }

        /**
         * Decides whether this purchase grants the document; isPurchased and getAccessTokens rely
         * on it.
         */
        abstract boolean covers(Document d);

        abstract JSONObject toJson() throws JSONException;
    }

    /** One issue, bought for its day. */
    public static class IssuePurchase extends Purchase {
        protected final int documentId;

        public IssuePurchase(String productId, int documentId, Date issueDate) {
            super(productId, issueDate);
            this.documentId = documentId;
        }

        public boolean matchesDate(Date d) {
            // Compares calendar days, not times, through DateUtils.
            return DateUtils.isSameDay(date, d);
        }

        @Override
        boolean covers(Document d) {
            // Goes by document id only; the stored date plays no part.
            return d.getId() == documentId;
        }

        @Override
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("product", productId).put("document", documentId).put("date", date.getTime());
        }
    }

    /** A subscription of a profile, running for some days from its start. */
    public static class DatedPurchase extends Purchase {
        protected final int profileId;
        protected final int days;

        public DatedPurchase(String productId, int profileId, Date start, int days) {
            super(productId, start);
            this.profileId = profileId;
            this.days = days;
        }

        /**
         * Counts from the start of the start day, e.g. a start on 10 March at 14:00 with 30 days
         * ends at midnight starting 9 April; that end is exclusive.
         */
        public Date getEndDate() {
            Calendar c = Calendar.getInstance();
            c.setTime(DateUtils.startOfDay(date));
            c.add(Calendar.DAY_OF_MONTH, days);
            return c.getTime();
        }

        @Override
        boolean covers(Document d) {
            // A document counts when it belongs to the profile and its date lies in [start of
            // start day, end date).
            return d.getProfileId() == profileId && !d.getDate().before(DateUtils.startOfDay(date))
                    && d.getDate().before(getEndDate());
        }

        @Override
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("product", productId).put("profile", profileId).put("date", date.getTime()).put("days", days);
        }
    }

    private final SharedPreferences prefs;
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    public PurchaseManager(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            // A missing preference reads as "[]", giving no purchases.
            JSONArray stored = new JSONArray(prefs.getString("purchases", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject p = stored.getJSONObject(i);
                Date date = new Date(p.getLong("date"));
                // The "document" key decides the kind, matching what IssuePurchase.toJson writes;
                // other entries need "profile" and "days".
                purchases.add(p.has("document")
                        ? new IssuePurchase(p.getString("product"), p.getInt("document"), date)
                        : new DatedPurchase(p.getString("product"), p.getInt("profile"), date, p.getInt("days")));
            }
        } catch (JSONException e) {
            // One unreadable entry drops all purchases in memory; the next add then rewrites the
            // preference with only what is in memory.
            purchases.clear();
        }
    }

    public synchronized List<Purchase> getPurchases() {
        // A copy, so callers can iterate while add runs.
        return new ArrayList<Purchase>(purchases);
    }

    public synchronized boolean hasProduct(String productId) {
        for (Purchase p : purchases) {
            if (p.getProductId().equals(productId)) return true;
        }
        return false;
    }

    public synchronized void add(Purchase purchase) {
        // Duplicates are not checked; the same purchase added twice is stored twice.
        purchases.add(purchase);
        JSONArray stored = new JSONArray();
        try {
            for (Purchase p : purchases) stored.put(p.toJson());
        } catch (JSONException e) {
            // Turns a serialization failure into an unchecked exception; the purchase is already
            // in memory by then.
            throw new IllegalStateException(e);
        }
        // The whole list is written on every add; apply stores it asynchronously.
        prefs.edit().putString("purchases", stored.toString()).apply();
    }

    @Override
    public synchronized boolean isPurchased(Document document) {
        for (Purchase p : purchases) {
            if (p.covers(document)) return true;
        }
        return false;
    }

    @Override
    public synchronized String[] getAccessTokens(Document document) {
        List<String> tokens = new ArrayList<String>();
        for (Purchase p : purchases) {
            // One token per covering purchase, so a product id can appear more than once.
            if (p.covers(document)) tokens.add(p.getProductId());
        }
        return tokens.toArray(new String[0]);
    }
}
