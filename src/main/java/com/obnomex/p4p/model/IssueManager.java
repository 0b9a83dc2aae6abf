package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * All profiles and documents the app knows: the server's listing plus documents restored later.
 */
public class IssueManager {

    protected final List<Profile> profiles = new ArrayList<Profile>();

    public synchronized void setContent(Content content) {
        profiles.clear();
        profiles.addAll(content.getProfiles());
    }

    public synchronized List<Profile> getProfiles() {
        return new ArrayList<Profile>(profiles);
    }

    public synchronized Profile getProfile(int id) {
        for (Profile p : profiles) {
            if (p.getId() == id) return p;
        }
        return null;
    }

    public synchronized List<Document> getDocuments() {
        List<Document> docs = new ArrayList<Document>();
        for (Profile p : profiles) docs.addAll(p.getDocuments());
        return docs;
    }

    public synchronized Document findDocument(int id) {
        for (Profile p : profiles) {
            Document d = p.findDocument(id);
            if (d != null) return d;
        }
        return null;
    }

    /** The app's own copy of document, or null when the app does not know it. */
    public Issue findIssue(Document document) {
        Document d = document == null ? null : findDocument(document.getId());
        return d instanceof Issue ? (Issue) d : null;
    }
}
