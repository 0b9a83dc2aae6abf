/*
 * Handle shared between the UI thread that starts and cancels a search and the thread that runs
 * it. The cancelled flag is volatile, so a cancel made on one thread is seen by the other without
 * a lock. Once it is set, neither notify method passes anything more to the listener. The query
 * text identifies the search for listeners that compare it with a result's query.
 */
package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * A running search: it can be cancelled, and it tells its listener about each page searched.
 */
public class SearchQuery {

    /** Told on the searching thread. */
    public interface Listener {
        void onSearchUpdate(SearchResult result, List<SearchHit> before, List<SearchHit> after);

        void onSearchResult(SearchResult result, List<SearchHit> hits);
    }

    private final String text;
    private final Listener listener;
    private volatile boolean cancelled;

    public SearchQuery(String text, Listener listener) {
        this.text = text;
        this.listener = listener;
    }

    public String getText() {
        return text;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** A page was searched: the hits before it and after it. */
    public void notifyUpdate(SearchResult result, List<SearchHit> before, List<SearchHit> after) {
        if (!cancelled && listener != null) {
            listener.onSearchUpdate(result, before, after);
        }
    }

    public void notifyResult(SearchResult result) {
        if (!cancelled && listener != null) {
            // The listener gets the copy that getHits makes at this moment, not the live list.
            listener.onSearchResult(result, result.getHits());
        }
    }
}
