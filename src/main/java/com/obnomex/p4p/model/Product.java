/*
 * Describes one product a profile sells, read from the profile's JSON, with its Type giving a
 * subscription length in days. The store SKU is the product id itself, and isKnownId looks an id
 * up across all profiles through the app's issue manager.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Something the store sells for a profile: a single issue or a subscription of a number of days.
 */
public class Product {

    public enum Type {
        SINGLE(0), ABO_30(30), ABO_90(90), ABO_180(180), ABO_365(365);

        /**
         * 0 for a single issue, otherwise the subscription length.
         */
        public final int days;

        Type(int days) {
            this.days = days;
        }
    }

    protected String id;
    protected Type type;
    protected String price;
    protected boolean unavailable;

    public static Product fromJson(JSONObject json) {
        Product p = new Product();
        p.id = json.optString("id");
        // A missing "type" gives SINGLE; a name that is no enum constant makes valueOf throw
        // IllegalArgumentException.
        p.type = Type.valueOf(json.optString("type", "SINGLE"));
        // Null when absent; setPrice can fill it in later.
        p.price = json.optString("price", null);
        p.unavailable = json.optBoolean("unavailable");
        return p;
    }

    public static List<String> toSkuList(List<Product> products) {
        List<String> skus = new ArrayList<String>();
        // One SKU per product, in list order, with duplicates kept.
        for (Product p : products) skus.add(p.getSku());
        return skus;
    }

    /** True for the id of a product of any profile the app knows. */
    public static boolean isKnownId(String id) {
        // Walks every product of every profile and stops at the first match, so the cost grows
        // with profiles times products.
        for (Profile profile : App.get().getIssueManager().getProfiles()) {
            for (Product p : profile.getProducts()) {
                // Called on the stored id, so a null argument simply gives false.
                if (p.getId().equals(id)) return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getSku() {
        return id;
    }

    public Type getType() {
        return type;
    }

    /**
     * Every type except SINGLE, i.e. ABO_30 through ABO_365, counts as a subscription.
     */
    public boolean isSubscription() {
        return type != Type.SINGLE;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isUnavailable() {
        return unavailable;
    }
}
