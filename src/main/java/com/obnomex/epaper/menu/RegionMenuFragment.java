/*
 * Shows the region manager's visible regions in a RecyclerView and lets the user pick one. Each
 * onResume creates a fresh adapter, loads the regions and registers for "evRegionChanged". When
 * that event arrives, the adapter reloads its copy of the list and the onRegionChanged hook runs
 * for subclasses. Tapping a row stores that region through the region manager, which posts the
 * same event, so the list redraws with the newly selected row disabled. Subclasses can replace the
 * fragment layout and row layout by overriding getLayoutId and getItemLayoutId.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.Profile;

import de.oblelia.epaper.R;

import java.util.ArrayList;
import java.util.List;

public class RegionMenuFragment extends BaseChildFragment implements EventReceiver {
    /**
     * Set in onCreateView; canScroll and onResume dereference it, so both need the view to exist
     * first.
     */
    protected RecyclerView recyclerView;
    private RegionAdapter adapter;

    /**
     * Used as the view type of every row, and onCreateViewHolder inflates it directly, so an
     * override must name a layout that contains a TextView with id regionItem_title.
     */
    protected int getItemLayoutId() {
        return R.layout.menu_region_item;
    }

    @Override
    public boolean onEvent(String evId, Object o) {
        // While the fragment is not attached, events are ignored and false is returned, so no
        // adapter or view work runs for a fragment that is gone. Any other event id is accepted
        // without action and still returns true.
        if (!isAdded() || isDetached())
            return false;
        if (evId != null && evId.equalsIgnoreCase("evRegionChanged")) {
            // The adapter is null until the first onResume, so an event before then only runs the
            // hook.
            if (adapter != null) {
                adapter.reload();
            }
            onRegionChanged();
        }
        return true;
    }

    private class RegionAdapter extends RecyclerView.Adapter<RegionViewHolder> {
        /**
         * Holds a copy made in reload, so changes to the manager's list reach the rows only
         * through reload.
         */
        private List<Profile> regions = new ArrayList();


        // Constructor of the class
        public RegionAdapter() {
            // Ids come from the Profile id through getItemId, which lets RecyclerView keep views
            // across notifyDataSetChanged. A position outside the list reports -1, RecyclerView's
            // NO_ID.
            setHasStableIds(true);
        }

        /**
         * Bounds-checked lookup: on a list of 3, position 3 or -1 gives null, and getItemId and
         * bind both accept that null.
         */
        private Profile getRegion(int pos) {
            if (pos >= 0 && pos < regions.size())
                return regions.get(pos);
            return null;
        }

        @Override
        public int getItemCount() {
            return regions.size();
        }

        @Override
        public long getItemId(int position) {
            Profile region = getRegion(position);
            if (region != null)
                return region.getId();
            return -1;
        }

        @Override
        public synchronized int getItemViewType(int position) {
            // Every row shares one view type, so all rows are recycled together.
            return getItemLayoutId();
        }

        // binds the region and its selection state to the item

        @Override
        public void onBindViewHolder(RegionViewHolder viewHolder, int position) {
            Profile region = getRegion(position);
            // The selection flag is worked out by the region manager, which compares names, not by
            // the adapter.
            viewHolder.bind(region, BaseApp.getInstance().getRegionManager().isSelectedRegion(region));
        }

        // the view type is the item layout id
        @Override
        public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // viewType is a layout resource id, so it is inflated directly; attachToRoot false
            // leaves adding the view to the RecyclerView.
            View itemView = inflater.inflate(viewType, parent, false);

            return new RegionViewHolder(itemView);
        }

        public void reload() {
            // A null or empty list from the manager leaves the adapter empty; otherwise the list
            // is copied, so the adapter's contents change only here.
            List visibleRegions = BaseApp.getInstance().getRegionManager().getVisibleRegions();
            if (visibleRegions != null && visibleRegions.size() > 0) {
                this.regions = new ArrayList<Profile>(visibleRegions);
            } else this.regions = new ArrayList<Profile>();
            // A full refresh, because the selected row can change even when the list itself does
            // not.
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the bound Profile, so a click acts on the region the row shows now, even after the row
     * has been recycled.
     */
    private class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private Profile region = null;

        public RegionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.regionItem_title);
        }

        public void bind(Profile region, boolean isSelected) {
            this.region = region;
            if (region != null) {
                titleView.setText(region.getName());
                // The selected region's row is disabled, so a tap on it does not reach onClick. A
                // null region re-enables the row but leaves its old title text.
                itemView.setEnabled(!isSelected);
            } else
                itemView.setEnabled(true);
        }

        @Override
        public void onClick(View v) {
            if (region != null) {
                // Saving posts evRegionChanged, which reaches onEvent and reloads the list; the
                // tracking call follows.
                BaseApp.getInstance().getRegionManager().saveSelectedRegion(region);
                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitungswahl", "Lokalausgabe", region.getName());
            }
        }
    }

    /**
     * True when some item is not fully on screen at either end. For example, with 10 items and the
     * last fully visible position at 6, 6 is less than 9, so true. With no items both positions
     * are -1, and -1 < -1 is false, so false.
     */
    public boolean canScroll() {
        // The cast needs the layout to give the RecyclerView a LinearLayoutManager or a subclass
        // of it; any other manager throws ClassCastException.
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (llm != null && adapter != null) {
            if (llm.findLastCompletelyVisibleItemPosition() < adapter.getItemCount() - 1 || llm.findFirstCompletelyVisibleItemPosition() > 0)
                return true;
        }

        return false;
    }

    /**
     * Hook called after each evRegionChanged, once the adapter has reloaded; empty here.
     */
    protected void onRegionChanged() {
    }

    protected int getLayoutId() {
        return R.layout.menu_regions_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        recyclerView = v.findViewById(R.id.region_recyclerView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter on every resume, so the list is rebuilt from the manager each time the
        // fragment comes back to the foreground.
        adapter = new RegionAdapter();

        recyclerView.setAdapter(adapter);
        adapter.reload();

        // Registration comes after the first reload, so any event that arrives later finds a
        // loaded adapter.
        EventBus.register("evRegionChanged", this);
    }

}
