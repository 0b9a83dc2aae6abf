/*
 * Holds one bookmark's values unchanged after construction: its id, the page, the thumbnail file
 * and the time of creation in milliseconds.
 */
package com.obnomex.p4p.notes;

import java.io.File;

/**
 * A bookmarked page of an issue ("Merkzettel"), with a thumbnail of the page.
 */
public class Bookmark {

    private final String id;
    private final int pageIndex;
    private final File thumbnail;
    /**
     * Milliseconds; MemoryNoteStore sets it at creation, and a stored entry without "created"
     * reads as 0.
     */
    private final long created;

    public Bookmark(String id, int pageIndex, File thumbnail, long created) {
        this.id = id;
        this.pageIndex = pageIndex;
        this.thumbnail = thumbnail;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    /** The logical index of the page. */
    public int getPageIndex() {
        return pageIndex;
    }

    /** Where the page's thumbnail (PNG) is kept; the file exists once a thumbnail was stored. */
    public File getThumbnail() {
        return thumbnail;
    }

    public long getCreated() {
        return created;
    }
}
