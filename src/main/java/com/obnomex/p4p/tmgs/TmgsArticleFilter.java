package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.BaseActivity;
import com.obnomex.p4p.cloud.CloudBookmark;

public abstract class TmgsArticleFilter extends TmgsSearchBase {

    public TmgsArticleFilter() {
        bookmarkSource = new BookmarkSource(this);
    }


    @Override
    public boolean handleItemClick(BaseActivity activity,ResultItem item) {
        if (item.getType() == ResultItem.ItemType.ARTICLE && item.getArticle() != null)
            return isAccessible(activity, item.getArticle());
        else
            return activity.getNavigator().openBookmark((CloudBookmark) item.getCloudBookmark());
    }

}
