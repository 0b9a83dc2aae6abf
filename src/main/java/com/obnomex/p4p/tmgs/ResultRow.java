/*
 * Models one entry of the result list, whose kind is set by the constructor and may change later
 * when setBookmark turns it into a bookmark row. A hit row carries the server's highlights and
 * optionally an article; a bookmark row takes its article, date and tap target from the bookmark's
 * ResultItem. getResultItem builds a ResultItem for a hit lazily and caches it, and the setters
 * for the article and the bookmark drop that cache so it is rebuilt from the new data. Each row
 * gets its own itemId from a counter shared by the process.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Document;
import com.obnomex.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import de.oblelia.epaper.R;

/**
 * One row of the result list: a hit with its highlighted texts, a bookmark, a date header, or
 * one of the rows "load more" and "other results". The highlights may hold HTML marks.
 */
public class ResultRow {

    public enum Type {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS
    }

    /**
     * Shared by all rows; AtomicLong keeps the ids distinct when rows are built on several
     * threads.
     */
    private static final AtomicLong nextItemId = new AtomicLong(1);

    /** Unique among all rows made in this process, so list ids stay stable. */
    protected final long itemId = nextItemId.getAndIncrement();
    protected Type type;
    protected String id;
    protected String title, subtitle, body;
    protected Date date;
    protected List<String> images;
    protected ArticleEntry articleEntry;
    protected ResultItem bookmark;
    /**
     * The item built from articleEntry; null until getResultItem first needs it.
     */
    protected ResultItem resultItem;

    /** A row of its own layout: R.layout.p4p_tmgs_item_load_more or ..._displaying_other_results. */
    public ResultRow(int layoutRes) {
        // Only these two layout ids are accepted; any other id throws.
        if (layoutRes == R.layout.p4p_tmgs_item_load_more) {
            type = Type.SPEC_LAYOUT_LOAD_MORE;
        } else if (layoutRes == R.layout.p4p_tmgs_item_displaying_other_results) {
            type = Type.SPEC_LAYOUT_OTHER_RESULTS;
        } else {
            throw new IllegalArgumentException("no list row layout: " + layoutRes);
        }
    }

    /** The header of the hits of one day. */
    public ResultRow(Date date) {
        this.type = Type.DATE_SEPARATOR;
        this.date = date;
    }

    /** A hit: the server's id and highlighted title, subtitle and text. */
    public ResultRow(String id, String title_hl, String subtitle_hl, String body_hl) {
        this.type = Type.ARTICLE;
        this.id = id;
        this.title = title_hl;
        this.subtitle = subtitle_hl;
        this.body = body_hl;
    }

    /** The hit's id from the server; null for other rows. */
    public String getId() {
        return id;
    }

    public long getItemId() {
        return itemId;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /** The first image of the hit, or null. */
    public String getImage() {
        return images != null && !images.isEmpty() ? images.get(0) : null;
    }

    public void setArticleEntry(ArticleEntry entry) {
        this.articleEntry = entry;
        // Drops the cached item so the next getResultItem wraps the new article.
        this.resultItem = null;
    }

    /** The article of the hit; for a bookmark the article the server matched to it, if any. */
    public ArticleEntry getArticleEntry() {
        if (articleEntry != null) {
            return articleEntry;
        }
        return bookmark != null ? bookmark.getArticle() : null;
    }

    /** Makes this row show a bookmark of the user. */
    public void setBookmark(ResultItem bookmark) {
        this.bookmark = bookmark;
        this.resultItem = null;
        // The bookmark's kind decides the row type; any kind other than PAGE or CUT shows as an
        // article bookmark.
        switch (bookmark.getType()) {
            case PAGE:
                type = Type.PAGE_BOOKMARK;
                break;
            case CUT:
                type = Type.PAGE_CUT_BOOKMARK;
                break;
            case ARTICLE:
            default:
                type = Type.ARTICLE_BOOKMARK;
                break;
        }
    }

    /**
     * What a tap opens: the bookmark, or else the hit's article as a result item; null for
     * rows that are no result.
     */
    public ResultItem getResultItem() {
        // A bookmark takes precedence over an article set on the same row.
        if (bookmark != null) {
            return bookmark;
        }
        if (resultItem == null && articleEntry != null) {
            resultItem = new ResultItem(articleEntry);
        }
        return resultItem;
    }

    /**
     * The day of the row: a header's own, else the release day of the article or of the
     * bookmarked document; new Date(0) when it is not known.
     */
    public Date getDate() {
        // A header returns its date as passed, not moved to the start of its day like the other
        // rows.
        if (type == Type.DATE_SEPARATOR) {
            return date;
        }
        Date d = null;
        ArticleEntry entry = getArticleEntry();
        if (entry != null) {
            d = entry.getReleaseDate();
        } else if (bookmark != null && bookmark.getDocument() != null) {
            Document doc = bookmark.getDocument();
            d = doc.getReleaseDate();
        }
        // An article released at 14:30 on the 3rd gives 00:00 on the 3rd; rows with no known day
        // all share the epoch value.
        return d != null ? DateUtils.startOfDay(d) : new Date(0);
    }
}
