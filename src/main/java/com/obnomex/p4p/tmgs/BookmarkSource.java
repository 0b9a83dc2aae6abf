/*
 * Supplies the bookmark entries of the search screen from the cloud bookmark manager, and keeps
 * the bookmark result current. loadItems turns each cloud bookmark into a ResultItem chosen by its
 * type string and drops unknown types. It also rebuilds the inherited articleBookmarks map, keyed
 * by article id, from the article bookmarks. The constructor subscribes to "evBookmarksUpdated".
 * On that event the source either asks the manager for a first fetch or re-runs a
 * BOOKMARKS_ORGANIZE search over freshly loaded items. createItem both builds an article item and
 * records it as a cloud bookmark.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class BookmarkSource extends BaseBookmarkSource implements EventReceiver {

    protected TmgsProvider provider;

    /**
     * Registration happens here, so every constructed source receives bookmark update events.
     */
    BookmarkSource(TmgsProvider provider){
        this.provider= provider;
        EventBus.register("evBookmarksUpdated", this);
    }

    @Override
    public ResultItem createItem(ArticleEntry entry) {
        if (entry == null)
            return null;
        ResultItem item = new ResultItem(entry);
        // The ids come from the item, which copied them from the entry, so the stored bookmark
        // points at the same pdf place, document and article.
        CloudBookmarkManager.getInstance().addArticleBookmark(item.getPdfPlaceId(), item.getDocumentId(), item.getArticleId());
        return item;
    }

    @Override
    public List<ResultItem> loadItems() {
        List<ResultItem> list = new ArrayList<>();
        List<CloudBookmark> data = CloudBookmarkManager.getInstance().getBookmarks(false);
        HashMap<String, ResultItem> avBMs = new HashMap<>();
        for (CloudBookmark bookmark : data) {
            ResultItem item = null;
            if (bookmark.getType().equals("bookmark")) {
                item = new ResultItem(ResultItem.ItemType.PAGE, bookmark.getDocument(),
                        bookmark.getPageNumber(), bookmark.getTimestamp(), Uri.fromFile(bookmark.getFile()).toString());
            } else if (bookmark.getType().equals("cut_out")) {
                item = new ResultItem(ResultItem.ItemType.CUT, bookmark.getDocument(),
                        bookmark.getPageNumber(), bookmark.getTimestamp(), Uri.fromFile(bookmark.getFile()).toString());
            } else if (bookmark.getType().equals("av_bookmark")) {
                item = new ResultItem(ResultItem.ItemType.ARTICLE, bookmark.getDocumentId(), bookmark.getArticleId(), bookmark.getPdfPlaceId(),
                        bookmark.getTimestamp());
                // If two article bookmarks share an article id, the later one replaces the earlier
                // in the map, but both stay in the returned list.
                avBMs.put(bookmark.getArticleId(), item);
            }
            if (item != null) {
                item.setCloudBookmark(bookmark);
                list.add(item);
            }
        }
        // The map is replaced as a whole, so after each load it holds only the article bookmarks
        // of that load.
        articleBookmarks = avBMs;
        return list;
    }

    @Override
    public boolean deleteItem(ResultItem item) {
        if (item != null && item.getCloudBookmark() != null) {
            // Only items built by loadItems carry a cloud bookmark. Items from createItem have
            // none, so deleting them returns false.
            CloudBookmarkManager.getInstance().removeBookmark((CloudBookmark) item.getCloudBookmark());
            return true;
        }
        return false;
    }


    @Override
    public boolean onEvent(String name, Object msg) {
        if (name.equals("evBookmarksUpdated") && TmgsManager.getInstance() != null) {
            if (TmgsManager.getInstance().getBookmarksResult() == null) {
                // With no bookmark result yet there is no filter to reuse, so a plain fetch builds
                // the first one.
                TmgsManager.getInstance().fetchBookmarks(false);
            } else {
                TMGSSearch old = TmgsManager.getInstance().getBookmarksResult();
                TMGSFilter filter = new TMGSFilter.FilterBuilder().build();
                TMGSSearch.Builder sb = new TMGSSearch.Builder();
                sb.setQueryType(TMGSSearch.QueryType.BOOKMARKS_ORGANIZE)
                        .setAppId(provider.getAppId()).setSsoId(provider.getSsoId()).setBookmarks(loadItems());
                // Keeps the filter of the previous bookmark result, or else uses an empty default
                // filter.
                sb.setFilter(old != null && old.getFilter() != null ? old.getFilter() : filter);
                sb.build().searchInBackground("BOOKMARKS_ORGANIZE");
            }
        }
        // The event always counts as handled, even when the manager is missing or the name
        // differs.
        return true;
    }

    @Override
    public void reset() {
        CloudBookmarkManager.getInstance().reset();
    }
}
