/*
 * Adds lookups into the list of bookmark entries that the article view shows. Each finished
 * reading calls onLeave, a hook for subclasses, which can then pass currentIndex to the getters to
 * learn the entry's issue, publication, section and type. The issue id falls back to the given
 * media id when an entry is not an article or names no media.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.App;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.IssueManager;

import java.util.List;

/**
 * Tracks reading over the article view's list of articles: when the user leaves an article,
 * onLeave runs while currentIndex and openedAtMillis still describe it, and can read the
 * article's publication, issue, section and type.
 */
public class ListArticleTracker extends DefaultArticleTracker {

    private final List<BookmarkStore.Entry> items;
    private final int fallbackMediaId;

    /** fallbackMediaId is the issue's id, used for articles that do not name their media. */
    public ListArticleTracker(List<BookmarkStore.Entry> items, int fallbackMediaId) {
        this.items = items;
        this.fallbackMediaId = fallbackMediaId;
    }

    @Override
    protected void onArticleRead(int index, long durationMillis) {
        // The base logging runs first. onLeave then still sees currentIndex set, because
        // onArticlePaused clears it only after this call returns.
        super.onArticleRead(index, durationMillis);
        onLeave();
    }

    /** The article at currentIndex is left; subclasses log it. */
    public void onLeave() {
    }

    private BookmarkStore.Entry entry(int index) {
        // Out-of-range indexes, including -1, and a null list give null, which the getters turn
        // into their fallbacks.
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }

    private int mediaId(int index) {
        BookmarkStore.Entry e = entry(index);
        // An id of -1 counts as unnamed, so both non-articles and articles without a media id use
        // fallbackMediaId.
        int id = e instanceof BookmarkStore.Article ? ((BookmarkStore.Article) e).getMediaId() : -1;
        return id != -1 ? id : fallbackMediaId;
    }

    /** Id of the profile (publication) of the article's issue; null when the issue is not known here. */
    public String getPublicationKey(int index) {
        IssueManager issues = App.get().getIssueManager();
        // Found through the app's issue manager, so the issue must be known there.
        Document doc = issues != null ? issues.findDocument(mediaId(index)) : null;
        return doc != null && doc.getProfile() != null ? String.valueOf(doc.getProfile().getId()) : null;
    }

    /** Id of the article's issue. */
    public String getIssueKey(int index) {
        return String.valueOf(mediaId(index));
    }

    /** The article's section, or null. */
    public String getSectionName(int index) {
        BookmarkStore.Entry e = entry(index);
        if (!(e instanceof BookmarkStore.Article)) return null;
        String section = ((BookmarkStore.Article) e).getSection();
        // An empty section reads as null.
        return section.isEmpty() ? null : section;
    }

    /** The type of the entry ("article" for articles), or null. */
    public String getArticleType(int index) {
        BookmarkStore.Entry e = entry(index);
        return e != null ? e.getType() : null;
    }
}
