/*
 * Abstract base for a search backend. Subclasses supply the sections, raw documents, JSON per
 * query type, filter matching, URLs and access rules. The base class builds derived data lazily
 * and caches it in fields: the section list, matching documents, documents by id, cached results,
 * the extreme release dates and JSON per query type. resetCache clears all of these at once, so
 * the next getter rebuilds from the subclass. It also adds and removes the search fragment under
 * the tag "TMGSSearchFragment" and provides defaults that subclasses may override.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.ContentPage;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import de.oblelia.epaper.R;

public abstract class TmgsProvider {

    protected TmgsFragmentFactory filterSource;
    protected BaseBookmarkSource bookmarkSource;
    private boolean loaded = false;

    protected SparseArray<JSONArray> jsonCache;
    protected List<Profile> sections;
    protected List<Document> searchResults;
    protected SparseArray<Document> resultsById;
    protected List<Document> cachedResults;
    protected Date maxDate, minDate;


    /**
     * Reuses a search fragment already attached under the tag, or creates one from the factory. A
     * new fragment is not added here; showSearchFragment does that.
     */
    public TmgsSearchFragment findSearchFragment(P4PActivity activity) {
        TmgsSearchFragment fragment = (TmgsSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TMGSSearchFragment");
        if(fragment == null){
            fragment = getFilterSource().createSearchFragment();
        }
        return fragment;
    }


    public final List<Profile> getSections() {
        // Loaded on first use and cached. If loadSections returns null, it is called again on the
        // next access.
        return sections == null? sections = loadSections() : sections;
    }


    /**
     * By default every query type sees the same sections.
     */
    public List<Profile> getSectionsFor(TMGSSearch.QueryType qt){
        return getSections();
    }

    public abstract String getTitle();
    public abstract String getSsoId();

    public String[] getSearchFields(){
        return null;
    }

    /**
     * Builds the id map on first use and checks the id against it.
     */
    public boolean hasResultWithId(int pubId) {
        SparseArray<Document> items = getItemsById();
        if (items == null) {
            return false;
        }
        return items.get(pubId) != null;
    }

    public abstract boolean matchesFilter(Document p);

    public boolean isSmartphoneLayout(){
        return App.get().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    public abstract boolean supportsSearch();

    public boolean isSectionVisible(Profile p){
        return false;
    }

    public abstract void loadImage(Fragment fragment, String bucket, String key, ImageView target);

    public abstract boolean isEnabled();

    public abstract boolean handleItemClick(ContentPage page, ResultItem resultItem);

    public void showSearchFragment(TmgsSearchFragment f ,P4PActivity activity){
        // The fragment is laid over the activity's whole content view. commitAllowingStateLoss
        // lets this run after the activity saved its state, but the change may then be lost if the
        // activity is restored.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "TMGSSearchFragment").commitAllowingStateLoss();
    }

    public boolean shouldHideNotAvailable() {
        try {
            String s = App.get().getAppState().getConfig().getParams().get("GSHideGrNaBIsNa");
            // True only when the config parameter equals "0", ignoring case. A missing value or
            // any exception gives false.
            return "0".equalsIgnoreCase(s);
        } catch (Throwable th) {
            return false;
        }
    }

    public abstract String getSearchBaseUrl();

    public abstract boolean isAccessible(ContentPage page, ArticleEntry e);

    public boolean supportsBookmarks(){
        return false;
    }

    /**
     * Only the caches are cleared; the bookmark source and fragment factory stay.
     */
    public void resetCache(){
        jsonCache = null;
        sections = null;
        searchResults = null;
        resultsById = null;
        cachedResults = null;
        maxDate = null;
        minDate = null;
    }

    public boolean isFilterButtonHidden(Fragment f, FilterPopupController.FilterButton b){
        return false;
    }

    /**
     * Walks every document of every section in order and keeps those that matchesFilter accepts. A
     * document listed in two sections is added twice. Sections without documents are skipped.
     */
    protected List<Document> buildMatchingItems(){
        ArrayList<Document> res = new ArrayList<>();
        List<Profile> pgs = getSectionsFor(null);

        for(int i=0; i<pgs.size(); i++){
            List<Document> items = pgs.get(i).getDocuments();
            if(items != null){
                for(int j=0; j<items.size(); j++){
                    Document pd = items.get(j);
                    if(matchesFilter(pd)){
                        res.add(pd);
                    }
                }
            }
        }
        return res;
    }

    protected abstract List<Document> loadItems();

    /**
     * Returns the latest release date over the cached results and all section documents,
     * normalized and cached. For example, with cached results on days 3 and 5 and a section
     * document on day 4, the result is day 5. Every document must have a release date, or the
     * comparison throws.
     */
    public Date getMaxDate(){
        Date res = maxDate;
        if(res != null) return res;
        res = null;
        for(Document pd: getCachedResults()){
            if(res == null || pd.getReleaseDate().after(res)){
                res = pd.getReleaseDate();
            }
        }

        List<Profile> pgs = getSectionsFor(null);
        for(Profile p: pgs){
            List<Document> items = p.getDocuments();
            if(items == null) continue;
            for(Document pd : items){
                if(res == null || pd.getReleaseDate().after(res)){
                    res = pd.getReleaseDate();
                }
            }
        }
        // Caching the normalized value means later calls return it until resetCache clears it.
        return maxDate = DateUtils.normalize(res);
    }

    /**
     * Mirrors getMaxDate with before(), giving the earliest release date. Example: days 3, 4 and 5
     * give day 3.
     */
    public Date getMinDate(){
        Date res = minDate;
        if(res != null) return res;
        res = null;
        for(Document pd: getCachedResults()){
            if(res == null || pd.getReleaseDate().before(res)){
                res = pd.getReleaseDate();
            }
        }

        List<Profile> pgs = getSectionsFor(null);
        for(Profile p: pgs){
            List<Document> items = p.getDocuments();
            if(items == null) continue;
            for(Document pd : items){
                if(res == null || pd.getReleaseDate().before(res)){
                    res = pd.getReleaseDate();
                }
            }
        }

        return minDate = DateUtils.normalize(res);
    }

    protected abstract JSONArray loadJson(TMGSSearch.QueryType queryType);

    protected abstract List<Profile> loadSections();

    public final List<Document> getItems() {
        return searchResults == null ? searchResults = buildMatchingItems() : searchResults;
    }

    public final SparseArray<Document> getItemsById() {
        // Built from getItems. If two documents share an id, the later one replaces the earlier.
        if (resultsById == null) {
            resultsById = new SparseArray<>();
            for (Document pd : getItems()) {
                resultsById.put(pd.getId(), pd);
            }
        }
        return resultsById;
    }

    public abstract String getAppId();

    public BaseBookmarkSource getBookmarkSource(){
        return bookmarkSource;
    }

    public TMGSFilter createDefaultFilter(){
        return new TMGSFilter.FilterBuilder().build();
    }

    public final List<Document> getCachedResults(){
        return cachedResults == null ? cachedResults = loadItems() : cachedResults;
    }

    public String getFilterPresets(){
        return "0,0d,1d,2d,1w,2w,4w";
    }

    public abstract TmgsFragmentFactory getFilterSource();

    public final Date getMaxDateOrDefault() {
        // The server time fallback is not cached, so the next call tries getMaxDate again.
        Date date = maxDate;
        if (date == null) {
            try {
                date = maxDate = getMaxDate();
            } catch (Throwable th) {
                date = App.get().getServerTime();
            }
        }
        return date;
    }

    public int getMaxSearchLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
    }

    public final Date getMinDateOrDefault() {
        Date date = minDate;
        if (date == null) {
            try {
                date = minDate = getMinDate();
            } catch (Throwable th) {
                date = App.get().getServerTime();
            }
        }
        return date;
    }

    public int getMinSearchLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
    }

    public int getPageSize(){
        // Default number of results per page; subclasses may override.
        return 20;
    }

    public abstract Date getSearchMinDate();

    /**
     * One JSON array per query type, keyed by the type's ordinal. A null from loadJson is not
     * kept, so it is loaded again on the next call.
     */
    public final JSONArray getJsonCached(TMGSSearch.QueryType qt){
        if(jsonCache == null){
            jsonCache = new SparseArray<>();
        }
        if(jsonCache.get(qt.ordinal()) == null){
            jsonCache.put(qt.ordinal(), loadJson(qt));
        }

        return jsonCache.get(qt.ordinal());
    }

    /** Takes the search screen away again. */
    public void closeSearch(TmgsSearchFragment fragment, P4PActivity activity) {
        // Removes the fragment only while it is attached; null arguments or a detached fragment do
        // nothing.
        if (fragment != null && activity != null && fragment.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * True while searching cannot run: the provider is off, or the device is offline (the user is
     * told so). The search screen then keeps its query, topic switch and filter as they were.
     */
    public boolean isSearchBlocked() {
        return !isEnabled() || handleOffline();
    }

    /** True when the device is offline; the user is then told so. */
    public boolean handleOffline() {
        if (AppSettings.isNetworkAvailable()) {
            return false;
        }
        Activity current = App.get().getCurrentActivity();
        // The message shows only when the current activity is a P4PActivity. The method still
        // reports offline either way.
        if (current instanceof P4PActivity) {
            ((P4PActivity) current).showMessage(App.get().getString(R.string.no_internet_connection));
        }
        return true;
    }

    /**
     * The search fills the whole screen (on phones): its info popup then shows inside it and its
     * filter bar scrolls away with the results.
     */
    public boolean isFullscreenMode() {
        return isSmartphoneLayout();
    }

    /** Whether searches can be kept as monitored topics. */
    public boolean isTopicMonitorEnabled() {
        return supportsSearch();
    }

    /** True when the user holds the subscription of one of the search sections. */
    public boolean hasSubscription() {
        // Loads the sections if needed. With no sections, or no owned product among them, the
        // result is false.
        for (Profile p : getSections()) {
            Product subscription = p.getProduct(true);
            if (subscription != null && App.get().getPurchaseManager().hasProduct(subscription.getId())) {
                return true;
            }
        }
        return false;
    }

    /** The longest date range a filter may span ("3m", see {@link TimeOffset}), or null for none. */
    public String getRangeLimit() {
        return null;
    }

    /** The ids of the user's own regions among the sections, comma-separated, or null for none. */
    public String getRegionIds() {
        return null;
    }
}
