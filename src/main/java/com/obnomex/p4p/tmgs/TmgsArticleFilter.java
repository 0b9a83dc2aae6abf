/*
 * Handles clicks on search results. An article is opened only if isAccessible passes and
 * onArticleSelected agrees; onArticleSelected is false here, for subclasses to override. Every
 * other item opens as a cloud bookmark through the page's navigator.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.ContentPage;
import com.obnomex.p4p.SearchResult;
import com.obnomex.p4p.cloud.CloudBookmark;

public abstract class TmgsArticleFilter extends TmgsSearchBase {

    public TmgsArticleFilter() {
        bookmarkSource = new BookmarkSource(this);
    }


    @Override
    public boolean handleItemClick(ContentPage activity,ResultItem item) {
        // && short-circuits, so onArticleSelected is never called for an inaccessible article. An
        // ARTICLE item without an article takes the bookmark branch.
        if (item.getType() == ResultItem.ItemType.ARTICLE && item.getArticle() != null)
            return isAccessible(activity, item.getArticle()) && onArticleSelected(item, item.getArticle());
        else
            return activity.getNavigator().openBookmark((CloudBookmark) item.getCloudBookmark());
    }

    /**
     * An article of a picked result is to be opened; opening articles is the app's part, so
     * nothing opens here.
     */
    public boolean onArticleSelected(SearchResult result, ArticleEntry article) {
        return false;
    }

    /**
     * An article can be opened when its document is the user's, or else when the device is
     * online to fetch or offer the document (when offline the user is told so).
     */
    @Override
    public boolean isAccessible(ContentPage page, ArticleEntry e) {
        return e != null && (isDocumentAccessible(e.getDocumentId()) || !handleOffline());
    }

}
