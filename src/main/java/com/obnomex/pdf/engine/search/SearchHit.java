/*
 * Immutable value that a search source creates for each match. The results list renders its
 * context HTML and uses its page index both for the row label and for the page the reader jumps
 * to.
 */
package com.obnomex.pdf.engine.search;

/**
 * One place where the query was found: the raw page index and the text around the match.
 */
public class SearchHit {

    private final int pageIndex;
    /**
     * Set by the source for each match; the list reads only the page and the context.
     */
    private final int offset;
    private final String contextHtml;

    public SearchHit(int pageIndex, int offset, String contextHtml) {
        this.pageIndex = pageIndex;
        this.offset = offset;
        this.contextHtml = contextHtml;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Position of the match in the page's text. */
    public int getOffset() {
        return offset;
    }

    /** Some words before and after the match, the match itself in &lt;b&gt;. */
    public String getContextHtml() {
        return contextHtml;
    }
}
