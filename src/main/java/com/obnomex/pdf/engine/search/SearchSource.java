package com.obnomex.pdf.engine.search;

/**
 * Something whose text can be searched page by page: a PDF file or the text index of an issue.
 */
public interface SearchSource {

    /**
     * Searches text on every page. Hits found so far are reported to the query's listener while
     * the search runs. Returns the complete result, or null when this source has no text.
     */
    SearchResult findText(String text, SearchQuery query);
}
