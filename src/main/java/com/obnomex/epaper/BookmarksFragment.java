package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.tmgs.TMGSFilter;

import de.oblelia.epaper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The archive's Merkzettel: the user's bookmarks of pages and articles, newest first, within the
 * dates of the archive filter. A tap opens the bookmark.
 */
public class BookmarksFragment extends Fragment implements EventReceiver {

    private RecyclerView list;
    private View emptyView;
    private TMGSFilter filter;
    private final List<CloudBookmark> bookmarks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        list = v.findViewById(R.id.bookmarks_recyclerView);
        emptyView = v.findViewById(R.id.bookmarks_emptyView);
        list.setAdapter(new Adapter());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register("evBookmarksUpdated", this);
        refresh();
    }

    /** Shows only bookmarks of documents dated within the filter's days. */
    public void applyFilter(TMGSFilter filter) {
        this.filter = filter;
        refresh();
    }

    @Override
    public boolean onEvent(String event, Object data) {
        if (!isAdded()) {
            return false;
        }
        refresh();
        return true;
    }

    private void refresh() {
        if (list == null) {
            return;
        }
        bookmarks.clear();
        for (CloudBookmark b : CloudBookmarkManager.getInstance().getBookmarks(false)) {
            Document d = b.getDocument();
            if (filter == null || ((filter.getFromDate() == null || !d.getDate().before(filter.getFromDate()))
                    && (filter.getToDate() == null || !d.getDate().after(filter.getToDate())))) {
                bookmarks.add(b);
            }
        }
        Collections.sort(bookmarks, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        list.getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title, date;
        CloudBookmark bookmark;

        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.bookmark_titleTextView);
            date = v.findViewById(R.id.bookmark_dateTextView);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openCloudEntry(bookmark);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            CloudBookmark b = bookmarks.get(position);
            Document d = b.getDocument();
            holder.bookmark = b;
            holder.title.setText(b.getArticleId() != null
                    ? getString(R.string.bookmark_article_title, d.getTitle())
                    : getString(R.string.bookmark_page_title, d.getTitle(), b.getPageNumber() + 1));
            holder.date.setText(new SimpleDateFormat(getString(R.string.archive_date_format), Locale.getDefault()).format(d.getDate()));
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }
    }
}
