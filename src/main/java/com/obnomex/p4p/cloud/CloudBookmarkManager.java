/*
 * Keeps the user's bookmarks in one in-memory list, which is loaded from bookmarks.json in the
 * app's files folder when the manager is created. Each change rewrites the whole file and posts
 * "evBookmarksUpdated". All public methods synchronize on the manager, so reads and writes of the
 * list do not interleave. Article bookmarks are found by document id and article id. CloudManager
 * reuses the same list for page bookmarks.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's bookmarks, kept in the app's files. Every change posts "evBookmarksUpdated".
 */
public class CloudBookmarkManager {

    private static CloudBookmarkManager instance;

    private final List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();

    private final File loadedFrom;

    /** The bookmarks of the running app (a new app instance reads its own files). */
    public static synchronized CloudBookmarkManager getInstance() {
        // The singleton is rebuilt and reread from disk whenever the bookmark file path changes.
        if (instance == null || !instance.loadedFrom.equals(file())) {
            instance = new CloudBookmarkManager();
        }
        return instance;
    }

    private CloudBookmarkManager() {
        loadedFrom = file();
        try {
            // A missing file or bad JSON gives an empty list, and entries already read before the
            // error are discarded too.
            JSONArray stored = new JSONArray(new String(Files.readAllBytes(loadedFrom.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < stored.length(); i++) bookmarks.add(CloudBookmark.fromJson(stored.getJSONObject(i)));
        } catch (IOException | JSONException e) {
            bookmarks.clear();
        }
    }

    private static File file() {
        return new File(App.get().getFilesDir(), "bookmarks.json");
    }

    public synchronized List<CloudBookmark> getBookmarks(boolean withoutDocuments) {
        List<CloudBookmark> list = new ArrayList<CloudBookmark>();
        for (CloudBookmark b : bookmarks) {
            // With withoutDocuments true every bookmark is returned; with false, only those whose
            // document the app still knows. The list is new, but the bookmark objects are shared.
            if (withoutDocuments || b.getDocument() != null) list.add(b);
        }
        return list;
    }

    public synchronized void add(CloudBookmark bookmark) {
        // add() does not check for duplicates; only addArticleBookmark and CloudManager.pin do.
        bookmarks.add(bookmark);
        changed();
    }

    public synchronized void addArticleBookmark(int pdfPlaceId, int documentId, String articleId) {
        if (!isBookmarked(pdfPlaceId, documentId, articleId)) {
            // Article bookmarks have page -1 and no image file.
            add(new CloudBookmark("av_bookmark", pdfPlaceId, documentId, -1, articleId, null, System.currentTimeMillis()));
        }
    }

    public synchronized boolean isBookmarked(int pdfPlaceId, int documentId, String articleId) {
        // A match needs the same document id and article id.
        return find(documentId, articleId) != null;
    }

    public synchronized void removeBookmark(int pdfPlaceId, int documentId, String articleId) {
        CloudBookmark b = find(documentId, articleId);
        if (b != null) removeBookmark(b);
    }

    public synchronized void removeBookmark(CloudBookmark bookmark) {
        // CloudBookmark does not override equals, so only the very instance from the list is
        // removed. The event is posted only when something was removed.
        if (bookmarks.remove(bookmark)) changed();
    }

    /** Forgets all bookmarks. */
    public synchronized void reset() {
        bookmarks.clear();
        changed();
    }

    private CloudBookmark find(int documentId, String articleId) {
        for (CloudBookmark b : bookmarks) {
            // Only article bookmarks match, and a null articleId never matches.
            if (b.getType().equals("av_bookmark") && b.getDocumentId() == documentId && articleId != null
                    && articleId.equals(b.getArticleId())) return b;
        }
        return null;
    }

    private void changed() {
        JSONArray stored = new JSONArray();
        try {
            for (CloudBookmark b : bookmarks) stored.put(b.toJson());
            // The whole list is written on every change. If writing fails, the in-memory change
            // stays, an IllegalStateException is thrown and no event is posted.
            Files.write(loadedFrom.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        EventBus.post("evBookmarksUpdated", null);
    }
}
