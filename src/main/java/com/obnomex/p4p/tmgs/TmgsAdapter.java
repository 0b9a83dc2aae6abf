/*
 * RecyclerView adapter with sticky headers that shows the display rows of a search result. Each
 * view type is the layout resource id itself, so onCreateViewHolder inflates viewType directly and
 * hands the view to the listener fragment to build the holder. The compact flag switches most row
 * kinds to their compact layouts, and date separator rows stick to the top. When a new load-more
 * row is bound, the listener is asked for the next page.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.uilib.StickyHeaderAdapter;

import de.oblelia.epaper.R;

import java.util.List;

public class TmgsAdapter extends StickyHeaderAdapter<TmgsItemViewHolder> {

    protected TmgsBaseFragment listener;
    protected List<ResultRow> items;
    protected boolean compact;
    protected int normalLayoutRes, compactLayoutRes;
    /**
     * Item id of the last load-more row that requested a page. Rebinding the same row while
     * scrolling does not request it again. It starts at 0, so a load-more row whose id is 0 never
     * triggers.
     */
    protected long lastLoadMoreKey;

    public TmgsAdapter(int layoutRes, int compactLayoutRes, TmgsBaseFragment listener) {
        this.listener = listener;
        this.normalLayoutRes = layoutRes;
        this.compactLayoutRes = compactLayoutRes;
        // Stable ids rely on ResultRow.getItemId being unique within the list.
        setHasStableIds(true);
    }

    public TmgsAdapter(TmgsBaseFragment listener) {
        this(R.layout.p4p_tmgs_item, R.layout.p4p_tmgs_item_compact, listener);
    }

    public void updateItems(TMGSSearch search) {
        // A search without results clears the list, and the count drops to 0. The display items
        // add the date separators and the load-more and other-results rows.
        items = search.getResults() != null ? search.getResults().getDisplayItems() : null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(items == null){
            return 0;
        }else {
            return items.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end give 0 instead of throwing. getItemCount is 0 while items is
        // null, so this normally runs only with a list.
        if(position>= items.size()){
            return 0;
        }else {
            return items.get(position).getItemId();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position>= items.size()){
            return 0;
        }
        ResultRow item = items.get(position);
        switch (item.getType()) {
            case ARTICLE:
				// Rows with an image use the image layout only in normal mode. In compact mode the
				// image is ignored.
				if(item.getImage() != null && compact == false){
					return R.layout.p4p_tmgs_img_item;
				}
                return (compact) ? R.layout.p4p_tmgs_item_compact : R.layout.p4p_tmgs_item;
            case ARTICLE_BOOKMARK:
				if(item.getImage() != null && compact == false){
					return R.layout.p4p_tmgs_img_item;
				}
                return (compact) ? R.layout.p4p_tmgs_item_bm_av_compact :
                        R.layout.p4p_tmgs_item_bm_av;
            case PAGE_BOOKMARK:
                return (compact) ? R.layout.p4p_tmgs_item_bm_page_compact :
                        R.layout.p4p_tmgs_item_bm_page;
            case PAGE_CUT_BOOKMARK:
                return (compact) ? R.layout.p4p_tmgs_item_bm_cut_compact :
                        R.layout.p4p_tmgs_item_bm_cut;
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
            default:
                return 0;
        }
    }

    @Override
    public boolean isStickyPosition(int itemPosition) {
        // Marks only date separator rows as headers, so each one stays on top until the next
        // separator pushes it away.
        return items.get(itemPosition).getType() == ResultRow.Type.DATE_SEPARATOR;
    }

    public TmgsBaseFragment getListener() {
        return listener;
    }

    @Override
    public void onBindViewHolder(TmgsItemViewHolder holder, int position) {
        ResultRow item = items.get(position);
        // binding a new load-more item asks the listener for the next page once
        if (item.getType() == ResultRow.Type.SPEC_LAYOUT_LOAD_MORE && item.getItemId() != lastLoadMoreKey) {
            lastLoadMoreKey = item.getItemId();
            if (listener != null) {
                // Passes the position of the load-more row so the listener knows where the next
                // page goes.
                this.listener.onRefresh(position);
            }
        }
        // Without a listener, the holder binds the row itself.
        if (listener != null) {
            listener.onBindItem(holder, item);
        } else {
            holder.bind(item);
        }
    }

    @Override
    public TmgsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return listener.onCreateItemViewHolder(this, v, viewType);
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        // A full refresh is needed because the view types of most rows change with the compact
        // flag.
        notifyDataSetChanged();
    }
}
