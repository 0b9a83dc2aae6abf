/*
 * Holds a copy of the given list and hands out a read-only view, so neither the caller's list nor
 * later getters can change the set of bookmarks.
 */
package com.obnomex.p4p.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of the user's cloud bookmarks, as handed to a reader.
 */
public class Cloud {

    private final List<CloudBookmark> bookmarks;

    public Cloud(List<CloudBookmark> bookmarks) {
        this.bookmarks = new ArrayList<CloudBookmark>(bookmarks);
    }

    public List<CloudBookmark> getBookmarks() {
        return Collections.unmodifiableList(bookmarks);
    }
}
