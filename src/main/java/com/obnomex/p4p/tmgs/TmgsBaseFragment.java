/*
 * Gives result-list screens shared view helpers, a default item holder and the handling of a
 * tapped result, while subclasses supply paging through onRefresh and the current search through
 * getSearch. onCreateItemViewHolder and onBindItem are hooks for the list adapter, by default
 * creating a TmgsItemViewHolder tied to this fragment and binding a row to it. A tap resolves the
 * row to its ResultItem and hands it, with the host activity, to the configuration of the
 * TmgsManager singleton.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.P4PActivity;

/**
 * Base of the screens that list search results: view helpers, the item holders of the result
 * list and what a tap on a result does. It always has an arguments bundle, so callers can put
 * their options into it.
 */
public abstract class TmgsBaseFragment extends Fragment {

    public TmgsBaseFragment() {
        // Set in the constructor, before the fragment is attached, so getArguments() returns this
        // bundle rather than null.
        setArguments(new Bundle());
    }

    /** Hides the view with id inside root, if there is one. */
    protected void hideView(View root, int id) {
        // A null root or an id not found does nothing.
        View v = root != null ? root.findViewById(id) : null;
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /** Shows the view with id inside root, if there is one. */
    protected void showView(View root, int id) {
        View v = root != null ? root.findViewById(id) : null;
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    protected void hideKeyboard(View view) {
        // Hiding needs the view's window token; a null view does nothing.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The activity showing this screen, or null while detached. */
    public P4PActivity getHostActivity() {
        // An activity of any other type also gives null, so callers have to check before use.
        return getActivity() instanceof P4PActivity ? (P4PActivity) getActivity() : null;
    }

    /** Added, with a view, and not on its way out. */
    public boolean isFragmentActive() {
        // All three checks are needed: a fragment that is being removed can still be added and
        // have a view.
        return isAdded() && !isRemoving() && getView() != null;
    }

    /** The list reached its load-more row at position cursor: the next page is wanted. */
    public abstract void onRefresh(int cursor);

    public void onBindItem(TmgsItemViewHolder holder, ResultRow item) {
        holder.bind(item);
    }

    public TmgsItemViewHolder onCreateItemViewHolder(TmgsAdapter adapter, View view, int viewType) {
        return new TmgsItemViewHolder(view, this);
    }

    /** The search whose results the screen lists, or null before the first one. */
    public abstract TMGSSearch getSearch();

    /** A result of search was tapped: the provider opens its article or bookmark. */
    public void onResultClicked(TMGSSearch search, ResultRow result) {
        ResultItem item = result != null ? result.getResultItem() : null;
        // Rows without a result, such as headers and load-more rows, and a missing manager or
        // activity make a tap do nothing.
        if (item == null || TmgsManager.getInstance() == null || getHostActivity() == null) {
            return;
        }
        TmgsManager.getInstance().getConfig().handleItemClick(getHostActivity(), item);
    }
}
