/*
 * Builds a pager of HTML pages for an issue and a second pager of its articles, both drawn from
 * the bookmark index in the issue's folder. createReader makes an IssueModel, whose preload walks
 * the index once and fills three lists: one HTML listing per page, and the article HTML and ids in
 * the same order across all pages. HtmlAdapter shows each text in its own WebView, whose link
 * handler sends article links to openArticle. openArticle saves the page adapter and its position
 * in the history, then puts an HtmlAdapter over the article HTML on the same ViewPager.
 */
package com.obnomex.html;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.media.MediaLoader;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's HTML reader: the pages of an issue as HTML, each listing its articles (from the
 * issue's index); a tapped article opens the issue's articles at that one, and back returns to
 * the page it was tapped on.
 */
public class IssueHtmlReaderActivity extends HtmlReaderActivity {

    /** Link of an article on a page: "article:" and the article's id. */
    static final String ARTICLE_LINK = "article:";

    @Override
    protected HtmlReaderModel createReader(Profile group, Document issue, String indexUrl) {
        // Only the folder that holds indexUrl is used; group and issue are not read here.
        return new IssueModel(new File(indexUrl).getParentFile());
    }

    /** Shows the issue's articles at the article with the given id; back returns to this page. */
    public boolean openArticle(String articleId) {
        IssueModel model = (IssueModel) reader;
        HtmlPagerAdapter pages = getPagerAdapter();
        // A position in articleIds is also the position in articleHtml, since preload adds to both
        // together; page 0 with articles a and b and page 1 with c gives c the index 2.
        int index = model != null ? model.articleIndex(articleId) : -1;
        // An unknown id or a missing page adapter returns false, so the web view goes on to load
        // the link itself.
        if (index < 0 || pages == null) return false;
        HistoryEntry entry = new HistoryEntry();
        entry.adapter = pages;
        // Read before the article adapter takes over the pager, which changes its current item.
        entry.position = pages.getCurrentPage();
        history.push(entry);
        HtmlPagerAdapter articles = new HtmlAdapter(model.articleHtml);
        articles.attach(viewPager);
        articles.setPage(viewPager, index);
        return true;
    }

    /** The issue's pages and articles as HTML, read from the index in the issue's folder. */
    class IssueModel extends HtmlReaderModel {
        final File dir;
        final List<String> pageHtml = new ArrayList<String>();
        final List<String> articleHtml = new ArrayList<String>();
        final List<String> articleIds = new ArrayList<String>();

        IssueModel(File dir) {
            this.dir = dir;
        }

        @Override
        public boolean preload() {
            BookmarkStore store = MediaLoader.load(dir);
            for (int page = 0; page < store.getPageCount(); page++) {
                StringBuilder html = new StringBuilder();
                for (BookmarkStore.Entry entry : store.getPageEntries(page)) {
                    // Entries that are not articles add nothing to the listing.
                    if (!(entry instanceof BookmarkStore.Article)) continue;
                    BookmarkStore.Article article = (BookmarkStore.Article) entry;
                    // Id, title and teaser are HTML-encoded, so their text cannot break the
                    // listing's markup.
                    html.append("<h2><a href=\"").append(ARTICLE_LINK).append(TextUtils.htmlEncode(article.getId())).append("\">")
                            .append(TextUtils.htmlEncode(article.getTitle())).append("</a></h2><p>")
                            .append(TextUtils.htmlEncode(article.getTeaser())).append("</p>");
                    articleIds.add(article.getId());
                    articleHtml.add(article.getHtml());
                }
                // A page without articles still adds an empty listing, which keeps positions in
                // pageHtml equal to the index's page numbers.
                pageHtml.add(html.toString());
            }
            return !pageHtml.isEmpty();
        }

        int articleIndex(String id) {
            return articleIds.indexOf(id);
        }

        @Override
        public HtmlPagerAdapter createPagerAdapter() {
            return new HtmlAdapter(pageHtml);
        }

        @Override
        public void close() {
            // HtmlAdapter holds these same lists rather than copies, so clearing them also empties
            // any adapter built on them.
            pageHtml.clear();
            articleHtml.clear();
            articleIds.clear();
        }
    }

    /** One web view per HTML text; article links open the article. */
    class HtmlAdapter extends PagerAdapter implements HtmlPagerAdapter {
        private final List<String> html;
        private ViewPager pager;

        HtmlAdapter(List<String> html) {
            this.html = html;
        }

        @Override
        public void attach(ViewPager pager) {
            this.pager = pager;
            pager.setAdapter(this);
        }

        @Override
        public void detach() {
            pager = null;
        }

        @Override
        public int getCurrentPage() {
            return pager != null ? pager.getCurrentItem() : 0;
        }

        @Override
        public int getCount() {
            return html.size();
        }

        @Override
        public void setPage(ViewPager pager, int currentPage) {
            pager.setCurrentItem(currentPage, false);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WebView view = new WebView(container.getContext());
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the link; for "article:42" the
                    // id passed on is "42".
                    return url.startsWith(ARTICLE_LINK) && openArticle(url.substring(ARTICLE_LINK.length()));
                }
            });
            // Relative references in the HTML resolve against the folder of indexFile.
            String base = Uri.fromFile(indexFile.getParentFile()) + "/";
            view.loadDataWithBaseURL(base, "<html><head><meta charset=\"utf-8\"></head><body>" + html.get(position)
                    + "</body></html>", "text/html", "utf-8", null);
            // The view itself is the returned object, which is what isViewFromObject compares
            // against.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
