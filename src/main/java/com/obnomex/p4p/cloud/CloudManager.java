/*
 * Manages pinned pages and the last page read per document. Pins are "bookmark" entries in
 * CloudBookmarkManager, each pointing to a PNG named after the document and page under the files
 * folder's "pinboard" directory. Pins are made by a reader task that writes the thumbnail first,
 * or by addToPinboard, which asks the open reader to export the page. Last pages are held in
 * memory and written to shared preferences only when sync() runs after a change. Per-document
 * lookups scan the bookmark manager's full list.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * The user's pinboard ("Merkzettel") of pages and the last page read of each issue. Pinned pages
 * are page bookmarks ("bookmark") among the user's bookmarks (CloudBookmarkManager), each with a
 * picture of the page in the app's files. Page numbers are raw page indexes.
 */
public class CloudManager {

    private static final String TAG = "CloudManager";
    private static final String PREFS = "cloudLastPages";

    private static CloudManager instance;
    private static final TaskFactory taskFactory = new TaskFactory();

    /**
     * Maps a document id to its last page. The flag marks entries not yet saved by sync().
     */
    private final SparseIntArray lastPages = new SparseIntArray();
    private boolean lastPagesChanged;

    /** Makes the cloud tasks of the reader. */
    public static class TaskFactory {

        /** A task that pins the page with thumbnail as its picture. */
        public CloudTask createBookmarkTask(final Bitmap thumbnail, final int documentId, final String documentName,
                                            final Date documentDate, final int pageId) {
            return new CloudTask() {
                @Override
                public boolean run() {
                    // The PNG is written before pinning; if compress fails or an IOException
                    // occurs, nothing is pinned. When the page is already pinned, the image is
                    // overwritten but no second bookmark is added.
                    File image = getInstance().pageImage(documentId, pageId);
                    image.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(image)) {
                        if (!thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
                    } catch (IOException e) {
                        Log.w(TAG, "cannot store " + image, e);
                        return false;
                    }
                    getInstance().pin(documentId, pageId, image);
                    return true;
                }
            };
        }
    }

    public static synchronized CloudManager getInstance() {
        if (instance == null) {
            instance = new CloudManager();
        }
        return instance;
    }

    public static TaskFactory getTaskFactory() {
        return taskFactory;
    }

    private CloudManager() {
        SharedPreferences prefs = prefs();
        for (String key : prefs.getAll().keySet()) {
            try {
                // Keys that are not integers or values that are not ints are ignored.
                lastPages.put(Integer.parseInt(key), prefs.getInt(key, 0));
            } catch (NumberFormatException | ClassCastException e) {
                // not a last page
            }
        }
    }

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Runs task on the calling thread; false when it failed. */
    public Boolean runTask(CloudTask task) {
        // Runs the task on the calling thread. A RuntimeException is logged and reported as false.
        try {
            return task.run();
        } catch (RuntimeException e) {
            Log.w(TAG, "cloud task failed", e);
            return false;
        }
    }

    /**
     * Pins the page. Its picture is made by the running reader when it shows that document;
     * otherwise the bookmark has no picture file until the page is pinned from the reader again.
     */
    public void addToPinboard(int documentId, String documentName, Date documentDate, int page) {
        File image = pageImage(documentId, page);
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // The page is exported only when the open reader shows this same document and has a
        // renderer. The bookmark is pinned either way, so its file may not exist yet.
        if (reader != null && reader.getDocumentId() == documentId && reader.getPageRenderer() != null) {
            reader.getPageRenderer().exportPage(page, reader.getPageThumbWidth(), reader.getPageThumbHeight(), image,
                    Bitmap.CompressFormat.PNG, 100, null);
        }
        pin(documentId, page, image);
    }

    public synchronized boolean isBookmarked(int documentId, int page) {
        return find(documentId, page) != null;
    }

    public synchronized void deleteBookmark(int documentId, int page) {
        CloudBookmark b = find(documentId, page);
        if (b != null) {
            CloudBookmarkManager.getInstance().removeBookmark(b);
            // The file is deleted after the bookmark is removed, and the result of delete is
            // ignored.
            if (b.getFile() != null) b.getFile().delete();
        }
    }

    public synchronized void setLastPage(int documentId, int page) {
        // This only changes memory; sync() must run for the page to be saved.
        lastPages.put(documentId, page);
        lastPagesChanged = true;
    }

    /**
     * Stores what is kept in memory (the last pages). The bookmarks are stored on each change and
     * need nothing here.
     */
    public synchronized void sync() {
        // Nothing is written while no last page has changed since the previous sync.
        if (!lastPagesChanged) return;
        SharedPreferences.Editor e = prefs().edit();
        // Every entry is written again. apply() stores the values in the background without
        // waiting.
        for (int i = 0; i < lastPages.size(); i++) {
            e.putInt(String.valueOf(lastPages.keyAt(i)), lastPages.valueAt(i));
        }
        e.apply();
        lastPagesChanged = false;
    }

    synchronized void pin(int documentId, int page, File image) {
        // One pin per document and page; a second call adds nothing.
        if (find(documentId, page) != null) return;
        // pdfPlaceId is 0 when there is no issue manager or the document is unknown.
        Document doc = App.get().getIssueManager() != null ? App.get().getIssueManager().findDocument(documentId) : null;
        CloudBookmarkManager.getInstance().add(new CloudBookmark("bookmark", doc != null ? doc.getPdfPlaceId() : 0,
                documentId, page, null, image.getAbsolutePath(), System.currentTimeMillis()));
    }

    File pageImage(int documentId, int page) {
        // For example, document 12, page 3 gives the file "pinboard/doc12-3.png" in the files
        // folder.
        return new File(new File(App.get().getFilesDir(), "pinboard"), "doc" + documentId + "-" + page + ".png");
    }

    private CloudBookmark find(int documentId, int page) {
        // getBookmarks(true) also returns bookmarks whose documents are no longer known, so pins
        // of removed documents can still be found and deleted.
        for (CloudBookmark b : CloudBookmarkManager.getInstance().getBookmarks(true)) {
            if (b.getType().equals("bookmark") && b.getDocumentId() == documentId && b.getPageNumber() == page) return b;
        }
        return null;
    }
}
