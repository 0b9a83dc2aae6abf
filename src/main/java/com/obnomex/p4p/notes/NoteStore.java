/*
 * Declares the operations of a per-issue bookmark store keyed by logical page index.
 */
package com.obnomex.p4p.notes;

import android.graphics.Bitmap;

/**
 * The bookmarked pages of one issue, by logical page index.
 */
public interface NoteStore {

    /**
     * Bookmarks the page and stores thumbnail (may be null) as its picture. A page that is
     * bookmarked already keeps its bookmark, with the new picture. Returns the bookmark, or null
     * when it could not be stored.
     */
    Bookmark addBookmark(Bitmap thumbnail, int pageIndex);

    /** The bookmark with id; with a null id the bookmark of the page. Null when there is none. */
    Bookmark findBookmark(String id, int pageIndex);

    /**
     * Removes the page's bookmark together with its thumbnail.
     */
    void removeBookmark(int pageIndex);

    /**
     * Whether the page holds a bookmark.
     */
    boolean hasBookmark(int pageIndex);
}
