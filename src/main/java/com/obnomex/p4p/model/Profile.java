/*
 * Models a publication read from the server's JSON with its products, optional properties, trial
 * info and documents. fromJson builds each document as an Issue bound to this profile and sorts
 * them with Document.COMPARATOR. getLatestDocument and getDocumentByDate rely on that order. Only
 * the parent's id is read from JSON; setParent links the parent object afterwards, and
 * getGroupName uses that link. toIds and fromIds convert lists of profiles to ids and back through
 * the app's issue manager.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * A publication the server offers (a regional edition, a magazine, a brochure series) with its
 * documents, newest first.
 */
public class Profile {

    public static class Category {
        protected final String name;

        public Category(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class Region {
        protected final String countryCode;

        public Region(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    public static class Properties {
        protected final JSONObject json;

        public Properties(JSONObject json) {
            // A null object is replaced by an empty one, so the getters never need a null check.
            this.json = json != null ? json : new JSONObject();
        }

        public boolean getBoolean(String name, boolean defaultValue) {
            return json.optBoolean(name, defaultValue);
        }

        public String getString(String name) {
            // Null when the key is absent, where optString alone would give a default string.
            return json.has(name) ? json.optString(name) : null;
        }

        public int size() {
            return json.length();
        }

        /** Product ids of the publication at the subscription service ("productIds", comma list). */
        public String[] getProductIds() {
            String ids = getString("productIds");
            // Example: " a, b ,c" gives ["a", "b", "c"]; a missing, null or blank value gives an
            // empty array.
            if (ids == null || ids.trim().length() == 0) return new String[0];
            String[] parts = ids.split(",");
            for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
            return parts;
        }

        /** The editions that carry the publication ("editions", comma list), or null. */
        public String getEditions() {
            return getString("editions");
        }
    }

    protected int id;
    protected String name, code, baseUrl;
    protected Category category;
    protected Region region;
    /**
     * -1 means the profile has no parent.
     */
    protected int parentId = -1;
    protected Profile parent;
    protected Properties properties;
    protected PraInfo praInfo;
    protected final List<Product> products = new ArrayList<Product>();
    /**
     * Kept sorted by Document.COMPARATOR (newest first); getDocuments hands out this live Vector.
     */
    protected final Vector<Document> documents = new Vector<Document>();

    public static Profile fromJson(JSONObject json) {
        Profile p = new Profile();
        p.id = json.optInt("id");
        p.name = json.optString("name", null);
        p.code = json.optString("code", null);
        p.baseUrl = json.optString("baseUrl", null);
        // Category and Region are always created, holding null when "category" or "country" is
        // missing.
        p.category = new Category(json.optString("category", null));
        p.region = new Region(json.optString("country", null));
        p.parentId = json.optInt("parent", -1);
        p.properties = new Properties(json.optJSONObject("properties"));
        // Always created; without a "praInfo" object the trial has 0 days.
        p.praInfo = new PraInfo(json.optJSONObject("praInfo"));
        JSONArray products = json.optJSONArray("products");
        // A missing "products" or "documents" array leaves the list empty.
        for (int i = 0; products != null && i < products.length(); i++) {
            p.products.add(Product.fromJson(products.optJSONObject(i)));
        }
        JSONArray docs = json.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            // Every entry becomes an Issue, read with this profile passed in.
            Issue d = new Issue();
            d.readJson(docs.optJSONObject(i), p);
            p.documents.add(d);
        }
        // Sorted once after all are read, so getLatestDocument sees the newest first.
        Collections.sort(p.documents, Document.COMPARATOR);
        return p;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Category getCategory() {
        return category;
    }

    public Region getRegion() {
        return region;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Id of the profile this one belongs to, or -1. */
    public int getParentId() {
        return parentId;
    }

    public Profile getParent() {
        return parent;
    }

    /**
     * fromJson never sets this; only parentId comes from JSON.
     */
    void setParent(Profile parent) {
        this.parent = parent;
    }

    public Properties getProperties() {
        return properties;
    }

    public Vector<Document> getDocuments() {
        return documents;
    }

    public List<Product> getProducts() {
        return products;
    }

    /** The subscription product with subscription, else the single-issue product; null if none. */
    public Product getProduct(boolean subscription) {
        for (Product p : products) {
            // The first match in list order wins, e.g. getProduct(true) with ABO_30 and ABO_365
            // listed returns whichever comes first.
            if (p.isSubscription() == subscription) return p;
        }
        return null;
    }

    public Document getLatestDocument() {
        // Null for a profile without documents.
        return documents.isEmpty() ? null : documents.firstElement();
    }

    public Document findDocument(int id) {
        for (Document d : documents) {
            if (d.getId() == id) return d;
        }
        return null;
    }

    void addDocument(Document d) {
        documents.add(d);
        // Sorting again after each add keeps the newest-first order that getLatestDocument needs.
        Collections.sort(documents, Document.COMPARATOR);
    }

    @Override
    public String toString() {
        return "Profile{" + id + " " + name + "}";
    }

    /** The trial ("Probeabo") a profile offers. */
    public static class PraInfo {
        protected final int days;

        PraInfo(JSONObject json) {
            this.days = json != null ? json.optInt("days") : 0;
        }

        public int getDays() {
            return days;
        }
    }

    public PraInfo getPraInfo() {
        return praInfo;
    }

    /** The name of the group the profile belongs to: its parent's name, else its own. */
    public String getGroupName() {
        // Without a linked parent, the profile's own name.
        return parent != null ? parent.getName() : name;
    }

    /** The ids of profiles, in list order. */
    public static ArrayList<Integer> toIds(List<Profile> profiles) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // A null list gives an empty list; null entries are skipped.
        if (profiles != null) {
            for (Profile p : profiles) {
                if (p != null) ids.add(p.getId());
            }
        }
        return ids;
    }

    /** The app's profiles with these ids, in id order; ids the app does not know are left out. */
    public static List<Profile> fromIds(ArrayList<Integer> ids) {
        List<Profile> profiles = new ArrayList<Profile>();
        // An empty list when the app or its issue manager is not there yet.
        if (ids == null || App.get() == null || App.get().getIssueManager() == null) return profiles;
        for (Integer id : ids) {
            // Null ids and ids the issue manager does not know are dropped, so the result can be
            // shorter than ids.
            Profile p = id != null ? App.get().getIssueManager().getProfile(id) : null;
            if (p != null) profiles.add(p);
        }
        return profiles;
    }

    /** The document released on the day of date, or null. */
    public Document getDocumentByDate(Date date) {
        // Scans newest first and returns the first document on the same day as date.
        for (Document d : documents) {
            if (d.isSameDay(date)) return d;
        }
        return null;
    }
}
