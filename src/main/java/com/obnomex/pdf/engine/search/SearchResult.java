/*
 * Collects a query's hits as the source finds them and hands out snapshots. addHit and getHits
 * share the object's lock, so a reader on another thread gets a consistent copy that later
 * additions do not change. The query text ties the result back to the SearchQuery that listeners
 * compare it with.
 */
package com.obnomex.pdf.engine.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hits of one query, in page order.
 */
public class SearchResult {

    private final String query;
    private final List<SearchHit> hits = new ArrayList<SearchHit>();
    private boolean complete;

    public SearchResult(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public synchronized List<SearchHit> getHits() {
        // Callers can neither modify the list nor see hits added after this call.
        return Collections.unmodifiableList(new ArrayList<SearchHit>(hits));
    }

    public synchronized void addHit(SearchHit hit) {
        hits.add(hit);
    }

    /** False while pages are still being searched. */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
