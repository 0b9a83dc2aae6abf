/*
 * Runs a search screen: the typed phrase is sent to TmgsManager with the filter held by a
 * FilterPopupController, and result pages arrive later as bus events that refill the adapter and
 * switch the widgets between intro, results and no-results layouts. A topic-monitor switch adds or
 * removes the current phrase as a topic, and its checked state is re-derived from
 * TmgsManager.findTopic whenever the text, the loaded result or the topic folders change. The
 * chosen filter is kept in a static field, so it is shared by every instance of this class. Events
 * are subscribed in onResume, and onEvent returns false at once while the fragment is not active.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.uilib.AppBarDragCallback;

import de.oblelia.epaper.R;

public class TmgsSearchFragment extends TmgsBaseFragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, EventReceiver, TextView.OnEditorActionListener, TextWatcher,
        FilterPopupController.FilterHost {
    protected TmgsAdapter adapter;
    protected TMGSSearch queryResult;
    /**
     * Static, so shared by every instance: built once in onCreateView when still null and replaced
     * only by onFilterChanged when search is not blocked.
     */
    protected static TMGSFilter currentFilter;
    protected View infoText, backButton, searchButton, clearButton, noResultsText, topSeparator, switchBar;
    protected SwitchCompat themeSwitch, headersOnlySwitch;
    protected AppCompatEditText searchEdit;
    protected RecyclerView resultsList;
    protected FilterPopupController filterView;
    protected View rootView;
    protected AppBarDragCallback appBarHelper;

    /**
     * Protected so subclasses can supply another starting filter; this one selects every option.
     */
    protected TMGSFilter createDefaultFilter() {
        return new TMGSFilter.FilterBuilder().selectAll().build();
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }

    /**
     * True shows the intro layout; false picks the results layout when the result holds at least
     * one item, else the no-results layout. The results branch returns early after making the app
     * bar fixed but expanded, while the intro and no-results branches fall through to make it
     * draggable and expanded. When the layout has a switch bar it is toggled instead of the theme
     * switch itself.
     */
    public void updateViewState(boolean isFirstScreen) {

        if (isFirstScreen) {
            noResultsText.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);

            resultsList.setVisibility(View.INVISIBLE);
            if (switchBar != null) {
                switchBar.setVisibility(View.INVISIBLE);
            } else if (themeSwitch != null) {
                themeSwitch.setVisibility(View.INVISIBLE);
            }
            if (topSeparator != null) {
                topSeparator.setVisibility(View.INVISIBLE);
            }
            // Arguments must be set, since getBoolean is called on them directly. In add-topic
            // mode the filter options give way to the adding-topic hint.
            if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                hideView(rootView, R.id.tmgs_filter_opts_container);
                showView(rootView, R.id.p4p_tmgs_adding_tm_text);
            } else {
                infoText.setVisibility(View.VISIBLE);
                hideView(rootView, R.id.p4p_tmgs_adding_tm_text);
            }

            if (appBarHelper == null) {
                return;
            }
        } else {
            // Needs a result, a result set and more than zero items; a loaded search with 0 items
            // takes the else branch and shows the no-results text.
            if (queryResult != null && queryResult.getResults() != null && queryResult.getResults()
                    .getItems()
                    .size() > 0) {
                noResultsText.setVisibility(View.GONE);
                infoText.setVisibility(View.INVISIBLE);
                resultsList.setVisibility(View.VISIBLE);
                if (switchBar != null) {
                    switchBar.setVisibility(View.VISIBLE);
                    // Assumes a layout with a switch bar also has the headers-only switch, which
                    // is shown only when there are items to compact.
                    headersOnlySwitch.setVisibility(View.VISIBLE);
                } else if (themeSwitch != null) {
                    themeSwitch.setVisibility(View.VISIBLE);
                }
                if (topSeparator != null) {
                    topSeparator.setVisibility(View.VISIBLE);
                }
                showView(rootView, R.id.tmgs_filter_opts_container);
                hideView(rootView, R.id.p4p_tmgs_adding_tm_text);
                if (appBarHelper != null) {
                    appBarHelper.setDraggableAndExpanded(false, true);
                }
                return;
            } else {
                infoText.setVisibility(View.GONE);
                if (switchBar != null) {
                    switchBar.setVisibility(View.VISIBLE);
                    headersOnlySwitch.setVisibility(View.GONE);
                } else if (themeSwitch != null) {
                    themeSwitch.setVisibility(View.VISIBLE);
                }
                noResultsText.setVisibility(View.VISIBLE);
                showView(rootView, R.id.tmgs_filter_opts_container);
                hideView(rootView, R.id.p4p_tmgs_adding_tm_text);
                if (appBarHelper == null) {
                    return;
                }
            }
        }
        // Reached only by the intro and no-results paths. On first creation appBarHelper is still
        // null here, because updateViewState runs in onCreateView before onResume attaches it.
        appBarHelper.setDraggableAndExpanded(true, true);
    }

    protected boolean isCalledToAddTopic() {
        return getArguments().getBoolean("CALLED_TO_ADD_TOPIC");
    }

    /**
     * The dialog comes from the configured filter source. In fullscreen mode it is placed in the
     * fullscreen container by a replace transaction instead of floating as a dialog; both paths
     * use the same tag.
     */
    public void showSearchInfoDialog() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment f = TmgsManager.getInstance()
                    .getConfig()
                    .getFilterSource()
                    .createSearchInfoDialog();

            if (TmgsManager.getInstance().getConfig().isFullscreenMode()) {
                fm.beginTransaction()
                        .replace(R.id.p4p_tmgs_search_fragment_fullscreen_container, f, "TMGSSearchInfoDialogFragment")
                        .commit();
            } else {
                f.show(fm, "TMGSSearchInfoDialogFragment");
            }
        } catch (Throwable t) {
            // failures while showing the info dialog are ignored
        }

    }

    /**
     * The listener is detached so that setting the state from code does not reach
     * onCheckedChanged, which would add or delete a topic monitor.
     */
    private void setThemeSwitchChecked(boolean value) {
        themeSwitch.setOnCheckedChangeListener(null);
        themeSwitch.setChecked(value);
        themeSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Stops without feedback when search is blocked or the phrase is invalid. The filter is read
     * from the popup controller, not from currentFilter.
     */
    private void performSearch() {
        if (TmgsManager.getInstance().getConfig().isSearchBlocked()) {
            return;
        }

        String query = searchEdit.getText()
                .toString();
        if (!TmgsManager.getInstance()
                .isValidQuery(query)) {
            return;
        }
        // Stored before the first page is requested, because onEvent matches updates to
        // queryResult by reference; events for the replaced search are then treated as foreign.
        queryResult = TmgsManager.getInstance()
                .search(query, filterView.getFilter());
        if (queryResult != null) {
            queryResult.loadNextPage();
        }

        // Runs even when search returned null.
        hideKeyboard(searchEdit);
        if (TmgsManager.getInstance()
                .shouldShowSearchInfo()) {
            showSearchInfoDialog();
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == headersOnlySwitch) {
            adapter.setCompact(isChecked);
        } else if (buttonView == themeSwitch) {
            String query = searchEdit.getText()
                    .toString();

            // A user toggle made while search is blocked or the text is invalid is undone;
            // toggleThemeSwitch flips it back with the listener detached, so this method is not
            // re-entered. Example: turning the switch on with empty text leaves it off.
            if (TmgsManager.getInstance()
                    .getConfig()
                    .isSearchBlocked()
                    || !TmgsManager.getInstance()
                    .isValidQuery(query)) {
                toggleThemeSwitch();
            } else {
                // The switch has already changed, so checked means the user asked to monitor this
                // phrase.
                if (themeSwitch.isChecked()) {
                    TmgsManager.getInstance()
                            .addTopicMonitor(query);
                } else {
                    TmgsManager.getInstance()
                            .deleteTopicMonitor(query);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            TmgsManager.getInstance()
                    .getConfig()
                    .closeSearch(this, getHostActivity());
            // In add-topic mode the stored result is dropped as well, so onCreateView will not
            // restore it from getSearchResult.
            if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                TmgsManager.getInstance()
                        .clearSearchResult();
            }
            hideKeyboard(searchEdit);
        } else if (v == searchButton) {
            performSearch();
        } else if (v == clearButton) {
            // Setting empty text runs onTextChanged, which hides the clear button and re-evaluates
            // the theme switch.
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Order matters: the adapter and filter controller must exist before the initial state is
        // drawn, and the edit text's listeners are attached before its text is set, so each
        // setText below also updates the clear button and the theme switch.
        rootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);
        adapter = new TmgsAdapter(this);
        resultsList = rootView.findViewById(R.id.tmgsRecyclerView);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(adapter);
        filterView = new FilterPopupController((ViewGroup) rootView, this);
        // Built only when no filter exists yet and a manager instance is available.
        if (currentFilter == null && TmgsManager.getInstance() != null) {
            currentFilter = createDefaultFilter();
        }
        filterView.setFilter(currentFilter, false);

        headersOnlySwitch = rootView.findViewById(R.id.tmgsHeadersOnlySwitch);

        // The headers-only switch may be absent from the layout; the adapter is then kept
        // non-compact.
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            adapter.setCompact(headersOnlySwitch.isChecked());
        } else {
            adapter.setCompact(false);
        }

        themeSwitch = rootView.findViewById(R.id.tmgsSetThemeSwitch);
        // With topic monitoring disabled the switch is hidden and the field nulled;
        // updateViewState and onTextChanged use that null to know there is no switch.
        if (themeSwitch != null && TmgsManager.getInstance() != null) {
            if (!TmgsManager.getInstance()
                    .getConfig()
                    .isTopicMonitorEnabled()) {
                themeSwitch.setVisibility(View.GONE);
                themeSwitch = null;
            } else {
                themeSwitch.setOnCheckedChangeListener(this);
            }
        }

        backButton = rootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        backButton.setOnClickListener(this);

        searchButton = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchButton.setOnClickListener(this);

        searchEdit = rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        // Routes the keyboard's search key to onEditorAction.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);

        clearButton = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearButton.setOnClickListener(this);

        switchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        topSeparator = rootView.findViewById(R.id.tmgs_search_top_separator);
        infoText = rootView.findViewById(R.id.p4p_tmgs_search_info_text);
        noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);
        // Add-topic mode, a missing manager or no stored result gives an empty intro screen;
        // otherwise the last search and its phrase are restored.
        if (isCalledToAddTopic() || TmgsManager.getInstance() == null || TmgsManager.getInstance()
                .getSearchResult() == null) {
            updateViewState(true);
            searchEdit.setText("");
            searchEdit.requestFocus();
        } else {
            queryResult = TmgsManager.getInstance()
                    .getSearchResult();
            searchEdit.setText(queryResult.getPhrase());
            updateViewState(false);
        }

        // A valid phrase passed in the arguments starts a search at once, replacing whatever state
        // was set up above.
        String phrase = getArguments().getString("PHRASE_TO_FILL_IN");
        if (TmgsManager.getInstance() != null && TmgsManager.getInstance()
                .isValidQuery(phrase)) {
            searchEdit.setText(phrase);
            performSearch();
            hideKeyboard(searchEdit);
        }

        // Done last so the switch matches the phrase of the final queryResult.
        syncThemeSwitch();
        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false so the default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);
        // The adapter is refilled from the current search on every resume.
        if (queryResult != null) {
            adapter.updateItems(queryResult);
        }
        if (TmgsManager.getInstance() != null && TmgsManager.getInstance()
                .getConfig()
                .isFullscreenMode()) {
            // Attached only in fullscreen mode; otherwise appBarHelper stays null and
            // updateViewState skips the app bar.
            appBarHelper = AppBarDragCallback.attachTo(rootView.findViewById(R.id.tmgsOptionsHeader));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the result timestamp is saved, under the key tmgsLastResultTs.
        if (queryResult != null) {
            outState.putLong("tmgsLastResultTs", queryResult.getTimestamp());
        }
    }

    @Override
    public boolean onEvent(String key, Object obj) {
        if (!isFragmentActive()) {
            return false;
        }
        switch (key) {
            case "EV_QUERY_RESULT_SET_UPDATED":
                TMGSSearch eventQuery = (TMGSSearch) obj;
                // Only updates for the search currently on screen touch the list; a result without
                // a result set is acknowledged with no view change. The first page scrolls to the
                // top, while later pages keep the scroll position.
                if (queryResult == eventQuery) {

                    if (queryResult.getResults() == null) {
                        return true;
                    }

                    adapter.updateItems(queryResult);
                    updateViewState(false);
                    if (queryResult.getResults()
                            .isFirstPage()) {
                        resultsList.scrollToPosition(0);
                    }
                } else {
                    // A foreign topic-add search that loaded ends add-topic mode by simulating a
                    // back press; one that did not load unchecks the switch without calling the
                    // listener. Every other foreign update is acknowledged with no change.
                    if (eventQuery.getQueryType() == TMGSSearch.QueryType.TOPIC_MONITOR_ADD) {
                        if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC") && eventQuery.isLoaded()) {
                            backButton.performClick();
                            return true;
                        }
                        if (!eventQuery.isLoaded()) {
                            setThemeSwitchChecked(false);
                            return true;
                        }
                    }
                    return true;
                }
                break;
            // A topic-folder change falls through to syncThemeSwitch, as does a matching result
            // update.
            case "EV_TOPIC_FOLDERS_UPDATED":
                break;
            default:
                return true;
        }
        syncThemeSwitch();
        return true;
    }

    @Override
    public void onRefresh(int cursor) {
        // The cursor argument is not used; the next page is requested unless there is no search or
        // search is blocked.
        if (queryResult == null) {
            return;
        }
        if (TmgsManager.getInstance()
                .getConfig()
                .isSearchBlocked()) {
            return;
        }
        queryResult.loadNextPage();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each text change re-checks the switch against whether the typed text is already a topic.
        if (themeSwitch != null && TmgsManager.getInstance() != null) {
            setThemeSwitchChecked(TmgsManager.getInstance()
                    .findTopic(s.toString()) != null);
        }
        if (s != null && s.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from onCheckedChanged for the theme switch, where themeSwitch is non-null.
     */
    protected void toggleThemeSwitch() {
        setThemeSwitchChecked(!themeSwitch.isChecked());
    }

    /**
     * Uses the phrase of the loaded search, not the current text in the edit field.
     */
    protected void syncThemeSwitch() {
        if (queryResult == null) {
            return;
        }
        String query = queryResult.getPhrase();
        boolean value = TmgsManager.getInstance()
                .findTopic(query) != null;
        if (themeSwitch != null) {
            setThemeSwitchChecked(value);
        }

    }

    @Override
    public void onFilterChanged(TMGSFilter tmgsFilter) {
        if (TmgsManager.getInstance()
                .getConfig()
                .isSearchBlocked()) {
            if (filterView.getPreviousFilter() != null) {
                filterView.setFilter(filterView.getPreviousFilter(), false);
            }
        } else {
            currentFilter = tmgsFilter;
            performSearch();
        }
    }

    @Override
    public void closePopups() {
        hideKeyboard(searchEdit);
    }

    @Override
    public TMGSSearch getSearch() {
        return queryResult;
    }
}
