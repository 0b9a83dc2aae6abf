/*
 * Sorts the content's profiles into newspaper, magazine and brochure lists, keeps the user's
 * selected region in the preferences, and answers access questions for documents. updateRegions
 * rebuilds the lists in place and posts "evRegionChanged", which saveSelectedRegion also posts.
 * The selected region is stored by name, with its id kept alongside. A newspaper, brochure or
 * other-region document is purchased when any issue-region document on a day within its date range
 * has access. A background task probes the server once for a subscription on the default region.
 * Subclasses decide which profiles count as newspaper, magazine, brochure, other region or
 * default.
 */
package com.obnomex.epaper.service;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.model.AppSession;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.IssueManager;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.Profile;
import com.obnomex.p4p.model.PurchaseManager;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class RegionManager implements AppSession {
    /**
     * The four lists are created once and then cleared and refilled by updateRegions, so a list
     * returned by a getter stays valid and reflects later updates.
     */
    protected List<Profile> visibleRegions, issueRegions, magazineRegions, brochureRegions;

    public RegionManager() {
        visibleRegions = new ArrayList<Profile>();
        issueRegions = new ArrayList<Profile>();
        magazineRegions = new ArrayList<Profile>();
        brochureRegions = new ArrayList<Profile>();
    }

    // stores pdfid
    public void saveSelectedRegion(Profile r) {
        if (r != null) {
            // commit writes synchronously, so listeners of the event posted next already read the
            // new code through isSelectedRegion.
            App.getPrefsEditor().putString("selectedRegionCode", r.getName())
                    .putInt("selectedRegionPdfGroupId", r.getId())
                    .commit();
            EventBus.post("evRegionChanged", r);
        }
    }

    public void checkSubscriptions(PurchaseManager purchaseManager) {
        // Skipped once praCheckDone is set. Only the default region is probed, on App's executor.
        if (!isPraCheckDone() && purchaseManager != null) {
            new ProbeSubscriptionTask(purchaseManager).executeOnExecutor(App.getExecutor(), new Profile[]{getDefaultRegion()});
        }
    }

    public void updateRegions(AppState state) {
        List<Profile> visibleRegions = new ArrayList();
        List<Profile> issueRegions = new ArrayList();
        List<Profile> magazineRegions = new ArrayList();
        List<Profile> brochureRegions = new ArrayList();

        List<Profile> allGroups = state.getContent().getProfiles();

        String selectedRegionCode = getSelectedRegionCode();
        for (int i = 0; i < allGroups.size(); ++i) {
            String code = allGroups.get(i).getName();
            if (code == null)
                code = "";

            Profile regionGroup = allGroups.get(i);
            // Rewrites the stored id whenever a profile with the selected name is found, so the id
            // follows the current content for that name.
            if (code.equalsIgnoreCase(selectedRegionCode))
                App.getPrefsEditor().putInt("selectedRegionPdfGroupId", regionGroup.getId()).commit();

            // Brochure is tested before magazine, so a profile matching both is filed as a
            // brochure. Only the remaining profiles become issue regions, and those whose "hide"
            // property is true stay out of visibleRegions.
            if (isBrochure(regionGroup))
                brochureRegions.add(regionGroup);
            else if (isMagazine(regionGroup)) {
                magazineRegions.add(regionGroup);
            } else {
                issueRegions.add(regionGroup);
                if (!regionGroup.getProperties().getBoolean("hide", false))
                    visibleRegions.add(regionGroup);
            }
        }


        // New lists are built first and then copied into the existing instances that callers may
        // already hold.
        this.visibleRegions.clear();
        this.visibleRegions.addAll(visibleRegions);

        this.issueRegions.clear();
        this.issueRegions.addAll(issueRegions);

        this.brochureRegions.clear();
        this.brochureRegions.addAll(brochureRegions);

        this.magazineRegions.clear();
        this.magazineRegions.addAll(magazineRegions);

        EventBus.post("evRegionChanged", null);
    }


    public abstract Profile getDefaultRegion();

    public abstract boolean isNewspaper(Profile r);

    public boolean isSelectedRegion(Profile r) {
        if (r == null)
            return false;
        // Compared by name, ignoring case, with the stored code; a profile without a name is never
        // the selected one.
        if (r.getName() != null)
            return r.getName().equalsIgnoreCase(getSelectedRegionCode());
        return false;
    }


    public boolean isAvailableForPlace(Document i, int placeId) {
        if (i == null)
            return false;

        // Looks for a comma list in pdfPlaces, then pdfPlaceId, then pdfPlacesId; if none is set,
        // the document is available at every place.
        String val = i.getProperty("pdfPlaces");
        if (val == null)
            val = i.getProperty("pdfPlaceId");
        if (val == null)
            val = i.getProperty("pdfPlacesId");
        if (val == null)
            return true;

        String[] places = val.split(",");
        for (String place : places) {
            try {
                // Entries are trimmed, so "3, 7" with placeId 7 gives true. An entry that is not
                // an integer is skipped after its stack trace is printed.
                if (placeId == Integer.parseInt(place.trim()))
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return false;
    }

    public abstract boolean isOtherRegion(Profile r);

    public boolean isPraCheckDone() {
        return App.getPrefs().getBoolean("praCheckDone", false);
    }

    public boolean consumePraMessage() {
        boolean done = App.getPrefs().getBoolean("praCheckMessagePending", false);

        // When someone is logged in, the pending flag is cleared and false is returned, so
        // logged-in users are not shown the message. Otherwise the flag is returned as it is,
        // without clearing it.
        if (done && !LoginResult.getActiveLogins().isEmpty()) {
            setPraMessagePending(false);
            return false;
        }

        return done;
    }

    public void setPraCheckDone(boolean done, boolean msgPending) {
        SharedPreferences.Editor e = App.getPrefsEditor();
        e.putBoolean("praCheckDone", done);
        boolean isLoggedIn = !LoginResult.getActiveLogins().isEmpty();
        // The message becomes pending only for a finished check with msgPending set while nobody
        // is logged in. This method never clears it; that is left to setPraMessagePending.
        if (done && !isLoggedIn && msgPending)
            e.putBoolean("praCheckMessagePending", true);
        e.apply();
    }

    public void setPraMessagePending(boolean pending) {
        App.getPrefsEditor().putBoolean("praCheckMessagePending", pending).apply();
    }


    /**
     * Keeps documents for current's place whose start day is on or before current's day and whose
     * end day, if there is one, is not before it. For example, with current on the 10th, a
     * document running from the 8th to the 12th stays and one starting on the 11th is dropped. The
     * result is empty when current is null or there is no issue manager.
     */
    protected List<Document> filterIssues(List<Document> issues, Document current) {
        List<Document> filtered = new ArrayList();

        IssueManager store = App.get().getIssueManager();
        if (current != null && store != null) {
            Date currentTruncated = DateUtils.startOfDay(current.getDate());

            for (Document tmp : issues) {
                if (isAvailableForPlace(tmp, current.getPdfPlaceId())) {
                    Date storeTruncated = DateUtils.startOfDay(tmp.getDate());
                    Date endTruncated = tmp.getEndDate();
                    if (endTruncated != null)
                        endTruncated = DateUtils.endOfDay(endTruncated);

                    if ((!storeTruncated.after(currentTruncated) && endTruncated != null && !endTruncated.before(currentTruncated)
                            || (!storeTruncated.after(currentTruncated) && endTruncated == null))) {
                        filtered.add(tmp);
                    }
                }
            }
        }

        return filtered;
    }

    /**
     * The reverse of filterIssues: it collects issue-region documents whose day lies between
     * currentIssue's start day and end day. Without an end date, any document on or after the
     * start day counts. An exception during the scan returns whatever was collected up to then.
     */
    public List<Document> getIssueCandidates(Document currentIssue) {
        List<Document> candidates = new ArrayList<Document>();

        if (currentIssue == null)
            return candidates;

        Date beginTruncated = DateUtils.startOfDay(currentIssue.getDate());
        Date endTruncated = currentIssue.getEndDate();
        if (endTruncated != null)
            endTruncated = DateUtils.endOfDay(endTruncated);


        try {
            for (Profile region : getIssueRegions()) {

                for (Document tmp : region.getDocuments()) {
                    Date storeTruncated = DateUtils.startOfDay(tmp.getDate());

                    if ((!beginTruncated.after(storeTruncated) && endTruncated != null && !endTruncated.before(storeTruncated)
                            || (!beginTruncated.after(storeTruncated) && endTruncated == null))) {
                        candidates.add(tmp);
                    }
                }
            }
        } catch (Throwable t) {

        }

        return candidates;


    }


    @Override
    public boolean isPurchased(Document i) {
        if (i != null && i.getProfile() != null) {

            // A single accessible candidate is enough. For example, a brochure running for a week
            // is open when any daily issue from that week has access.
            if (isNewspaper(i.getProfile())
                    || isBrochure(i.getProfile())
                    || isOtherRegion(i.getProfile())) {
                List<Document> candidates = getIssueCandidates(i);

                for (Document d : candidates) {
                    if (App.get().getAccessManager().hasAccess(d))
                        return true;
                }
            }
        }

        return false;
    }


    @Override
    public String[] getAccessTokens(Document i) {
        if (i != null && i.getProfile() != null) {

            // Same rule as isPurchased, except that other-region profiles are left out; the single
            // token is the app id followed by ".parentAccess".
            if (isNewspaper(i.getProfile())
                    || isBrochure(i.getProfile())) {
                List<Document> candidates = getIssueCandidates(i);

                for (Document d : candidates) {
                    if (App.get().getAccessManager().hasAccess(d))
                        return new String[]{BaseApp.getInstance().getAppId() + ".parentAccess"};
                }
            }

        }

        return new String[]{};
    }

    public List<Profile> getVisibleRegions() {
        return visibleRegions;
    }

    public List<Profile> getIssueRegions() {
        return issueRegions;
    }

    public List<Profile> getMagazineRegions() {
        return magazineRegions;
    }

    public List<Profile> getBrochureRegions() {
        return brochureRegions;
    }

    public List<Document> getRegionIssues(Profile r) {
        // Null for a null profile; otherwise every document whose "hide" property is not "true"
        // (any case), sorted with Document.COMPARATOR.
        if (r == null) {
            return null;
        } else {
            List<Document> result = new ArrayList();

            if (r.getDocuments() != null) {
                for (Document i : r.getDocuments()) {

                    String hide = i.getProperty("hide");
                    if (hide == null || !hide.equalsIgnoreCase("true")) {
                        result.add(i);
                    }
                }
            }

            Collections.sort(result, Document.COMPARATOR);
            return result;
        }
    }

    /**
     * Brochure documents for current's place that run on current's day, taken from every brochure
     * profile and sorted with Document.COMPARATOR.
     */
    public List<Document> getBrochureIssues(Document current) {
        List<Document> issues = new ArrayList();

        Iterator it = getBrochureRegions().iterator();

        while (it.hasNext()) {
            Profile region = (Profile) it.next();
            List<Document> tmp = filterIssues(region.getDocuments(), current);

            if (tmp != null && tmp.size() > 0)
                issues.addAll(tmp);
        }

        Collections.sort(issues, Document.COMPARATOR);
        return issues;
    }

    /**
     * Same as getBrochureIssues, but over the magazine profiles.
     */
    public List<Document> getMagazineIssues(Document current) {
        List<Document> issues = new ArrayList();

        Iterator it = getMagazineRegions().iterator();

        while (it.hasNext()) {
            Profile region = (Profile) it.next();
            List<Document> tmp = filterIssues(region.getDocuments(), current);

            if (tmp != null && tmp.size() > 0)
                issues.addAll(tmp);
        }

        Collections.sort(issues, Document.COMPARATOR);
        return issues;
    }

    public String getSelectedRegionCode() {
        // "NOT_SET" means no region was ever chosen, and getSelectedRegion maps it to the default
        // region.
        return App.getPrefs().getString("selectedRegionCode", "NOT_SET");
    }

    public String getSelectedRegionCodeOrNull() {
        return App.getPrefs().getString("selectedRegionCode", null);
    }

    /**
     * Searches only the visible regions, so a stored name that is hidden or gone gives null. Any
     * exception during the lookup, such as a profile without a name, also gives null.
     */
    public Profile getSelectedRegion() {

        try {
            String code = getSelectedRegionCode();
            if (code.equals("NOT_SET"))
                return getDefaultRegion();

            List<Profile> regions = getVisibleRegions();
            for (int i = 0; i < regions.size(); ++i) {

                if (regions.get(i).getName().equalsIgnoreCase(code))
                    return regions.get(i);
            }

        } catch (Throwable t) {

        }

        return null;
    }

    public Document findMatchingIssue(Document issue) {
        if (issue == null)
            return null;

        if (isSelectedRegion(issue.getProfile()))
            return issue;

        // Otherwise returns the selected region's issue from the same day, or null when it has
        // none or the stored region is not visible any more.
        Profile selectedRegion = getSelectedRegion();
        if (selectedRegion == null)
            return null;

        for (Document i : selectedRegion.getDocuments()) {
            if (DateUtils.isSameDay(i.getDate(), issue.getDate())) {
                return i;
            }
        }

        return null;
    }

    public abstract boolean isMagazine(Profile r);

    public abstract boolean isBrochure(Profile r);

    /**
     * Probes the server for each profile that has a product, has properties and whose product is
     * not owned yet. Any successful answer counts as checked; a granted answer also adds the probe
     * subscription and notifies that purchases changed.
     */
    public class ProbeSubscriptionTask extends AsyncTask<Profile, Void, Pair<Boolean, Boolean>> {
        private PurchaseManager purchaseManager;

        public ProbeSubscriptionTask(PurchaseManager purchaseManager) {
            this.purchaseManager = purchaseManager;
        }

        @Override
        protected Pair<Boolean, Boolean> doInBackground(Profile... params) {
            // Returns false/false when the check is already done or no profiles were given, so
            // onPostExecute does nothing.
            if (isPraCheckDone() || params == null || params.length == 0)
                return new Pair(false, false);

            boolean checked = false, changed = false;

            for (Profile p : params) {
                Product prod = p.getProduct(true);
                if (prod != null && p.getProperties().size() > 0
                        && !purchaseManager.hasProduct(prod.getId())) {
                    try {
                        ServerApi.Result result = ServerApi.probeSubscription(p.getId(), prod.getId());


                        if (result.success) {
                            if (((ServerApi.ProbeResponse) result.data).granted) {
                                // subscription was loaded
                                App.get().addProbeSubscription(p.getLatestDocument(), (ServerApi.ProbeResponse) result.data, false);
                                App.get().notifyPurchasesChanged();
                                changed = true;
                            }

                            checked = true;
                        }
                    } catch (Throwable t) {
                        // A failed probe leaves checked unchanged for that profile, and the loop
                        // goes on to the next one.
                        t.printStackTrace();

                    }

                }

            }

            return new Pair(checked, changed);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, Boolean> result) {
            super.onPostExecute(result);
            // Only a run with at least one successful probe marks the check done; otherwise the
            // next checkSubscriptions tries again. result.second decides whether the message
            // becomes pending.
            if (result.first) {
                setPraCheckDone(true, result.second);
                EventBus.post("evProbeAboFinished", null);
            }
        }
    }
}
