/*
 * Base of the picture sources: it keeps the on-screen rectangle the page view sets and builds a
 * cache key from the item's page and media indexes.
 */
package com.obnomex.p4p.media.source;

import android.graphics.RectF;

import com.obnomex.p4p.media.BookmarkStore;

import org.json.JSONObject;

/**
 * Pictures placed on a page, drawn by the reader's gallery. The page view tells the source where
 * it is on screen (setBounds) before the gallery draws it there.
 */
public abstract class PageSource extends BookmarkStore.Item {

    /**
     * One rectangle per source, overwritten in place by setBounds; getBounds returns this same
     * object, not a copy.
     */
    private final RectF bounds = new RectF();

    protected PageSource(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
        super(store, json, rawPageIdx, mediaIdx);
    }

    /** Where the pictures are drawn, in the page view's coordinates. */
    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF screenBounds) {
        // Copies the values, so the caller may reuse its own RectF afterwards.
        bounds.set(screenBounds);
    }

    /** Tells the pictures of this source apart in the render cache. */
    public String getRenderKey() {
        // Page 3, media 1 gives "media3.1".
        return "media" + getRawPageIdx() + "." + getMediaIdx();
    }
}
