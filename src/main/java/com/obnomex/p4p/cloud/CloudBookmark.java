/*
 * One stored bookmark, with immutable fields and a JSON round trip used by CloudBookmarkManager
 * (toJson/fromJson) and CloudFactory (fromJson). The type decides which fields matter. Article
 * bookmarks carry an articleId and page -1. Page bookmarks carry a page and an image file path.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A bookmark of the user: a page ("bookmark"), a cut-out of a page ("cut_out") or an article
 * ("av_bookmark"), with the document it belongs to.
 */
public class CloudBookmark {

    protected final String type;
    /**
     * CloudBookmarkManager stores -1 as pageNumber for article bookmarks.
     */
    protected final int pdfPlaceId, documentId, pageNumber;
    protected final String articleId, file;
    protected final long timestamp;

    public CloudBookmark(String type, int pdfPlaceId, int documentId, int pageNumber, String articleId, String file, long timestamp) {
        this.type = type;
        this.pdfPlaceId = pdfPlaceId;
        this.documentId = documentId;
        this.pageNumber = pageNumber;
        this.articleId = articleId;
        this.file = file;
        this.timestamp = timestamp;
    }

    /**
     * Missing members become 0, "" for type, or null for articleId and file. The page number is
     * read from the "page" key.
     */
    static CloudBookmark fromJson(JSONObject o) {
        return new CloudBookmark(o.optString("type"), o.optInt("pdfPlaceId"), o.optInt("documentId"), o.optInt("page"),
                o.optString("articleId", null), o.optString("file", null), o.optLong("timestamp"));
    }

    /**
     * org.json drops a key whose value is null, so a null articleId or file is left out here and
     * read back as null by fromJson.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type).put("pdfPlaceId", pdfPlaceId).put("documentId", documentId)
                .put("page", pageNumber).put("articleId", articleId).put("file", file).put("timestamp", timestamp);
    }

    public String getType() {
        return type;
    }

    /** The bookmarked document, or null when the app does not know it (any more). */
    public Document getDocument() {
        // The document is looked up anew on every call, not cached.
        return App.get().getIssueManager().findDocument(documentId);
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public int getDocumentId() {
        return documentId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getArticleId() {
        return articleId;
    }

    /** The image of a page or cut-out bookmark, or null. */
    public File getFile() {
        // Only builds the File from the stored path; it does not check that the file exists.
        return file != null ? new File(file) : null;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
