/*
 * Keeps one shared manager that builds topic monitor, bookmark and search requests for a backend
 * whose endpoint paths come from the provider's base URL. Public methods build TMGSSearch requests
 * stamped with the provider's app and SSO ids and start them either with executeSearch or in the
 * background. Results come back as "EV_QUERY_RESULT_SET_UPDATED" events, which onEvent sorts by
 * query type to store results, replace the topic list and its lookup maps, or publish the new-hits
 * count. Lifecycle events clear the cached document id hashes and may start a topic fetch.
 * getInstance returns null until init has run.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p>
 * Contains info, which TM topics does user have. Receives topics from backend.
 * <p>
 * Allows to add/remove topic monitors.
 */
public class TmgsManager implements EventReceiver {
    /**
     * Set only by init; it stays null before the first init call, so getInstance callers must
     * expect null.
     */
    protected static TmgsManager instance;

    protected TmgsProvider config;

    /**
     * Exposed through getExecutor; a single-thread scheduled executor runs submitted tasks one at
     * a time, in the order they were submitted.
     */
    protected Executor executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Either the placeholder that fetchTopicMonitor creates or the last loaded TOPIC_MONITOR_GET
     * result; its filter is reused when topics are re-requested after an add, delete or merge.
     */
    protected TMGSSearch topicMonitorResult;

    protected TMGSSearch bookmarksResult;

    protected TMGSSearch searchResult;

    /**
     * A null value means the hash has not been computed since the last reset; the getters fill it
     * lazily.
     */
    protected String boughtDocumentIds;

    protected String downloadedDocumentIds;

    /**
     * updateTopics replaces this list and both maps together, so they always come from the same
     * result.
     */
    protected List<TmgsPhrase> topics;

    /**
     * findTopic lowercases its argument before the lookup, so a match depends on the keys in this
     * map being lower case.
     */
    protected Map<String, TmgsPhrase> topicsByName;

    protected Map<String, TmgsPhrase> topicsByKey;

    /**
     * Holds count of new topic monitor hits.
     */
    protected int newHitsCount = 0;

    /**
     * Initializes TmgsManager and register all required events.
     *
     * @param config
     */
    protected TmgsManager(TmgsProvider config) {
        this.config = config;

        // Registration happens in the constructor, so the manager receives these events from the
        // moment it is created, even before init stores it in instance.
        EventBus.register("evAppInitDone", this);
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evZipDirReady", this);
        EventBus.register("evZipDirRemoved", this);
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.register("evSsoStateChanged", this);
    }

    public static TmgsManager getInstance() {
        return instance;
    }

    /**
     * Creates the shared instance, unless one with the same config already exists. When the app
     * has its state already, the topics are fetched at once; otherwise "evAppInitDone" does it.
     *
     * @param config
     */
    public static void init(TmgsProvider config) {
        TmgsManager current = TmgsManager.instance;
        // This compares providers by identity: passing the same provider object again keeps the
        // current manager, while a different object, even an equal one, builds and registers a new
        // manager.
        if (current != null && current.getConfig() == config) {
            return;
        }
        TmgsManager.instance = new TmgsManager(config);
        // Without an app state the fetch is left to the "evAppInitDone" handler in onEvent.
        if (App.get() != null && App.get().getAppState() != null) {
            TmgsManager.instance.fetchTopicMonitor(false);
        }
    }

    /**
     * Adds phrase (new TM topic) to backend.
     * @param phrase
     */
    public void addTopicMonitor(String phrase){
        TMGSSearch.Builder builder = new TMGSSearch.Builder();
        // Nothing is changed locally here; the topic list is refreshed only when a
        // TOPIC_MONITOR_ADD result reaches onEvent.
        builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_ADD).setPhrase(phrase).setAppId(config.getAppId()).setSsoId(config.getSsoId());

        TMGSSearch search = builder.build();
        search.executeSearch();
    }

    /**
     * Checks, if search info window should be shown to user. This happens only until
     * it was marked as shown.
     *
     * @return
     */
    public boolean shouldShowSearchInfo(){
        // When the provider does not support search, the info window is never shown, whatever the
        // stored preference says.
        if( !config.supportsSearch() ){
            return false;
        }

        return !App.getPrefs().getBoolean("prefTmgsSearchInfoWasShown", false);
    }

    public void deleteTopicMonitor(String phrase){
        // Deleting needs the known folder object, not just the text, so an unknown phrase, or a
        // call made before any topic list has loaded, sends nothing.
        TmgsPhrase res = this.findTopic(phrase);

        if( res == null ){
            return;
        }

        TMGSSearch.Builder builder = new TMGSSearch.Builder();
        builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_DELETE).setFolder(res).setAppId(config.getAppId()).setSsoId(config.getSsoId());

        TMGSSearch search = builder.build();
        search.executeSearch();
    }

    protected void updateTopics(TMGSSearch parent) {
        List<TmgsPhrase> phrases = parent.getResults().getFolders();

        // A result without folders leaves the current topics and maps untouched.
        if (phrases == null) {
            return;
        }

        // The event is posted only when the list really changes; for example, the first loaded
        // list compares against a null topics field, so it is stored and announced, while an
        // identical later list is skipped.
        if(!phrases.equals(topics)) {
            this.topics = phrases;
            this.topicsByName = parent.getResults().getFoldersByName();
            this.topicsByKey = parent.getResults().getFoldersById();

            EventBus.post("EV_TOPIC_FOLDERS_UPDATED", parent );
        }

    }

    public ResultItem addBookmark(ArticleEntry e) {
        // Every added bookmark is saved at once, so the source is persisted after each single
        // change.
        ResultItem result = config.getBookmarkSource().add(e);
        config.getBookmarkSource().save();
        return result;
    }

    public void reset() {
        // Clearing both hashes makes the next getBoughtDocumentIds or getDownloadedDocumentIds
        // call recompute from the provider.
        config.resetCache();
        boughtDocumentIds = null;
        downloadedDocumentIds = null;
    }

    public String getBoughtDocumentIds() {
        // The ids are computed on first use and cached until reset clears them.
        if( boughtDocumentIds == null ) {
            this.boughtDocumentIds = Document.hash(config.getItems());
        }
        return boughtDocumentIds;
    }


    @Override
    public boolean onEvent(String type, Object data) {
        if (type.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSSearch result = (TMGSSearch) data;

            // Results that are unloaded or empty are ignored, but the event is still reported as
            // handled.
            if (!result.isLoaded() || result.getResults() == null) {
                return true;
            }

            switch (result.getQueryType()) {
                case SEARCH:
                    // A SEARCH result only refreshes topics; searchResult keeps the request object
                    // that search() built.
                    updateTopics(result);
                    break;
                case TOPIC_MONITOR_GET:
                    topicMonitorResult = result;
                    updateTopics(result);
                    break;
                case TOPIC_MONITOR_ADD:
                case TOPIC_MONITOR_DELETE:
                    updateTopics(result);

                    // After an add or delete, a new TOPIC_MONITOR_GET is built from the updated
                    // topics and the previous filter, or with no filter when none was loaded yet,
                    // and run in the background.
                    if( topicMonitorResult == null ) {
                        requestTopicMonitor( null, topics ).searchInBackground( "TOPIC_MONITOR_GET" );
                    }
                    else {
                        requestTopicMonitor( topicMonitorResult.getFilter(), topics ).searchInBackground( "TOPIC_MONITOR_GET" );
                    }
                    break;
                case TOPIC_MONITOR_LIST:
                    updateTopics(result);
                    break;
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    // The count comes from the result's numFound and is broadcast so that
                    // listeners can update their display.
                    this.newHitsCount = result.getResults().numFound;
                    EventBus.post("EV_NEW_TM_HITS_COUNT", newHitsCount);
                    break;
                case TOPIC_MONITOR_MERGE:
                    // A merge is handled like an add or delete: the topics are refreshed and then
                    // the monitor data is fetched again.
                    updateTopics(result);

                    if( topicMonitorResult == null ) {
                        requestTopicMonitor( null, topics ).searchInBackground( "TOPIC_MONITOR_GET" );
                    }
                    else {
                        requestTopicMonitor( topicMonitorResult.getFilter(), topics ).searchInBackground( "TOPIC_MONITOR_GET" );
                    }


                    break;
                case BOOKMARKS_ORGANIZE:
                    // Only the result is stored here; no event is posted for bookmark results.
                    bookmarksResult = result;
                    break;
            }
            return true;
        } else if (    type.equals("evAppInitDone")
                    || type.equals("evDocAccessUpdated")
                    || type.equals("evZipDirReady")
                    || type.equals("evZipDirRemoved")
                    || type.equals("evSsoStateChanged") ) {
            // Every lifecycle event clears the cached bought and downloaded ids. Only app init and
            // document access changes start a fetch. Init fetches only when the app has a state and no
            // topic monitor result exists yet, while an access change always forces it.
            reset();
            if (type.equals("evAppInitDone")) {
                if (topicMonitorResult == null && App.get().getAppState() != null) {
                    this.fetchTopicMonitor( false );
                }
            } else if (type.equals("evDocAccessUpdated")) {
                this.fetchTopicMonitor( true );
            }
        }
        return true;
    }

    /**
     * Maps each query type to a path under the base URL; for example, a base of "B" with
     * TOPIC_MONITOR_GET gives "B/tm/get".
     */
    public String buildUrl(TMGSSearch.QueryType queryType) {
        try {
            String base = config.getSearchBaseUrl();

            if (base == null) {
                // This exception is caught just below, so a missing base URL ends in a printed
                // stack trace and a null return rather than a thrown error.
                throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");
            }
            switch (queryType) {
                case SEARCH:
                    return base + "/search";
                case TOPIC_MONITOR_GET:
                    return base + "/tm/get";
                case TOPIC_MONITOR_ADD:
                    return base + "/tm/add";
                case TOPIC_MONITOR_DELETE:
                    return base + "/tm/delete";
                case TOPIC_MONITOR_LIST:
                    return base + "/tm/list";
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    return base + "/tm/newarticlesnum";
                case TOPIC_MONITOR_MERGE:
                    return base + "/tm/merge";
                case BOOKMARKS_ORGANIZE:
                    return base + "/bookmarks";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Also reached for any query type that the switch does not list.
        return null;
    }

    public TmgsProvider getConfig() {
        return config;
    }

    public ResultItem getBookmark(ArticleEntry e) {
        return config.getBookmarkSource().get(e);
    }

    /**
     * Only builds the request; the caller decides when and how to run it.
     */
    public TMGSSearch buildBookmarksRequest(TMGSFilter filter){
        TMGSSearch.Builder builder = new TMGSSearch.Builder();
        builder.setQueryType(TMGSSearch.QueryType.BOOKMARKS_ORGANIZE)
                .setAppId(config.getAppId())
                .setSsoId(config.getSsoId())
                .setFilter(filter)
                .setBookmarks(config.getBookmarkSource().getAll());

        return builder.build();
    }
    public String getDownloadedDocumentIds() {
        if( downloadedDocumentIds == null ) {
            // This is cached like the bought ids and cleared by reset.
            this.downloadedDocumentIds = Document.hash(config.getCachedResults());
        }
        return downloadedDocumentIds;
    }

    public Executor getExecutor() {
        return executor;
    }

    public TMGSSearch getBookmarksResult() {
        return bookmarksResult;
    }

    public TMGSSearch getSearchResult() {
        return searchResult;
    }

    /**
     * Wall-clock milliseconds since the epoch.
     */
    public long currentTime() {
        return System.currentTimeMillis();
    }

    public TmgsPhrase findTopic(String phrase) {
        if (topicsByName == null) {
            return null;
        }
        // A null phrase throws NullPointerException once the map exists, because it is lowercased
        // before the lookup.
        return topicsByName.get(phrase.toLowerCase());
    }

    /**
     * Converts filter and folders into Search Request, that can be used to fetch data from backend.
     *
     * @param filter
     * @param phrases
     * @return
     */
    public TMGSSearch requestTopicMonitor(TMGSFilter filter, List<TmgsPhrase> phrases) {
        TMGSSearch.Builder builder;

        // Any failure while building returns null, so callers must check for it.
        try {
            builder = new TMGSSearch.Builder();

            builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_GET)
                    .setAppId(config.getAppId())
                    .setSsoId(config.getSsoId())
                    .setFolders(phrases).setPersistFilters(true)
                    .setFilter(filter);

            return builder.build();
        }
        catch (Throwable e){
            return null;
        }
    }

    /**
     * Checks phrase to match valid phrase.
     *
     * @param phrase
     * @return
     */
    public boolean isValidQuery(String phrase) {
        // Both bounds are inclusive: with a minimum of 3 and a maximum of 100, "ab" is rejected,
        // while "abc" and a 100-character phrase are accepted.
        return phrase != null && (phrase.length() >= config.getMinSearchLength() && phrase.length() <= config.getMaxSearchLength());
    }

    public void fetchBookmarks(boolean force) {
        // Without force and with no earlier result, a placeholder is built and loaded through
        // loadPhrase so that bookmarksResult is set right away; the background request below runs
        // in every case.
        if (bookmarksResult == null && !force) {
            TMGSSearch.Builder builder = new TMGSSearch.Builder();
            builder.setQueryType(TMGSSearch.QueryType.BOOKMARKS_ORGANIZE)
                    .setAppId(config.getAppId())
                    .setSsoId(config.getSsoId())
                    .setFilter(config.createDefaultFilter())
                    .setBookmarks(config.getBookmarkSource().getAll());

            bookmarksResult = builder.build();

            bookmarksResult.loadPhrase("BOOKMARKS_ORGANIZE");
        }

        /* FETCH DATA */
        {
            TMGSSearch.Builder builder = new TMGSSearch.Builder();
            builder.setQueryType(TMGSSearch.QueryType.BOOKMARKS_ORGANIZE)
                    .setAppId(config.getAppId())
                    .setSsoId(config.getSsoId())
                    .setFilter(config.createDefaultFilter())
                    .setBookmarks(config.getBookmarkSource().getAll());
            TMGSSearch search = builder.build();
            search.searchInBackground("BOOKMARKS_ORGANIZE");
        }
    }

    public void fetchTopicMonitor(boolean force) {
        // The placeholder uses the current topics, which are still null before any list has
        // arrived.
        if (topicMonitorResult == null && !force) {
            TMGSSearch.Builder builder = new TMGSSearch.Builder();
            builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_GET)
                    .setAppId(config.getAppId())
                    .setSsoId(config.getSsoId())
                    .setFolders(topics);
            topicMonitorResult = builder.build();

            topicMonitorResult.loadPhrase("TOPIC_MONITOR_GET");
        }

        /* FETCH DATA */
        {
            // The list request supplies the folders that updateTopics stores when its result
            // arrives in onEvent.
            TMGSSearch.Builder builder = new TMGSSearch.Builder();
            builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_LIST)
                    .setAppId(config.getAppId())
                    .setSsoId(config.getSsoId());
            TMGSSearch search = builder.build();
            search.searchInBackground("TOPIC_MONITOR_LIST");
        }

        /* FETCH DATA */
        {
            TMGSSearch.Builder builder = new TMGSSearch.Builder();
            // This request uses the topics known at the time of the call, which may be null on the
            // first fetch.
            builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_GET)
                    .setAppId(config.getAppId())
                    .setSsoId(config.getSsoId())
                    .setFolders(topics);
            TMGSSearch search = builder.build();
            search.searchInBackground("TOPIC_MONITOR_GET");
        }
        // The hits count is refreshed on every topic monitor fetch, forced or not.
        fetchNewHitsCount();
    }

    /**
     * Try to fetch updated TM Hits count.
     */
    public void fetchNewHitsCount() {
        final TMGSSearch.Builder builder = new TMGSSearch.Builder();

        builder.setQueryType(TMGSSearch.QueryType.TOPIC_MONITOR_NEW_HITS_COUNT)
                .setAppId(config.getAppId())
                .setSsoId(config.getSsoId());
        TMGSSearch search = builder.build();

        // Its result reaches onEvent as TOPIC_MONITOR_NEW_HITS_COUNT, which stores newHitsCount
        // and posts "EV_NEW_TM_HITS_COUNT".
        search.executeSearch();
    }

    public boolean removeBookmark(ResultItem resultItem) {
        // The source is saved even when nothing was removed.
        boolean result = this.config.getBookmarkSource().remove(resultItem);
        config.getBookmarkSource().save();
        return result;
    }

    public boolean removeBookmarks(Collection<ResultRow> items) {
        boolean bookmarkRemoved;
        boolean result = false;

        try {
            for (ResultRow i : items) {
                // Rows without a result item are skipped.
                if (i.getResultItem() != null) {
                    bookmarkRemoved = this.config.getBookmarkSource().remove(i.getResultItem());
                    // Once any removal succeeds, result stays true; for example, removals
                    // returning false, true, false give true.
                    result = result ? result : bookmarkRemoved;
                }
            }
        } catch (Throwable t) {
        }
        // The save runs even after an exception, so removals done before the failure are kept.
        config.getBookmarkSource().save();
        return result;
    }

    public void clearSearchResult() {
        searchResult = null;
    }

    public TMGSSearch search(String keyword, TMGSFilter filter) {
        // An invalid keyword or a null filter throws IllegalArgumentException, while a failure
        // during building returns null and leaves the previous searchResult in place.
        if (isValidQuery(keyword) && filter != null){
            TMGSSearch.Builder builder;

            try{
                builder = new TMGSSearch.Builder();
                builder.setAppId(config.getAppId())
                        .setSsoId(config.getSsoId())
                        .setPhrase(keyword)
                        .setSecondSearch(true)
                        .setFilter(filter);

                // Kept until clearSearchResult or the next successful search replaces it.
                searchResult = builder.build();
            }
            catch (Throwable e){
                return null;
            }

            return searchResult;
        }
        throw new IllegalArgumentException();
    }

    public void markSearchInfoShown(){
        // After this write, shouldShowSearchInfo returns false for as long as the preference stays
        // set.
        App.getPrefsEditor().putBoolean("prefTmgsSearchInfoWasShown", true).apply();
    }

}
