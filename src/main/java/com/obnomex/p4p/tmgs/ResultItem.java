/*
 * Models one row of the search screen: an article found by a search, an article bookmark, or a
 * page or cut-out bookmark. Each constructor serves one of these cases and sets the type. Each
 * then stores the absolute value of hashCode in hash, once all identity fields are set. equals and
 * hashCode use the same six values: page number, documentId field, pdf place id, timestamp,
 * article id and type. The attached article, document, title, bookmark id and cloud bookmark play
 * no part in identity.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.SearchResult;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.ObjectUtils;

public class ResultItem implements SearchResult {

    public static enum ItemType {
        PAGE, CUT, ARTICLE
    }

    protected ArticleEntry article;
    protected Document document;
    protected int pageNumber, hash;
    protected String articleId;
    protected String bookmarkId;
    protected ItemType type;
    protected long timestamp;
    /**
     * -1 marks an id no constructor has set. An ArticleEntry without the key overwrites it with 0.
     */
    protected int documentId = -1, pdfPlaceId = -1;
    protected Object cloudBookmark;

    protected String title;

    public ResultItem(ArticleEntry e) {
        this.article = e;
        this.articleId = e.getArticleId();
        type = ItemType.ARTICLE;
        documentId = e.getDocumentId();
        pdfPlaceId = e.getPdfPlaceId();
        // The timestamp is kept in whole seconds: 12345678 ms becomes 12345.
        timestamp = TmgsManager.getInstance().currentTime() / 1000;
        // Must stay the last step, because hashCode reads the fields set above. Changing them
        // later does not update hash.
        hash = Math.abs(hashCode());
    }

    public ResultItem(ItemType type, int docId, String artId, int pdfPlaceId, long timestamp) {
        this.documentId = docId;
        this.articleId = artId;
        this.pdfPlaceId = pdfPlaceId;
        this.type = type;

        this.timestamp = timestamp;
        hash = Math.abs(hashCode());
    }

    public ResultItem(ItemType type, Document document, int pageNumber, long timestamp, String bookmarkId) {
        this.document = document;
        // The document must not be null, since its id, pdf place and title are read at once.
        this.documentId = document.getId();
        this.pdfPlaceId = document.getPdfPlaceId();

        this.pageNumber = pageNumber;
        this.type = type;

        this.timestamp = timestamp;
        this.bookmarkId = bookmarkId;
        title = document.getTitle();
        hash = Math.abs(hashCode());
    }

    public ArticleEntry getArticle() {
        return article;
    }

    public String getArticleId() {
        return articleId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        // Only page and cut items carry a document. For article items the label is null.
        return document == null ? null : document.getPageLabel(getPageNumber());
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public int getHash() {
        return hash;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public String getTitle() {
        return title;
    }

    public Document getDocument() {
        return document;
    }

    public int getDocumentId() {
        // Prefers the attached article's id, then the document's id, and falls back to the stored
        // field, which is -1 when none was set.
        return article != null ? article.getDocumentId() : document != null ? document.getId() : documentId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Object getCloudBookmark() {
        return cloudBookmark;
    }

    public ItemType getType() {
        return type;
    }

    public void setArticle(ArticleEntry article) {
        this.article = article;
    }

    public void setCloudBookmark(Object cloudBookmark) {
        this.cloudBookmark = cloudBookmark;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || ResultItem.class != obj.getClass()) {
            return false;
        } else {
            ResultItem item = (ResultItem) obj;
            // Compares the documentId field, not getDocumentId(). Two items with equal fields are
            // equal even if their attached article or document differs.
            return !(pageNumber != item.pageNumber || documentId != item.documentId || pdfPlaceId != item.pdfPlaceId
                    || timestamp != item.timestamp || !ObjectUtils.equal(articleId, item.articleId) || type != item.type);
        }
    }

    @Override
    public int hashCode() {
        // A null article id counts as 0. The type is always set by the constructors, so ordinal()
        // is safe to call here.
        return ObjectUtils.hash(new long[]{pageNumber, documentId, pdfPlaceId,
                timestamp, articleId == null ? 0 : articleId.hashCode(), type.ordinal()});
    }
}
