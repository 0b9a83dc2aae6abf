/*
 * Turns text typed into the attached field into a background search of the source and shows the
 * hits in the attached list. afterTextChanged starts a new SearchQuery on a daemon thread once the
 * trimmed query is long enough; for a shorter query it cancels the search and empties the list.
 * The source reports through the query to onSearchUpdate and onSearchResult, which replace
 * resultItems and post a refresh to the main thread. The adapter reads the list under this
 * object's monitor and adds one trailing scanning row while searchFinished is false.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;

import de.oblelia.epaper.R;

/**
 * The reader's search in the open issue: it watches the search field, searches its source in the
 * background once the query is long enough, and lists the hits (with a scanning row while the
 * search runs). Tapping a hit shows its page.
 */
public class PageLayoutManager implements TextWatcher, SearchQuery.Listener {

    /** One row of the hit list. */
    protected class ResultHolder {
        protected SearchHit searchHit;
        protected TextView contextText;
        protected TextView pageText;

        public ResultHolder(View view) {
            // A row layout that is itself a TextView serves directly as the context text; pageText
            // can be null when the layout has no page view, so every setter below checks it.
            contextText = view instanceof TextView ? (TextView) view : view.findViewById(R.id.pdfSearchResultContext);
            pageText = view.findViewById(R.id.pdfSearchResultPage);
        }

        public void bind(SearchHit hit) {
            searchHit = hit;
            String html = hit.getContextHtml();
            // A recycled row would keep its old text, so a hit without context sets null and the
            // row is cleared.
            contextText.setText(html != null ? Html.fromHtml(html) : null);
            if (pageText != null) {
                // Page indexes are zero-based, so the label shows index + 1: a hit at index 4
                // reads as page 5.
                pageText.setText(pageText.getResources().getString(R.string.pdf_search_hit_page, hit.getPageIndex() + 1));
            }
        }

        /** The row shows nothing (position has no hit any more). */
        public void unbind(int position) {
            // Dropping the hit means a recycled row never carries the hit of the position it
            // showed before.
            searchHit = null;
            contextText.setText(null);
            if (pageText != null) pageText.setText(null);
        }

        /** The row tells that pages are still being searched. */
        public void showScanning(int[] pages) {
            searchHit = null;
            contextText.setText(R.string.pdf_text_search_item_scanning);
            if (pageText != null) pageText.setText(null);
        }
    }

    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            synchronized (PageLayoutManager.this) {
                // One extra row is counted while a search runs, for the scanning row: 3 hits so
                // far give 4 rows, and after the search ends the count equals the hits.
                return resultItems.size() + (searchFinished ? 0 : 1);
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (PageLayoutManager.this) {
                // Positions past the hits, that is the scanning row, give null, which getView and
                // the click listener treat as no hit.
                return position < resultItems.size() ? resultItems.get(position) : null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayout(), parent, false);
                // The holder is kept in the view's tag, so a recycled row reuses it and the views
                // it looked up.
                convertView.setTag(newHolder(convertView));
            }
            ResultHolder holder = (ResultHolder) convertView.getTag();
            SearchHit hit = (SearchHit) getItem(position);
            if (hit != null) {
                holder.bind(hit);
            } else if (!searchFinished) {
                holder.showScanning(null);
            } else {
                holder.unbind(position);
            }
            return convertView;
        }
    }

    protected final SearchSource source;
    /**
     * Replaced by a new list on every change rather than modified, and every replacement happens
     * under this object's lock.
     */
    protected List<SearchHit> resultItems = new ArrayList<SearchHit>();
    protected SearchQuery currentSearch;
    /**
     * True when no search runs; starting true keeps an idle list free of a scanning row.
     */
    protected boolean searchFinished = true;
    protected Thread searchTask;
    protected EditText editText;
    protected ListView listView;
    /**
     * Set to the size of resultItems at every place that replaces the list.
     */
    protected int hitCount;

    private final ResultAdapter adapter = new ResultAdapter();
    /**
     * The search thread's callbacks post through this main-looper handler because adapter changes
     * must reach the list on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    public PageLayoutManager(SearchSource source) {
        this.source = source;
    }

    /** The layout of a hit row. */
    protected int itemLayout() {
        return R.layout.pdf_search_result_item;
    }

    protected ResultHolder newHolder(View view) {
        return new ResultHolder(view);
    }

    /** The field the query is typed into. */
    public synchronized void attachEditText(EditText view) {
        // Switching fields removes this watcher from the old field, so only typing in the current
        // field starts searches.
        if (editText != null) editText.removeTextChangedListener(this);
        editText = view;
        view.addTextChangedListener(this);
    }

    /** The list that shows the hits. */
    public synchronized void attachList(ListView list) {
        listView = list;
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scanning row gives no item, so tapping it does nothing.
                Object hit = adapter.getItem(position);
                if (hit != null) onHitSelected((SearchHit) hit);
            }
        });
    }

    /** The shortest query that is searched. */
    public int getMinQueryLength() {
        return 3;
    }

    /** The number of hits listed. */
    public synchronized int getCount() {
        return resultItems.size();
    }

    /** Stops the search and empties the field and the list. */
    public synchronized void clearSearch() {
        cancel();
        resultItems = new ArrayList<SearchHit>();
        hitCount = 0;
        // Resetting the field runs afterTextChanged again on this thread; the lock is reentrant,
        // and the empty query cancels and empties once more. The length check skips that when the
        // field is already empty.
        if (editText != null && editText.getText().length() > 0) {
            editText.setText(null);
        }
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Can be called from any thread; the refresh always runs later on the main thread.
        handler.post(refreshRunnable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        String query = s.toString().trim();
        // The trimmed text is compared with the current search, running or finished, so adding a
        // trailing space or typing the same text again does not restart it.
        if (currentSearch != null && currentSearch.getText().equals(query)) return;
        // With the minimum of 3, "ca" cancels and clears the list while "cat" starts a search.
        if (query.length() >= getMinQueryLength()) {
            startSearch(query);
        } else {
            cancel();
            resultItems = new ArrayList<SearchHit>();
            hitCount = 0;
            notifyDataSetChanged();
        }
    }

    /** Searches query in the background, instead of the running search. */
    protected synchronized void startSearch(final String query) {
        // The old query is cancelled first, so its later reports are dropped by SearchQuery's flag
        // and by isCurrent.
        cancel();
        final SearchQuery search = new SearchQuery(query, this);
        currentSearch = search;
        searchFinished = false;
        resultItems = new ArrayList<SearchHit>();
        hitCount = 0;
        searchTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the search thread without this object's lock; the source calls the
                // listener from this thread, and those methods take the lock themselves.
                SearchResult result = source.findText(query, search);
                // a source without text gives no result and tells nothing
                if (result == null && !search.isCancelled()) {
                    // The empty result reaches onSearchResult, which sets searchFinished so the
                    // scanning row goes away.
                    search.notifyResult(new SearchResult(query));
                }
            }
        }, "PageLayoutManager");
        // A daemon thread does not keep the process alive while a search runs.
        searchTask.setDaemon(true);
        searchTask.start();
        // The refresh shows the emptied list with its scanning row at once.
        notifyDataSetChanged();
    }

    /**
     * Only flags the query as cancelled; the thread is not interrupted and may run on, but its
     * reports no longer change the list. Every caller holds the lock.
     */
    private void cancel() {
        if (currentSearch != null) currentSearch.cancel();
        currentSearch = null;
        searchTask = null;
        searchFinished = true;
    }

    @Override
    public synchronized void onSearchUpdate(SearchResult r, List<SearchHit> before, List<SearchHit> after) {
        // Reports from an older query are ignored when its text differs from the current search.
        if (!isCurrent(r)) return;
        // The list is copied, so later changes by the source do not alter the rows the adapter is
        // showing.
        resultItems = new ArrayList<SearchHit>(after);
        hitCount = after.size();
        notifyDataSetChanged();
    }

    @Override
    public synchronized void onSearchResult(SearchResult r, List<SearchHit> results) {
        if (!isCurrent(r)) return;
        resultItems = new ArrayList<SearchHit>(results);
        hitCount = results.size();
        searchFinished = true;
        searchTask = null;
        notifyDataSetChanged();
    }

    private boolean isCurrent(SearchResult r) {
        // Compared by query text, not by the SearchQuery object.
        return currentSearch != null && currentSearch.getText().equals(r.getQuery());
    }

    /** A hit was tapped: the reader shows its page. */
    protected void onHitSelected(SearchHit hit) {
        // Without a reader activity the tap does nothing.
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        if (reader == null) return;
        if (editText != null) reader.hideKeyboard(editText);
        reader.goToRawPage(new int[] {hit.getPageIndex()}, false);
    }
}
