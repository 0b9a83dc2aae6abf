/*
 * Turns a listing's "content" object into profiles, then links each profile to its parent by
 * matching parent ids. Lookups go through the profiles in listing order and return the first
 * match.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles of a server listing, each with its documents.
 */
public class Content {

    protected final List<Profile> profiles = new ArrayList<Profile>();

    public static Content fromJson(JSONObject json) {
        Content c = new Content();
        JSONArray profiles = json != null ? json.optJSONArray("profiles") : null;
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            c.profiles.add(Profile.fromJson(profiles.optJSONObject(i)));
        }
        // Runs only after all profiles exist, so a parent listed after its child is still found;
        // every profile with a matching id is passed to setParent in turn.
        for (Profile p : c.profiles) {
            for (Profile parent : c.profiles) {
                if (parent.getId() == p.getParentId()) p.setParent(parent);
            }
        }
        return c;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    /** The profile with that id, or null. */
    public Profile getProfile(int id) {
        for (Profile p : profiles) {
            if (p.getId() == id) return p;
        }
        return null;
    }

    /** The document with that id in any profile, or null. */
    public Document getDocument(int id) {
        for (Profile p : profiles) {
            Document d = p.findDocument(id);
            if (d != null) return d;
        }
        return null;
    }

    /** The documents of all profiles, profile by profile. */
    public List<Document> getDocuments() {
        // A new list on each call, so changing it does not change the profiles.
        List<Document> docs = new ArrayList<Document>();
        for (Profile p : profiles) docs.addAll(p.getDocuments());
        return docs;
    }
}
