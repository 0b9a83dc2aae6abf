/*
 * Shows the user's archive of documents in four sections chosen by tab buttons. The issues,
 * beilage and supplements sections share one RecyclerView adapter, while the merkzettel section
 * swaps the list for a child bookmarksFragment. Each list is rebuilt by refreshIssues from the
 * region manager's profiles, narrowed by the active TMGSFilter (selected ids, date range, hide
 * property, access type) and sorted newest first. The FilterPopupController reports edits back
 * through onFilterChanged, which stores them in one static filter per section and may start a
 * historical restore for dates before the accessible minimum. Edit mode lets the user tick
 * downloaded rows and delete them through DeleteIssuesTask, and the section and edit mode survive
 * view recreation through savedBundle.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.epaper.util.DocumentUtils;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeleteIssuesTask;
import com.obnomex.p4p.model.AccessManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.IssueManager;
import com.obnomex.p4p.model.Profile;
import com.obnomex.p4p.tmgs.FilterPopupController;
import com.obnomex.p4p.tmgs.SearchOptions;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.HistoricalRestoreTask;
import de.oblelia.epaper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the host and the SearchOptions source for the filter popup, so the popup's groups and
 * date limits follow whichever section is active. It also listens for the delete task's callbacks
 * and for EventBus tags.
 */
public class ArchiveFragment extends BaseChildFragment implements View.OnClickListener, EventReceiver, DeleteIssuesTask.Listener, FilterPopupController.FilterHost, SearchOptions {
    private RecyclerView archiveRecycler;
    private View issuesButton, beilageButton, supplementsButton, merkzettelButton;
    private View filterIssuesButton, filterDatesButton, filterOptionsButton;
    private View editButton, editDoneButton, editCancelButton, editSelectAllButton;
    private View emptyLayout, loadingView;
    private IssueListAdapter issueAdapter;
    private BookmarksFragment bookmarksFragment;

    private FilterPopupController filterController;
    /**
     * Section and edit mode captured in onDestroyView, so a view rebuilt on the same instance
     * restores them even without a saved-state bundle. It is cleared at the end of onCreateView.
     */
    private Bundle savedBundle = null;

    /**
     * Static, so each section's filter outlives this fragment's view and instance and is shared by
     * every instance in the process. The filters are rebuilt only when null or when
     * initFilters(true) resets them.
     */
    private static TMGSFilter issuesFilter, beilageFilter, supplementsFilter;

    /**
     * Rows ticked in edit mode. It is cleared on every entry to or exit from edit mode and after
     * the delete task finishes.
     */
    private HashSet<Document> selectedIssues = new HashSet<Document>();

    /**
     * Set by initFilters(true); the next onResume then gives bookmarksFragment an empty filter so
     * the merkzettel list also drops its old criteria.
     */
    private boolean needsBookmarkRefresh = false;

    /**
     * Built lazily from a localized pattern on the first view creation and then shared by every
     * instance; the row holders use it for their date text.
     */
    static SimpleDateFormat dateFormat = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pattern comes from resources, so a Context is needed; that is why the format is
        // built here rather than in a static initializer.
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat(getString(R.string.archive_date_format), Locale.getDefault());
        }

        View v = inflater.inflate(R.layout.archive_fragment, container, false);
        issuesButton = v.findViewById(R.id.archive_issuesButton);
        issuesButton.setOnClickListener(this);
        beilageButton = v.findViewById(R.id.archive_beilageButton);
        beilageButton.setOnClickListener(this);
        supplementsButton = v.findViewById(R.id.archive_supplementsButton);
        supplementsButton.setOnClickListener(this);
        merkzettelButton = v.findViewById(R.id.archive_merkzettelButton);
        merkzettelButton.setOnClickListener(this);

        archiveRecycler = v.findViewById(R.id.archive_archiveRecyclerView);
        bookmarksFragment = (BookmarksFragment) getChildFragmentManager().findFragmentById(R.id.archive_merkzettelFragment);
        emptyLayout = v.findViewById(R.id.archive_emptyLayout);
        filterDatesButton = v.findViewById(R.id.tmgsFilterBtnDates);
        filterIssuesButton = v.findViewById(R.id.tmgsFilterBtnIssues);
        filterOptionsButton = v.findViewById(R.id.tmgsFilterBtnOptions);

        editButton = v.findViewById(R.id.archive_editButton);
        editButton.setOnClickListener(this);
        editCancelButton = v.findViewById(R.id.archive_editCancelButton);
        editCancelButton.setOnClickListener(this);
        editDoneButton = v.findViewById(R.id.archive_editDoneButton);
        editDoneButton.setOnClickListener(this);
        editSelectAllButton = v.findViewById(R.id.archive_editSelectAllButton);
        editSelectAllButton.setOnClickListener(this);

        loadingView = v.findViewById(R.id.archive_filter_loading);

        // The controller is created before initFilters and the section restore, because
        // selectSection hands it the section's filter and refreshIssues reads that filter back.
        filterController = new FilterPopupController((ViewGroup) v, this);
        filterController.setOptionsSource(this);
        initFilters(false);
        // A bundle kept in memory from onDestroyView takes precedence over one restored from saved
        // state; the saved-state bundle is used only when the instance itself was recreated.
        if(savedInstanceState != null&&savedBundle==null) {
            savedBundle=savedInstanceState.getBundle("savedBundle");
        }
        if(savedBundle!= null) {
            // The codes 0 to 3 match the ones written by createStateBundle. A missing key reads as
            // 0, so the issues section is the default.
            switch (savedBundle.getInt("section", 0)) {
                case 0:
                    selectSection(issuesButton);
                    break;
                case 1:
                    selectSection(beilageButton);
                    break;
                case 2:
                    selectSection(supplementsButton);
                    break;
                case 3:
                    selectSection(merkzettelButton);
                    break;
            }
            setEditMode(savedBundle.getBoolean("editMode", false));
        } else {
            setEditMode(false);
        }
        // The bundle is consumed here so that onSaveInstanceState builds a fresh one from the live
        // views from now on.
        savedBundle = null;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The buttons still hold their state at this point, so the bundle records the section and
        // edit mode that were visible when the view went away.
        savedBundle = createStateBundle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is a field, so it survives view recreation; only the new RecyclerView needs
        // it attached again.
        if(issueAdapter == null) {
            issueAdapter = new IssueListAdapter();
        }
        if(archiveRecycler.getAdapter() == null) {
            archiveRecycler.setAdapter(issueAdapter);
        }

        // extraAction is a one-shot request from whoever set the arguments. It is removed after
        // handling so a later resume does not jump back to that section.
        if(getArguments() != null && getArguments().getString("extraAction") != null) {
            if(getArguments().getString("extraAction").equals("showMerkzettel")) {
                selectSection(merkzettelButton);
            } else if(getArguments().getString("extraAction").equals("showArchive")) {
                selectSection(issuesButton);
            }
            getArguments().remove("extraAction");
        }

        // A fresh view with nothing restored has no active tab, so it falls back to issues. This
        // must run before refreshIssues, which picks its data by the active tab.
        if(!issuesButton.isActivated() && !beilageButton.isActivated() && !supplementsButton.isActivated() && !merkzettelButton.isActivated()) {
            selectSection(issuesButton);
        }
        // Registration happens on each resume. onEvent ignores calls while the fragment is not
        // added.
        EventBus.register("evAppInitDone", this);
        EventBus.register("evArchivDeleteTaskDone", this);
        EventBus.register("evOldIssuesAutoDeleteTaskDone", this);
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evHistoricalRestoreFinished", this);

        // Hides any loading indicator left from a historical restore that was shown before the
        // fragment was paused.
        if(loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
        refreshIssues();
        // Scrolls only after the refresh, so the jump to the top applies to the new list. The flag
        // is cleared so later resumes keep the user's scroll position.
        if(initialLoad) {
            archiveRecycler.scrollToPosition(0);
            initialLoad = false;
        }
        if(needsBookmarkRefresh&&bookmarksFragment!=null) {
            bookmarksFragment.applyFilter(new TMGSFilter.FilterBuilder().build());
        }
        needsBookmarkRefresh = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // While the view is destroyed the buttons no longer reflect the screen, so the bundle kept
        // from onDestroyView is saved instead of reading them.
        outState.putBundle("savedBundle", savedBundle != null ? savedBundle : createStateBundle());
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Without a visible view the buttons are missing or stale, so the action stays in the
        // arguments and onResume handles it later.
        if(getView() == null || !isVisible()) {
            return;
        }
        if(args != null && args.getString("extraAction") != null) {
            if(args.getString("extraAction").equals("showMerkzettel")) {
                selectSection(merkzettelButton);
            } else if(args.getString("extraAction").equals("showArchive")) {
                selectSection(issuesButton);
            }
            getArguments().remove("extraAction");
        }
    }

    @Override
    public void onClick(View view) {
        if(view == issuesButton || view == beilageButton || view == supplementsButton || view == merkzettelButton) {
            selectSection(view);
        } else if(view == editButton) {
            // Entering edit mode starts with no ticks. The full rebind lets every row show or hide
            // its checkbox for the new mode.
            selectedIssues.clear();
            setEditMode(true);
            issueAdapter.notifyDataSetChanged();

            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", isMerkzettelSelected() ? "Merkzettel" : "Meine Ausgaben", "Bearbeiten", null);
        }  else if(view == editCancelButton) {
            selectedIssues.clear();
            setEditMode(false);
            issueAdapter.notifyDataSetChanged();
        } else if(view == editDoneButton) {
            // With nothing ticked, Done acts like Cancel and skips the confirmation dialog.
            if(selectedIssues.size() > 0) {
                BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.archive_edit_question).setNegativeButton(getString(R.string.nein), new Runnable() {

                    @Override
                    public void run() {
                        selectedIssues.clear();
                        setEditMode(false);
                        issueAdapter.notifyDataSetChanged();
                    }

                }).setPositiveButton(getString(R.string.ja), new Runnable() {

                    @Override
                    public void run() {
                        // Each selected document is described and the descriptions are joined with
                        // "|" into one string sent only as the analytics label; deletion itself
                        // takes the document set.
                        List<String> serialized = new ArrayList<String>();
                        for(Document issue : selectedIssues) {
                            serialized.add(DocumentUtils.describe(issue));
                        }

                        String dataString = TextUtils.join("|", serialized);

                        // The task reports back through onTaskDone, which clears the selection and
                        // leaves edit mode; the list itself refreshes on the
                        // evArchivDeleteTaskDone event.
                        DeleteIssuesTask deleteTask = new DeleteIssuesTask(selectedIssues, ArchiveFragment.this, true);
                        deleteTask.execute(new Void[] { null });

                        BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", isMerkzettelSelected() ? "Merkzettel" : "Meine Ausgaben", "Löschen", dataString);
                    }

                }).show(getActivity());
            } else {
                selectedIssues.clear();
                setEditMode(false);
                issueAdapter.notifyDataSetChanged();
            }
        } else if(view == editSelectAllButton) {
            selectedIssues.clear();
            // Every row in the current list is added, including rows whose download is not DONE,
            // which show no checkbox.
            selectedIssues.addAll(issueAdapter.issues);
            issueAdapter.notifyDataSetChanged();
        }
    }

    private Bundle createStateBundle() {
        // When no tab is activated, no section key is written, and onCreateView then falls back to
        // section 0.
        Bundle ret = new Bundle();
        if(issuesButton.isActivated()) {
            ret.putInt("section", 0);
        } else if(beilageButton.isActivated()) {
            ret.putInt("section", 1);
        } else if(supplementsButton.isActivated()) {
            ret.putInt("section", 2);
        } else if(merkzettelButton.isActivated()) {
            ret.putInt("section", 3);
        }
        ret.putBoolean("editMode", isEditMode());
        return ret;
    }

    @Override
    public boolean onEvent(String tag, Object data) {
        // A detached fragment has no usable views, so the event is ignored and false is returned.
        if(!isAdded()) {
            return false;
        }
        if(tag.equals("evDocAccessUpdated") || tag.equals("evArchivDeleteTaskDone") || tag.equals("evOldIssuesAutoDeleteTaskDone")) {
            refreshIssues();
        } else if(tag.equals("evHistoricalRestoreFinished")) {
            // Only an explicit Boolean false skips the refresh; true, null or any other payload
            // refreshes the list. The loading view is hidden in both cases because the restore is
            // over.
            if(data instanceof Boolean && !(Boolean)data) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
            } else {
                refreshIssues();
                if (loadingView != null) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
            }
        }
        return isResumed() && isVisible();
    }

    private void selectSection(View menuItem) {
        // Re-selecting the active tab does nothing, so it neither refreshes the list nor resets
        // the filter.
        if(menuItem.isActivated()) {
            return;
        }

        issuesButton.setActivated(false);
        beilageButton.setActivated(false);
        supplementsButton.setActivated(false);
        merkzettelButton.setActivated(false);
        menuItem.setActivated(true);

        // The merkzettel branch leaves the filter controller and emptyLayout untouched;
        // bookmarksFragment gets its filter through onFilterChanged instead.
        if(menuItem == merkzettelButton) {
            bookmarksFragment.getView().setVisibility(View.VISIBLE);
            archiveRecycler.setVisibility(View.GONE);
        } else {
            bookmarksFragment.getView().setVisibility(View.GONE);
            archiveRecycler.setVisibility(View.VISIBLE);

            // The issue-filter button exists only in the issues section: GONE elsewhere frees its
            // space, and INVISIBLE in edit mode keeps the layout in place. updateFilterGuideline
            // reads this visibility, so it must run after this.
            filterIssuesButton.setVisibility(menuItem == issuesButton ? (isEditMode() ? View.INVISIBLE : View.VISIBLE) : View.GONE);
            updateFilterGuideline();

            if(menuItem == issuesButton) {
                // The filter is set before refreshIssues, which reads the controller's current
                // filter for ids, dates and access type.
                filterController.setFilter(issuesFilter, false);
            } else {
                filterController.setOptionsSource(this);
                if(menuItem == beilageButton) {
                    filterController.setFilter(beilageFilter, false);
                } else if(menuItem == supplementsButton) {
                    filterController.setFilter(supplementsFilter, false);
                }

            }

            refreshIssues();
        }
    }

    /**
     * Edit mode is not stored in a field; the visibility of the Done button is the single source
     * of truth, so setEditMode must have run before this reflects anything.
     */
    public boolean isEditMode() {
        return editDoneButton.getVisibility() == View.VISIBLE;
    }

    public void setEditMode(boolean edit) {
        int editVisibility = edit ? View.VISIBLE : View.INVISIBLE;
        int normalVisibility = edit ? View.INVISIBLE : View.VISIBLE;
        editDoneButton.setVisibility(editVisibility);
        editCancelButton.setVisibility(editVisibility);
        editSelectAllButton.setVisibility(editVisibility);
        editButton.setVisibility(normalVisibility);
        filterDatesButton.setVisibility(normalVisibility);
        // Outside the issues section the issue-filter button stays GONE whatever the mode,
        // matching selectSection.
        filterIssuesButton.setVisibility(issuesButton.isActivated() ? normalVisibility : View.GONE);
        filterOptionsButton.setVisibility(normalVisibility);

        updateFilterGuideline();
    }

    private void updateFilterGuideline() {
        // With only two filter buttons laid out, the options button is centred with a bias of 0.5.
        if(filterIssuesButton.getVisibility() == View.GONE) {
            ConstraintLayout.LayoutParams contentParams = (ConstraintLayout.LayoutParams)filterOptionsButton.getLayoutParams();
            contentParams.horizontalBias = 0.5f;
            filterOptionsButton.setLayoutParams(contentParams);
        } else {
            ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams)filterDatesButton.getLayoutParams();
            ConstraintLayout.LayoutParams middleParams = (ConstraintLayout.LayoutParams)filterIssuesButton.getLayoutParams();
            ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams)filterOptionsButton.getLayoutParams();
            // Mirrors the left button around the middle one. For example, with a left bias of 0.1
            // and a middle bias of 0.5, the right bias becomes 0.5 * 2 - 0.1 = 0.9, so the three
            // buttons are evenly spaced.
            rightParams.horizontalBias = middleParams.horizontalBias * 2.0f - leftParams.horizontalBias;
            filterOptionsButton.setLayoutParams(rightParams);
        }

        filterOptionsButton.requestLayout();
    }

    @Override
    public void onTaskStarted(DeleteIssuesTask task) {

    }

    @Override
    public void onTaskDone(DeleteIssuesTask task) {
        // The same cleanup as Cancel, run once the delete task has finished.
        selectedIssues.clear();
        setEditMode(false);
        issueAdapter.notifyDataSetChanged();
    }

    private void refreshIssues() {
        // The method can be reached from onCreateView before onResume has created the adapter; it
        // returns early then and runs again on resume.
        if(issueAdapter == null||filterController.getFilter()==null) {
            return;
        }

        List<Integer> ids = filterController.getFilter().getSelectedIds();

        Date from = filterController.getFilter().getFromDate();
        Date to = filterController.getFilter().getToDate();

        List<Document> docs = new ArrayList<Document>();

        IssueManager archive = App.get().getIssueManager();
        List<Profile> profiles;
        boolean filter = false;
        // Only the issues section narrows profiles by the filter's selected ids; beilage and
        // supplements take every profile of their kind.
        if(issuesButton.isActivated()) {
            filter = true;
            profiles = new ArrayList<Profile>();
            if(BaseApp.getInstance().getRegionManager().getIssueRegions() != null) {
                profiles.addAll(BaseApp.getInstance().getRegionManager().getIssueRegions());
            }
            for(Profile p: profiles) {
                if(p!=null&&ids.contains(p.getId())) {
                    for(Document doc : archive.getDocuments(p, p.getDocuments(), true, null)) {
                        // Documenten mit hide eigenschaft in archiv ausblenden
                        String hide=doc.getProperty("hide");
                        // A document whose hide property equals true, ignoring case, never appears
                        // in the archive list.
                        if (hide!=null&&hide.equalsIgnoreCase("true"))
                        {
                            continue;
                        }
                        // before and after are strict, so documents dated exactly on the from or
                        // to bound are kept.
                        if (doc.getDate().before(from)||doc.getDate().after(to))
                            continue;
                        docs.add(doc);
                    }
                }
            }
        } else if(beilageButton.isActivated()) {
            filter = true;
            // May be null, so the loop is guarded; for issues the null check is made on the region
            // list before copying it.
            profiles = BaseApp.getInstance().getRegionManager().getMagazineRegions();
            // Documenten mit hide eigenschaft in archiv ausblenden
            if(profiles != null) {
                for(Profile p: profiles) {
                    for(Document doc : archive.getDocuments(p, p.getDocuments(), true, null)) {
                        String hide=doc.getProperty("hide");
                        if (hide!=null&&hide.equalsIgnoreCase("true"))
                        {
                            continue;
                        }
                        if (doc.getDate().before(from)||doc.getDate().after(to))
                            continue;
                        docs.add(doc);
                    }
                }
            }
        } else if(supplementsButton.isActivated()) {
            filter = true;
            profiles = BaseApp.getInstance().getRegionManager().getBrochureRegions();
            if(profiles != null) {
                for(Profile p: profiles) {
                    for(Document doc : archive.getDocuments(p, p.getDocuments(), true, null)) {
                        String hide=doc.getProperty("hide");
                        if (hide!=null&&hide.equalsIgnoreCase("true"))
                        {
                            continue;
                        }
                        if (doc.getDate().before(from)||doc.getDate().after(to))
                            continue;
                        docs.add(doc);
                    }
                }
            }
        }

        // setIssues applies the access filter and sorting on top of this date- and id-filtered
        // list.
        issueAdapter.setIssues(docs);

        // The flag is set only for the three list sections, so emptyLayout is left as it is when
        // no list tab is active.
        if(filter) {
            if(issueAdapter.getItemCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFilterChanged(TMGSFilter newFilter) {
        // The new filter replaces the stored one for the active tab, so switching tabs and coming
        // back restores it.
        if(issuesButton.isActivated()) {
            issuesFilter = newFilter;
        } else if(beilageButton.isActivated()) {
            beilageFilter = newFilter;
        } else if(supplementsButton.isActivated()) {
            supplementsFilter = newFilter;
        } else if(merkzettelButton.isActivated()) {
            bookmarksFragment.applyFilter(newFilter);
        }

        if(newFilter.hasDateRange()) {
            Date minAccessible = BaseApp.getInstance().getMinAccessibleDate();
            Date from = newFilter.getFromDate();
            // A range reaching back before the earliest locally accessible date starts a
            // background restore for the selected ids and range. The spinner stays up until
            // evHistoricalRestoreFinished arrives.
            if(minAccessible != null && from.before(minAccessible)) {
                Date to = newFilter.getToDate();

                new HistoricalRestoreTask(newFilter.getSelectedIds(), from, to).executeOnExecutor(App.getExecutor(), new Void[] { });
                if(loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        }

        // The list refreshes at once with the documents already present; the restore adds more
        // through its finish event.
        refreshIssues();
    }

    public void initFilters(boolean reset) {
        // With reset, every section filter is rebuilt from the current configuration, not only the
        // missing ones.
        if (reset) {
            issuesFilter = null;
            beilageFilter = null;
            supplementsFilter = null;
        }

        if (issuesFilter == null) {
            TMGSFilter.FilterBuilder issuesFilterBuilder = new TMGSFilter.FilterBuilder();

            try {
                // The default region is the first entry of the comma-separated region id list. Any
                // failure reading the config leaves the builder with its region cleared.
                String tmpRegionIds= TmgsManager.getInstance().getConfig().getRegionIds();
                if (tmpRegionIds!=null) {
                    String[] regionArr = TextUtils.split(tmpRegionIds, ",");
                    if (regionArr.length > 0) {
                        issuesFilterBuilder.setRegion(regionArr[0]);
                    }
                }
            } catch (Throwable ex) {
                issuesFilterBuilder.clearRegion();
            }

            // The issues filter gets no date range or categories here, only a region and the
            // enabled flag.
            issuesFilter = issuesFilterBuilder.setEnabled(true).build();
        }
        if(beilageFilter == null) {
            List<Profile> tmpList = null;
            Document earliestDate = null, latestDate = null;
            if(BaseApp.getInstance().getRegionManager() != null) {
                tmpList = BaseApp.getInstance().getRegionManager().getMagazineRegions();
                if(tmpList != null) {
                    for(Profile profile: tmpList) {
                        if(profile.getDocuments() != null && profile.getDocuments().size() > 0) {
                            // The code takes the last element as a profile's earliest document and
                            // the first as its latest, so each profile's documents are expected
                            // newest first. For example, profiles [Mar 5, Feb 1] and [Mar 9, Jan
                            // 20] give a range from Jan 20 to Mar 9.
                            Document earliestDateCandidate = profile.getDocuments().lastElement();
                            if(earliestDate == null || earliestDateCandidate.getDate().before(earliestDate.getDate())) {
                                earliestDate = earliestDateCandidate;
                            }
                            Document latestDateCandidate = profile.getDocuments().firstElement();
                            if(latestDate == null || latestDateCandidate.getDate().after(latestDate.getDate())) {
                                latestDate = latestDateCandidate;
                            }
                        }
                    }
                }
            }

            TMGSFilter.FilterBuilder beilageFilterBuilder = new TMGSFilter.FilterBuilder();
            // If no profile has documents, no dates are set and the builder's own defaults apply.
            if(earliestDate != null) {
                beilageFilterBuilder = beilageFilterBuilder.setFromDate(earliestDate.getDate());
            }
            if(latestDate != null) {
                beilageFilterBuilder = beilageFilterBuilder.setToDate(latestDate.getDate());
            }
            // An empty list is passed rather than null when there are no magazine regions.
            beilageFilterBuilder.setCategories(tmpList != null ? tmpList : new ArrayList<Profile>());
            try {
                String tmpRegionIds= TmgsManager.getInstance().getConfig().getRegionIds();
                if (tmpRegionIds!=null) {
                    String[] regionArr = TextUtils.split(tmpRegionIds, ",");
                    if (regionArr.length > 0) {
                        beilageFilterBuilder.setRegion(regionArr[0]);
                    }
                }
            } catch (Throwable ex) {
                beilageFilterBuilder.clearRegion();
            }

            beilageFilter = beilageFilterBuilder.setEnabled(true).build();
        }
        // The same construction as the beilage filter, using brochure regions.
        if(supplementsFilter == null) {
            List<Profile> tmpList = null;
            Document earliestDate = null, latestDate = null;
            if(BaseApp.getInstance().getRegionManager() != null) {
                tmpList = BaseApp.getInstance().getRegionManager().getBrochureRegions();
                if(tmpList != null) {
                    for(Profile profile: tmpList) {
                        if(profile.getDocuments() != null && profile.getDocuments().size() > 0) {
                            Document earliestDateCandidate = profile.getDocuments().lastElement();
                            if(earliestDate == null || earliestDateCandidate.getDate().before(earliestDate.getDate())) {
                                earliestDate = earliestDateCandidate;
                            }
                            Document latestDateCandidate = profile.getDocuments().firstElement();
                            if(latestDate == null || latestDateCandidate.getDate().after(latestDate.getDate())) {
                                latestDate = latestDateCandidate;
                            }
                        }
                    }
                }
            }

            TMGSFilter.FilterBuilder supplementsFilterBuilder = new TMGSFilter.FilterBuilder();
            if(earliestDate != null) {
                supplementsFilterBuilder = supplementsFilterBuilder.setFromDate(earliestDate.getDate());
            }
            if(latestDate != null) {
                supplementsFilterBuilder = supplementsFilterBuilder.setToDate(latestDate.getDate());
            }
            if(tmpList != null) {
                supplementsFilterBuilder.setCategories(tmpList);
            } else {
                supplementsFilterBuilder.setCategories(new ArrayList<Profile>());
            }
            try {
                String tmpRegionIds= TmgsManager.getInstance().getConfig().getRegionIds();
                if (tmpRegionIds!=null) {
                    String[] regionArr = TextUtils.split(tmpRegionIds, ",");
                    if (regionArr.length > 0) {
                        supplementsFilterBuilder.setRegion(regionArr[0]);
                    }
                }
            } catch (Throwable ex) {
                supplementsFilterBuilder.clearRegion();
            }

            supplementsFilter = supplementsFilterBuilder.setEnabled(true).build();
        }
        if(reset) {
            // The bookmark filter is not stored here, so the reset reaches bookmarksFragment
            // through onResume.
            needsBookmarkRefresh = true;
        }
    }

    public boolean isMerkzettelSelected() {
        return merkzettelButton != null && merkzettelButton.isActivated();
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }

    @Override
    public List<Profile> getPdfGroups() {
        // Supplies the groups the filter popup offers: magazine regions for beilage, brochure
        // regions for supplements, and the config sections for every other case.
        if(beilageButton.isActivated()) {
            return BaseApp.getInstance().getRegionManager().getMagazineRegions();
        } else if(supplementsButton.isActivated()) {
            return BaseApp.getInstance().getRegionManager().getBrochureRegions();
        } else {
            return TmgsManager.getInstance().getConfig().getSections();
        }
    }

    @Override
    public String getSelectedRange() {
        try {
            // The range limit is read from app config; any failure, including a missing config,
            // yields null.
            return App.get().getAppState().getConfig().getParam("GSRangeLimit");
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * For beilage and supplements, the earliest date among their profiles' oldest (last)
     * documents, found with the same scan as initFilters. Otherwise, or when no profile has
     * documents, the config's search minimum is used.
     */
    @Override
    public Date getMinDate() {
        Document minDate = null;
        if(beilageButton.isActivated()) {
            if(BaseApp.getInstance().getRegionManager() != null) {
                List<Profile> profileList = BaseApp.getInstance().getRegionManager().getMagazineRegions();
                if(profileList != null) {
                    for(Profile profile: profileList) {
                        if(profile.getDocuments() != null && profile.getDocuments().size() > 0) {
                            Document earliestDateCandidate = profile.getDocuments().lastElement();
                            if(minDate == null || earliestDateCandidate.getDate().before(minDate.getDate())) {
                                minDate = earliestDateCandidate;
                            }
                        }
                    }
                }
            }

            if(minDate != null) {
                return minDate.getDate();
            }
        } else if(supplementsButton.isActivated()) {
            if(BaseApp.getInstance().getRegionManager() != null) {
                List<Profile> profileList = BaseApp.getInstance().getRegionManager().getBrochureRegions();
                if(profileList != null) {
                    for(Profile profile: profileList) {
                        if(profile.getDocuments() != null && profile.getDocuments().size() > 0) {
                            Document earliestDateCandidate = profile.getDocuments().lastElement();
                            if(minDate == null || earliestDateCandidate.getDate().before(minDate.getDate())) {
                                minDate = earliestDateCandidate;
                            }
                        }
                    }
                }
            }

            if(minDate != null) {
                return minDate.getDate();
            }
        }

        return TmgsManager.getInstance().getConfig().getSearchMinDate();
    }

    /**
     * For beilage and supplements, the latest date among their profiles' newest (first)
     * documents. Otherwise, or when none exists, the region config supplies it.
     */
    @Override
    public Date getMaxDate() {
        Document latestDate = null;
        if(beilageButton.isActivated()) {
            if(BaseApp.getInstance().getRegionManager() != null) {
                List<Profile> profileList = BaseApp.getInstance().getRegionManager().getMagazineRegions();
                if(profileList != null) {
                    for(Profile profile: profileList) {
                        if(profile.getDocuments() != null && profile.getDocuments().size() > 0) {
                            Document latestDateCandidate = profile.getDocuments().firstElement();
                            if(latestDate == null || latestDateCandidate.getDate().after(latestDate.getDate())) {
                                latestDate = latestDateCandidate;
                            }
                        }
                    }
                }
            }

            if(latestDate != null) {
                return latestDate.getDate();
            }
        } else if(supplementsButton.isActivated()) {
            if(BaseApp.getInstance().getRegionManager() != null) {
                List<Profile> profileList = BaseApp.getInstance().getRegionManager().getBrochureRegions();
                if(profileList != null) {
                    for(Profile profile: profileList) {
                        if(profile.getDocuments() != null && profile.getDocuments().size() > 0) {
                            Document latestDateCandidate = profile.getDocuments().firstElement();
                            if(latestDate == null || latestDateCandidate.getDate().after(latestDate.getDate())) {
                                latestDate = latestDateCandidate;
                            }
                        }
                    }
                }
            }

            if(latestDate != null) {
                return latestDate.getDate();
            }
        }

        // The issues and merkzettel sections always end here, since neither list tab is active.
        return TmgsManager.getInstance().getConfig().getMaxDateOrDefault();
    }

    @Override
    public void closePopups() {

    }

    /**
     * One adapter serves every list section; setIssues replaces its whole list on each refresh.
     */
    private class IssueListAdapter extends RecyclerView.Adapter<IssueViewHolder> {
        private List<Document> issues = new ArrayList<Document>();

        public IssueListAdapter() {
            // Stable ids come from document ids, so the RecyclerView can keep row identity across
            // the full refreshes done by setIssues.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return issues.size();
        }

        @Override
        public long getItemId(int position) {
            Document doc = getIssue(position);
            // -1 is returned only for a position outside the list.
            return doc != null ? doc.getId() : -1;
        }

        @Override
        public synchronized int getItemViewType(int position) {
            Document doc = getIssue(position);
            // The returned value is a layout resource id, which onCreateViewHolder inflates
            // directly. Magazine and brochure documents use the beilage row layout, and all others
            // the normal row.
            return doc != null && (BaseApp.getInstance().getRegionManager().isMagazine(doc.getProfile()) || BaseApp.getInstance().getRegionManager().isBrochure(doc.getProfile()))? R.layout.archive_beilage_item : R.layout.archive_item;
        }

        public Document getIssue(int position) {
            if(position >= 0 && position < issues.size()) {
                return issues.get(position);
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(IssueViewHolder holder, int position) {
            holder.bindIssue(getIssue(position));
        }

        @Override
        public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View ret = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new IssueViewHolder(ret);
        }

        public void setIssues(List<Document> issues) {
            List<Document> resultList = new ArrayList<Document>();

            // The access type comes from the controller's current filter, so it follows the active
            // section. If it matches none of the three types, the list stays empty.
            if(issues != null && issues.size() > 0) {
                TMGSFilter.AccessType accessType = filterController.getFilter().getAccess();
                if(accessType == TMGSFilter.AccessType.ALL_ISSUES) {
                    resultList.addAll(issues);
                } else if(accessType == TMGSFilter.AccessType.ACCESSIBLE_ISSUES) {
                    AccessManager accessService = App.get().getAccessManager();
                    for(Document doc : issues) {
                        // Free documents count as accessible even when the access manager denies
                        // them.
                        if(accessService.hasAccess(doc) || doc.isFree()) {
                            resultList.add(doc);
                        }
                    }
                } else if(accessType == TMGSFilter.AccessType.DOWNLOADED_ISSUES) {
                    for(Document doc : issues) {
                        // Any download status but NONE counts as downloaded here.
                        if(App.get().getDownload(doc).getState() != ZipDownload.NONE) {
                            resultList.add(doc);
                        }
                    }
                }
            }

            Collections.sort(resultList, new Comparator<Document>() {
                @Override
                public int compare(Document document, Document document2) {
                    // Sorting is by date descending, then profile name ascending, then id
                    // descending. For example, two items with the same date and profile and ids 7
                    // and 12 come out as 12 before 7.
                    int ret = document2.getDate().compareTo(document.getDate());
                    if(ret == 0) {
                        ret = document.getProfile().getName().compareTo(document2.getProfile().getName());
                    }
                    if(ret == 0) {
                        // same date and profile: order by id
                        ret = document2.getId() - document.getId();
                    }
                    return ret;
                }
            });

            // The sorted copy replaces the list, so the list passed in is never changed.
            this.issues = resultList;

            notifyDataSetChanged();
        }
    }

    private class IssueViewHolder extends com.obnomex.epaper.gui.IssueViewHolder {
        /**
         * The checkbox marks selection through its activated state, not through a checked state.
         */
        private View checkbox;

        public IssueViewHolder(View v) {
            super(v);
            checkbox = v.findViewById(R.id.issue_deleteCheckbox);
        }

        /**
         * The checkbox and selection work only while in edit mode and only for rows whose download
         * status is DONE.
         */
        private boolean isDeleteMode() {
            return isEditMode() && download.getState() == ZipDownload.DONE;
        }

        private boolean isIssueSelected() {
            // Matching is by id, so an equal document held as a different object still counts as
            // selected.
            for(Document selected : selectedIssues) {
                if(selected.getId() == issue.getId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected String getDateText(Document issue) {
            // dateFormat is always set before any row binds, because onCreateView builds it before
            // the list exists.
            return dateFormat.format(issue.getDate());
        }

        @Override
        protected String getRegionText(Document issue) {
            // Magazine and brochure rows show the document title; other rows show the profile
            // name.
            if(BaseApp.getInstance().getRegionManager().isMagazine(issue.getProfile()) || BaseApp.getInstance().getRegionManager().isBrochure(issue.getProfile())) {
                return issue.getTitle();
            }

            return issue.getProfile().getName();
        }

        @Override
        protected Fragment getFragment() {
            return ArchiveFragment.this;
        }

        @Override
        protected void updateVisibility() {
            super.updateVisibility();

            // The checkbox is refreshed each time the base class updates the row's visibility, so
            // the checkbox follows download state changes during edit mode.
            updateCheckbox();
        }

        protected void updateCheckbox() {
            if(isDeleteMode()) {
                checkbox.setVisibility(View.VISIBLE);
                // The checkbox's activated state shows whether this row is in the selection.
                checkbox.setActivated(isIssueSelected());
            } else {
                checkbox.setVisibility(View.INVISIBLE);
                checkbox.setActivated(false);
            }
        }

        @Override
        public void onItemClicked(View target) {
            // In edit mode a tap toggles the selection only on downloaded rows. On other rows it
            // does nothing, so no issue opens while editing.
            if(isDeleteMode()) {
                if(isIssueSelected()) {
                    // Removal relies on the set's own matching of the document, while
                    // isIssueSelected matches by id.
                    selectedIssues.remove(issue);
                } else {
                    selectedIssues.add(issue);
                }

                updateCheckbox();
            } else if(!isEditMode()) {
                // Outside edit mode a tap opens the issue through the main activity, with this
                // fragment passed as the caller.
                ArchiveFragment.this.getMainActivity().openIssue(getIssue(), -1, ArchiveFragment.this);
            }
        }
    }

    /** With true, the next time the archive is shown its list starts at the top. */
    public void setInitialLoad(boolean initialLoad) {
        this.initialLoad = initialLoad;
    }

    /**
     * Read and cleared in onResume after the first refresh following setInitialLoad(true).
     */
    private boolean initialLoad;
}
