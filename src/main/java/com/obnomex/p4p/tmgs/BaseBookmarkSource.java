/*
 * Wraps a bookmark store that subclasses implement with createItem, loadItems, deleteItem and
 * reset, and adds lookup of article bookmarks by article id through the articleBookmarks map that
 * loadItems fills. get loads the store lazily on first use. add and remove keep the map in step
 * with each store change, and save reloads everything so the map matches what the store holds.
 */
package com.obnomex.p4p.tmgs;

import java.util.List;
import java.util.Map;

/**
 * The user's bookmarks as result items, over a store that a subclass reads and writes. Article
 * bookmarks are also found by article id.
 */
public abstract class BaseBookmarkSource {

    /** Article bookmarks by article id, as of the last {@link #loadItems()}; null before it. */
    protected Map<String, ResultItem> articleBookmarks;

    public BaseBookmarkSource() {
    }

    /** Stores a bookmark of the article and returns it as an item; null when there is none. */
    public abstract ResultItem createItem(ArticleEntry entry);

    /** Reads all bookmarks from the store and fills {@link #articleBookmarks}. */
    public abstract List<ResultItem> loadItems();

    /** Removes the bookmark of item from the store; false when it was not stored. */
    public abstract boolean deleteItem(ResultItem item);

    /** Forgets all bookmarks. */
    public abstract void reset();

    /** All bookmarks, read from the store. */
    public List<ResultItem> getAll() {
        return loadItems();
    }

    /** The bookmark of the article, or null when it is not bookmarked. */
    public ResultItem get(ArticleEntry entry) {
        // Without an article id there is no key to look up.
        if (entry == null || entry.getArticleId() == null) {
            return null;
        }
        if (articleBookmarks == null) {
            // loadItems has to fill articleBookmarks; if it leaves the map null, the lookup below
            // returns null.
            loadItems();
        }
        return articleBookmarks != null ? articleBookmarks.get(entry.getArticleId()) : null;
    }

    /** Bookmarks the article unless it already is; returns its bookmark. */
    public ResultItem add(ArticleEntry entry) {
        // get loads the map if needed, so adding the same article twice returns the first bookmark
        // instead of storing a second one.
        ResultItem existing = get(entry);
        if (existing != null) {
            return existing;
        }
        ResultItem item = createItem(entry);
        // The map is only updated when it exists; otherwise the next loadItems will find the new
        // bookmark in the store.
        if (item != null && articleBookmarks != null && entry.getArticleId() != null) {
            articleBookmarks.put(entry.getArticleId(), item);
        }
        return item;
    }

    /** Removes the bookmark; true when it was stored. */
    public boolean remove(ResultItem item) {
        boolean removed = deleteItem(item);
        if (removed && articleBookmarks != null) {
            // Removes by value because the map is keyed by article id, not by item; only the first
            // equal value is removed.
            articleBookmarks.values().remove(item);
        }
        return removed;
    }

    /**
     * Ends a change: the store keeps each change itself, so this reads it back, and lookups by
     * article then see the stored bookmarks with the store's own data.
     */
    public void save() {
        loadItems();
    }
}
