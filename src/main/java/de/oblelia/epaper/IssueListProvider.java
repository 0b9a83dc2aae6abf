/*
 * Search article filter that decides which documents count as accessible or downloaded and opens
 * selected search hits. When a hit's document is not known locally, openArticle records the entry
 * in pendingRestores and starts a HistoricalRestoreTask by id. When that task posts its finish
 * event carrying the same entry, onEvent looks up the saved result and calls openArticle again
 * with afterRestore set. On an accessible document the article opens in MainActivity. A document
 * without access is downloaded if free, and otherwise a purchase popup is shown.
 */
package de.oblelia.epaper;

import android.app.Activity;
import android.os.Bundle;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.BuyFragment;
import com.obnomex.epaper.HistoricalIssueFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EventReceiver;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.SearchResult;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;
import com.obnomex.p4p.tmgs.ArticleEntry;
import com.obnomex.p4p.tmgs.TmgsArticleFilter;
import com.obnomex.p4p.tmgs.TmgsFragmentFactory;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDownload;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class IssueListProvider extends TmgsArticleFilter implements EventReceiver {
    /**
     * Weak keys let an entry disappear once nothing else references its ArticleEntry, so a
     * forgotten restore does not pin the search result.
     */
    private WeakHashMap<ArticleEntry, SearchResult> pendingRestores = new WeakHashMap<>();

    public IssueListProvider(){
        // Registered at construction, so finish events reach this instance for as long as it
        // lives.
        EventBus.register("evHistoricalRestoreFinished", this);
    }

    @Override
    public boolean onArticleSelected(SearchResult result, ArticleEntry info) {
        return openArticle(result, info, false);
    }

    @Override
    protected List<Document> getAccessibleDocuments() {
        // Appends to the superclass list every accessible magazine and brochure document not
        // already in it. Region lists are copied before iterating.
        List<Document> docs = super.getAccessibleDocuments();
        if(BaseApp.getInstance().getRegionManager() != null && docs != null) {
            if (BaseApp.getInstance().getRegionManager().getMagazineRegions() != null) {
                List<Profile> magazines = new ArrayList<Profile>();
                magazines.addAll(BaseApp.getInstance().getRegionManager().getMagazineRegions());
                List<Document> rdocs;
                Document doc;
                for (Profile cat : magazines) {
                    rdocs = cat.getDocuments();
                    if (rdocs != null) {
                        for (int i = 0; i < rdocs.size(); i++) {
                            doc = rdocs.get(i);
                            // contains relies on Document equality to keep each document once.
                            if (isAccessible(doc) && !docs.contains(doc))
                                docs.add(doc);
                        }
                    }
                }
            }
            if (BaseApp.getInstance().getRegionManager().getBrochureRegions() != null) {
                List<Profile> specials = new ArrayList<Profile>();
                specials.addAll(BaseApp.getInstance().getRegionManager().getBrochureRegions());
                List<Document> specialDocs;
                Document doc;
                for (Profile pr : specials) {
                    specialDocs = pr.getDocuments();
                    if (specialDocs != null) {
                        for (int i = 0; i < specialDocs.size(); i++) {
                            doc = specialDocs.get(i);
                            if (isAccessible(doc) && !docs.contains(doc))
                                docs.add(doc);
                        }
                    }
                }
            }
        }
        return docs;
    }
    @Override
    protected List<Document> getDownloadedDocuments() {
        List<Document> allDocuments = new ArrayList<>();
        // Collects documents from all regions plus the stored documents. A document is kept only
        // if its download state is not NONE, and contains stops one listed in both sources from
        // appearing twice.
        List<Profile> profiles = new ArrayList<>(BaseApp.getInstance().getRegionManager().getVisibleRegions());
        // Null profiles and profiles without documents are skipped.
        for (Profile p : profiles) {
            if (p != null && p.getDocuments() != null)
                allDocuments.addAll(p.getDocuments());
        }

        // keep only documents that have a download state
        List<Document> downloadedDocuments = new ArrayList<>();
        for(Document doc : allDocuments) {
            final ZipDownload dl = App.get().getDownload(doc);
            if(!downloadedDocuments.contains(doc) && dl.getState() != ZipDownload.NONE)
                downloadedDocuments.add(doc);
        }

        // Stored documents come after region documents, so region order wins and duplicates are
        // dropped by the contains check.
        for(Document doc : new ArrayList<>(BaseApp.getInstance().getIssueManager().getDocuments())) {
            final ZipDownload dl = App.get().getDownload(doc);
            if(!downloadedDocuments.contains(doc) && dl.getState() != ZipDownload.NONE)
                downloadedDocuments.add(doc);
        }

        return downloadedDocuments;
    }

    @Override
    public String getCustomerId() {
        return AppSettings.getInstance().getCustomerId();
    }

    @Override
    public String getDefaultQuery() {
        return null;
    }
    @Override
    public String getDefaultFilter() {
        return null;
    }

    @Override
    protected List<Profile> getSearchRegions() {
        return BaseApp.getInstance().getRegionManager().getVisibleRegions();
    }

    /**
     * Returns true only when a download, purchase popup or article view was started.
     */
    private boolean openArticle(SearchResult result, ArticleEntry info, boolean afterRestore) {
        if(info == null)
            return false;
        Document doc = info.getDocument();
        if (doc == null) {
            // the document is not known yet: restore it first, then retry on the finish event
            if(!afterRestore) {
                pendingRestores.put(info, result);
                new HistoricalRestoreTask(info).executeOnExecutor(App.getExecutor());
            }
            return false;
        }
        final Activity act = BaseApp.getInstance().getCurrentActivity();
        if(!App.get().getAccessManager().hasAccess(doc)){
            // A free document the user lacks access to is downloaded instead of opened.
            if(doc.isFree()) {
                App.get().downloadDocument(doc, null, true, null);
                return true;
            }else{
                final Bundle args = new Bundle();
                // The buy popup receives the document id under "issueId"; outside MainActivity no
                // popup is shown and false is returned.
                args.putInt("issueId", doc.getId());
                final BuyFragment f = new BuyFragment();
                f.setArguments(args);
                if(act instanceof MainActivity) {
                    ((MainActivity)act).showPopup(f);
                    return true;
                }
                return false;
            }
        }
        if(act instanceof MainActivity)
            return ((MainActivity)act).openArticleFromTmg(info, null);
        return false;
    }

    @Override
    public boolean isDocumentAccessible(int docId) {
        // When the superclass denies access, the document is looked up in the local issue manager
        // and judged by isAccessible. Unknown ids keep the superclass answer.
        boolean isPurchased = super.isDocumentAccessible(docId);
        if(!isPurchased) {
            if(App.get().getIssueManager() != null){
                Document doc = App.get().getIssueManager().findDocument(docId);
                if(doc != null){
                    return isAccessible(doc);
                }
            }
        }
        return isPurchased;
    }

    @Override
    public boolean isAccessible(Document d) {
        // A document counts as accessible when access is granted or it is free.
        return (App.get().getAccessManager().hasAccess(d) || d.isFree());
    }

    @Override
    public boolean handleOffline() {
        // Returns true whenever the device is offline, even if the message could not be shown
        // because the current activity is not a P4PActivity.
        if(!NetworkMonitor.getInstance().isConnected()){
            try {
                ((P4PActivity) App.get().getCurrentActivity()).showMessage(App.get().getString(R.string.no_internet_connection));
            }catch (Throwable ignored){
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isCurrentRegion(Profile p) {
        if (BaseApp.getInstance().getRegionManager() != null && BaseApp.getInstance().getRegionManager().getSelectedRegion() != null) {
            // A selected region is matched by id and overrides the superclass rule; without one,
            // the superclass decides.
            return BaseApp.getInstance().getRegionManager().getSelectedRegion().getId() == p.getId();
        } else {
            return super.isCurrentRegion(p);
        }
    }

    @Override
    public TmgsFragmentFactory getSearchFragmentFactory() {
        // Created lazily on first call and reused afterwards; every search fragment it makes is a
        // HistoricalIssueFragment.
        if(searchFragmentFactory == null)
            searchFragmentFactory = new TmgsFragmentFactory() {
                @Override
                public TmgsSearchFragment createSearchFragment() {
                    return new HistoricalIssueFragment();
                }
            };
        return searchFragmentFactory;
    }

    @Override
    public void closeSearch(TmgsSearchFragment src,P4PActivity act){
        // MainActivity hides its own search; any other activity uses the default close.
        if(act instanceof MainActivity)
            ((MainActivity)act).hideSearch(true);
        else
            super.closeSearch(src, act);
    }

    @Override
    public boolean isScoreSearchEnabled() {
        return false;
    }

    @Override
    public boolean onEvent(String key, Object data) {
        // Consumes every finish event, but only an ArticleEntry payload can reopen an article. The
        // lookup finds the entry because the task posts the same object openArticle stored.
        if(key.equals("evHistoricalRestoreFinished")){
            if(data instanceof  ArticleEntry){
                final SearchResult result = pendingRestores.get(data);
                if(result != null)
                    openArticle(result, (ArticleEntry) data, true);
            }
            return true;
        }
        return false;
    }
}
