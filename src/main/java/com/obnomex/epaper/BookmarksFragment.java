/*
 * Lists the user's bookmarks through a search request that TmgsManager builds and a TmgsAdapter
 * renders. onResume registers for bookmark and result-set events and starts a load. Each load
 * replaces the current request, and result events update the list only for that request. The
 * filter set by applyFilter is kept and reused by every later load, and paging goes through
 * onRefresh on the same request.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.tmgs.ResultItem;
import com.obnomex.p4p.tmgs.ResultRow;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSSearch;
import com.obnomex.p4p.tmgs.TmgsAdapter;
import com.obnomex.p4p.tmgs.TmgsBaseFragment;
import com.obnomex.p4p.tmgs.TmgsManager;

import de.oblelia.epaper.R;

/**
 * The archive's Merkzettel: the user's bookmarks of pages and articles as the search server
 * organizes them for the archive's filter (TmgsManager.buildBookmarksRequest), in the server's
 * order; its further pages load as the list scrolls to their end. A tap opens the bookmark.
 */
public class BookmarksFragment extends TmgsBaseFragment implements EventReceiver {

    private RecyclerView list;
    private View emptyView;
    private TmgsAdapter adapter;
    private TMGSFilter filter;
    /**
     * The latest request; results that arrive for any other request are ignored in onEvent.
     */
    private TMGSSearch request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        list = v.findViewById(R.id.bookmarks_recyclerView);
        emptyView = v.findViewById(R.id.bookmarks_emptyView);
        adapter = new TmgsAdapter(this);
        list.setAdapter(adapter);
        // Shows the empty view until a request has results; a request kept from an earlier view
        // fills the new adapter at once.
        show();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register("evBookmarksUpdated", this);
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        load();
    }

    /** Shows the bookmarks that the search server finds for the filter. */
    public void applyFilter(TMGSFilter filter) {
        this.filter = filter;
        load();
    }

    /** Asks the search server for the first page of the bookmarks. */
    private void load() {
        // Nothing loads before onCreateView or before the search manager exists; a filter passed
        // to applyFilter is then used by the next load.
        if (list == null || TmgsManager.getInstance() == null) {
            return;
        }
        request = TmgsManager.getInstance().buildBookmarksRequest(filter);
        request.executeSearch();
    }

    @Override
    public boolean onEvent(String event, Object data) {
        if (!isAdded()) {
            return false;
        }
        // Any other event, which here means the bookmarks update, starts a fresh first-page
        // request.
        if (!event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            load();   // the bookmarks changed
        } else if (data == request && request.getResults() != null) {
            show();
        }
        return true;
    }

    private void show() {
        if (request != null && request.getResults() != null) {
            adapter.updateItems(request);
        }
        boolean empty = request == null || request.getResults() == null || request.getResults().getItems().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh(int cursor) {
        if (request != null) {
            // Paging continues the current request; before the first load there is nothing to
            // page.
            request.loadNextPage();
        }
    }

    @Override
    public TMGSSearch getSearch() {
        return request;
    }

    @Override
    public void onResultClicked(TMGSSearch search, ResultRow result) {
        ResultItem item = result.getResultItem();
        // The instanceof test also rules out a null bookmark, and taps are ignored when the host
        // is not MainActivity.
        if (item != null && item.getCloudBookmark() instanceof CloudBookmark && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openCloudEntry((CloudBookmark) item.getCloudBookmark());
        }
    }
}
