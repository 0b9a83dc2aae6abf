/*
 * Keeps the current listing's profiles behind the object's lock and serves lookups over them.
 * addDocument adds documents to those profiles and remembers restored ones, so that setContent can
 * put them back into each new listing. Subscriptions and unlocking are answered by asking the
 * App's purchase and access managers.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.List;

/**
 * All profiles and documents the app knows: the server's listing plus documents restored later.
 */
public class IssueManager {

    protected final List<Profile> profiles = new ArrayList<Profile>();

    public synchronized void setContent(Content content) {
        // The profiles are replaced first, so addDocument finds the new listing's profiles when
        // the restored documents are added again.
        profiles.clear();
        profiles.addAll(content.getProfiles());
        // Passes false so that adding them again does not append them to restoredDocuments a
        // second time; documents the new listing already holds, or whose profile it lacks, are
        // skipped.
        for (Document d : restoredDocuments) addDocument(d, false);
    }

    public synchronized List<Profile> getProfiles() {
        // A copy, so callers can iterate it while setContent replaces the profiles.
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
        // Takes no lock itself, because findDocument does; a listed document that is not an Issue
        // also gives null.
        Document d = document == null ? null : findDocument(document.getId());
        return d instanceof Issue ? (Issue) d : null;
    }

    /** The user holds a running subscription of profile (bought or a trial). */
    public boolean hasSubscription(Profile profile) {
        if (profile == null) return false;
        for (PurchaseManager.Purchase p : App.get().getPurchaseManager().getPurchases()) {
            // Only DatedPurchase entries count, and only with the same profile id and an end date
            // later than the server's time rather than the device clock.
            if (p instanceof PurchaseManager.DatedPurchase && ((PurchaseManager.DatedPurchase) p).profileId == profile.getId()
                    && ((PurchaseManager.DatedPurchase) p).getEndDate().after(App.get().getServerTime())) {
                return true;
            }
        }
        return false;
    }

    /** The editions of document's day in its profile, document included. */
    public synchronized List<Document> getVersions(Document document) {
        List<Document> versions = new ArrayList<Document>();
        Profile p = document.getProfile();
        if (p != null) {
            // Compared by calendar day through isSameDay; the list is empty when the document has
            // no profile.
            for (Document d : p.getDocuments()) {
                if (d.isSameDay(document.getDate())) versions.add(d);
            }
        }
        return versions;
    }

    /** The document stored under key may be read by the user. */
    public synchronized boolean isUnlocked(String key) {
        for (Document d : getDocuments()) {
            // The first document with that key decides; keys are "doc" plus the id, so "doc42"
            // matches document 42.
            if (d.getKey().equals(key)) return App.get().getAccessManager().hasAccess(d);
        }
        return false;
    }

    /** The documents of profile to list in the archive: docs, with the ones restored later. */
    public Iterable<Document> getDocuments(Profile profile, List<Document> docs, boolean restored, Object filter) {
        // The profile, restored and filter arguments do not affect the result; docs is returned as
        // given.
        return docs;
    }

    /** Documents restored from the server's archive; each new listing gets them back. */
    protected final List<Document> restoredDocuments = new ArrayList<Document>();

    /**
     * Adds document to the app's profile with its profile id, unless the app does not know that
     * profile or the profile holds the document already. A restored document (restored true) is
     * also put back into each listing that setContent takes later.
     *
     * @return whether the document was added
     */
    public synchronized boolean addDocument(Document document, boolean restored) {
        Profile profile = document != null ? getProfile(document.getProfileId()) : null;
        // A null document, an unknown profile id or an id the profile already holds returns false
        // and changes nothing.
        if (profile == null || profile.findDocument(document.getId()) != null) return false;
        // Binds the document to the app's own profile object, replacing any profile it was parsed
        // with.
        document.profile = profile;
        profile.addDocument(document);
        if (restored) restoredDocuments.add(document);
        return true;
    }
}
