/*
 * Search provider whose limits come from the app configuration's GS parameters and whose user
 * comes from AppSettings. Number parameters fall back to the superclass when they are missing or
 * not numbers, and the phrase limits and minimum date are kept once read. An instance registers
 * with EventBus for SSO state changes and the end of app initialization, and either event clears
 * the provider's cached data. Documents count as the user's when the access manager allows them;
 * downloaded documents are those of the search sections whose download has finished.
 */
package com.obnomex.p4p.tmgs;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.model.AppConfig;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbnailLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import de.oblelia.epaper.R;

public abstract class TmgsSearchBase extends TmgsProvider implements EventReceiver {

    /**
     * -1 means not read yet. The first getter call fills the value from GSPhraseLimit ("min,max"),
     * and this class never reads it again.
     */
    private int phraseMinLength =  - 1;
    private int phraseMaxLength = - 1;
    /**
     * Filled on the first successful parse of GSMinDate and returned from then on.
     */
    private Date cachedMinDate;

    public TmgsSearchBase()  {
        // Registered in the constructor, so every instance receives both events from creation on.
        EventBus.register("evSsoStateChanged", this);
        EventBus.register("evAppInitDone", this);

    }

    @Override
    public void loadImage(Fragment fragment, String imageAccessToken, String assetDataUrl, ImageView imageView) {
        ThumbnailLoader.getInstance().load(fragment, imageAccessToken, assetDataUrl, imageView);
    }

    @Override
    public String getSearchBaseUrl() {
        return App.get().getAppState().getConfig().getParam("GSBaseURL");
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    protected JSONArray loadJson(TMGSSearch.QueryType queryType) {
        // A missing or non-numeric GSSearchRange gives 0; a negative one gives an empty array, so
        // no sections are sent.
        final String rangeStr = App.get().getAppState().getConfig().getParam("GSSearchRange");

        int itemRange = 0;

        try {
            itemRange = Integer.parseInt(rangeStr);
        } catch (Throwable th) {
            // nothin
        }
         final JSONArray result = new JSONArray();


        if (itemRange < 0)
            return result;

        List<Profile> categories = getSectionsFor(queryType);

        // One object per section, keyed by section id: sections 3 and 7 with range 30 give
        // [{"3":30},{"7":30}].
        for (int i = 0; i < categories.size(); i ++) {
            try {
                final JSONObject item = new JSONObject();
                item.put(Integer.toString(categories.get(i).getId()), itemRange);
                result.put(item);
            } catch (Throwable th) {
                // nothin
            }
        }

        return result;
    }

    @Override
    public String getFilterPresets() {
        String val = App.get().getAppState().getConfig().getParam("GSDateSet");
        // A missing or empty GSDateSet falls back to the superclass presets.
        if (val == null || val.length() <= 0)
            val = super.getFilterPresets();

        return val;
    }

    @Override
    public int getMaxSearchLength() {
        if (phraseMaxLength < 0) {
            try {
                // "3,50" gives a maximum of 50. A missing parameter, a missing second part or a
                // non-number falls back to the superclass, and the result is kept either way.
                phraseMaxLength = Integer.parseInt(App.get().getAppState().getConfig().getParam("GSPhraseLimit").split(",")[1]);
            } catch (Throwable th) {
                phraseMaxLength = super.getMaxSearchLength();
            }
        }

        return phraseMaxLength;
    }

    @Override
    public int getMinSearchLength() {
        if (phraseMinLength < 0) {
            try {
                // "3,50" gives a minimum of 3, with the same fallback as the maximum.
                phraseMinLength = Integer.parseInt(App.get().getAppState().getConfig().getParam("GSPhraseLimit").split(",")[0]);
            } catch (Throwable th) {
                phraseMinLength = super.getMinSearchLength();
            }
        }

        return phraseMinLength;
    }


    @Override
    public Date getSearchMinDate() {
        try {
            final String minDateStr = App.get().getAppState().getConfig().getParam("GSMinDate");
            // Without GSMinDate the configured default date is used. An unparsable value also
            // gives the default, and because nothing is kept then, parsing is tried again on the
            // next call.
            if (minDateStr == null)
                return getMinDateOrDefault();

            if (cachedMinDate == null)
                cachedMinDate = new SimpleDateFormat("yyyy-MM-dd").parse(minDateStr);

            return cachedMinDate;
        } catch (Throwable th) {
            // nothin
        }
        return getMinDateOrDefault();
    }


    @Override
    public int getPageSize() {
        try {
            final String pageSizeStr = App.get().getAppState().getConfig().getParam("GSItemsPerPage");
            // Read on every call, not cached; a bad value gives the superclass page size.
            return Integer.parseInt(pageSizeStr);
        } catch (Throwable th) {
            // nothin
        }

        return super.getPageSize();
    }

    /**
     * A new app state or another user: sections, documents and dates derived from the old one
     * are loaded again on next use.
     */
    @Override
    public boolean onEvent(String event, Object data) {
        // Every registered event is handled the same way and reported as handled.
        resetCache();
        return true;
    }

    protected TmgsFragmentFactory searchFragmentFactory;

    /** The screens of this search; one factory, made on first use. */
    public TmgsFragmentFactory getSearchFragmentFactory() {
        if (searchFragmentFactory == null) {
            searchFragmentFactory = new TmgsFragmentFactory();
        }
        return searchFragmentFactory;
    }

    @Override
    public TmgsFragmentFactory getFilterSource() {
        // Uses the same object as getSearchFragmentFactory, so both share one factory.
        if (filterSource == null) {
            filterSource = getSearchFragmentFactory();
        }
        return filterSource;
    }

    /** The app's name. */
    @Override
    public String getTitle() {
        return App.get().getString(R.string.app_name);
    }

    /**
     * The user the server keeps topics for (sent as ssoId): the customer id, or this device's
     * hash when there is none.
     */
    @Override
    public String getSsoId() {
        String id = getCustomerId();
        // The customer id is used when it is non-empty; otherwise the device hash.
        return id != null && id.length() > 0 ? id : AppSettings.getInstance().getDeviceHash();
    }

    /** The app id the search server knows the app by. */
    @Override
    public String getAppId() {
        AppConfig config = App.get().getAppState() != null ? App.get().getAppState().getConfig() : null;
        String appId = config != null ? config.getAppId() : null;
        // Falls back to the package name when there is no app state, no configuration or no app
        // id.
        return appId != null ? appId : App.get().getPackageName();
    }

    public String getCustomerId() {
        return AppSettings.getInstance().getCustomerId();
    }

    /** A phrase to start the search with; none by default. */
    public String getDefaultQuery() {
        return null;
    }

    /** A filter preset to start the search with; none by default. */
    public String getDefaultFilter() {
        return null;
    }

    /** Whether results may be ranked by relevance rather than by date; by date here. */
    public boolean isScoreSearchEnabled() {
        return false;
    }

    /** A server address is configured (param GSBaseURL). */
    @Override
    public boolean supportsSearch() {
        // Empty counts as no server, the same as null.
        return getSearchBaseUrl() != null && getSearchBaseUrl().length() > 0;
    }

    /** The app has its configuration and it names a search server. */
    @Override
    public boolean isEnabled() {
        return App.get().getAppState() != null && App.get().getAppState().getConfig() != null && supportsSearch();
    }

    /** A document counts as the user's when the user may read it. */
    @Override
    public boolean matchesFilter(Document p) {
        return isAccessible(p);
    }

    public boolean isAccessible(Document d) {
        return d != null && App.get().getAccessManager().hasAccess(d);
    }

    /** True for a document among the user's accessible ones. */
    public boolean isDocumentAccessible(int docId) {
        // Decided by hasResultWithId, so only ids among the provider's results count.
        return hasResultWithId(docId);
    }

    /** Whether p is the user's own region; without a chosen region there is none. */
    public boolean isCurrentRegion(Profile p) {
        return false;
    }

    /** Every search section can be chosen in the issues filter. */
    @Override
    public boolean isSectionVisible(Profile p) {
        return p != null;
    }

    /** The limit of the date range from the config (param GSRangeLimit), or null. */
    @Override
    public String getRangeLimit() {
        String limit = App.get().getAppState() != null && App.get().getAppState().getConfig() != null
                ? App.get().getAppState().getConfig().getParam("GSRangeLimit") : null;
        return limit != null && limit.length() > 0 ? limit : null;
    }

    /** The profiles whose documents are searched: all the app knows. */
    protected List<Profile> getSearchRegions() {
        return App.get().getIssueManager().getProfiles();
    }

    @Override
    protected List<Profile> loadSections() {
        List<Profile> regions = getSearchRegions();
        // A copy, so later changes to the issue manager's list do not change the sections; null
        // gives an empty list.
        return regions != null ? new ArrayList<Profile>(regions) : new ArrayList<Profile>();
    }

    /** The user's documents are the accessible ones. */
    @Override
    protected List<Document> buildMatchingItems() {
        // Delegates to getAccessibleDocuments, which calls the superclass directly, so a subclass
        // can change the matches by overriding getAccessibleDocuments without recursion.
        return getAccessibleDocuments();
    }

    /** The documents of the search sections the user may read, in section order. */
    protected List<Document> getAccessibleDocuments() {
        return super.buildMatchingItems();
    }

    /** The documents of the search sections that are stored on this device. */
    protected List<Document> getDownloadedDocuments() {
        List<Document> docs = new ArrayList<Document>();
        for (Profile p : getSectionsFor(null)) {
            for (Document d : p.getDocuments()) {
                // A document that appears in several sections is added once. Only downloads in
                // state DONE count.
                if (!docs.contains(d) && App.get().getDownload(d).getState() == ZipDownload.DONE) {
                    docs.add(d);
                }
            }
        }
        return docs;
    }

    @Override
    protected List<Document> loadItems() {
        return getDownloadedDocuments();
    }

    /** The sections that are the user's own region (isCurrentRegion), or null for none. */
    @Override
    public String getRegionIds() {
        // Comma-joined ids of the current-region sections. With this class's isCurrentRegion,
        // which is always false, the result is null.
        StringBuilder ids = new StringBuilder();
        for (Profile p : getSections()) {
            if (isCurrentRegion(p)) {
                ids.append(ids.length() > 0 ? "," : "").append(p.getId());
            }
        }
        return ids.length() > 0 ? ids.toString() : null;
    }
}
