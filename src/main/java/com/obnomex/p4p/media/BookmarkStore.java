package com.obnomex.p4p.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.obnomex.p4p.media.source.MultiFileSource;
import com.obnomex.p4p.media.source.SingleFileSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media of an issue, page by page: its articles and what else is placed on the pages (links,
 * videos, HTML5 content, galleries). Each page's media is a JSON array; an entry has a "type" and
 * optional "bounds" [left, top, right, bottom] in PDF points of its page. Files of entries are
 * named relative to the media folder (the folder).
 */
public class BookmarkStore {

    /** Something the store knows about a page, read from its JSON. */
    public static class Entry {
        protected final BookmarkStore store;
        protected final JSONObject json;
        protected final int rawPageIdx;
        protected final int mediaIdx;

        protected Entry(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            this.store = store;
            this.json = json;
            this.rawPageIdx = rawPageIdx;
            this.mediaIdx = mediaIdx;
        }

        public JSONObject getJson() {
            return json;
        }

        /** The raw index of the page the entry is on. */
        public int getRawPageIdx() {
            return rawPageIdx;
        }

        /** The printed number of that page. */
        public int getPageNo() {
            return rawPageIdx + 1;
        }

        /** The entry's position in its page's media. */
        public int getMediaIdx() {
            return mediaIdx;
        }

        public String getType() {
            return json.optString("type", null);
        }

        /**
         * The entry's content for the article page's script: "content" holds, as JSON text, the
         * fields to show: the entry's own "content" when it has one, else all of its fields.
         */
        public JSONObject getContent() throws JSONException {
            Object own = json.opt("content");
            JSONObject content = new JSONObject();
            content.put("content", own instanceof String || own instanceof JSONObject ? own.toString() : json.toString());
            return content;
        }

        /** A file the entry names, in the media folder. */
        protected File file(String name) {
            String path = json.optString(name, null);
            return path != null ? store.resolve(path) : null;
        }

        /** A file name of the entry, in the media folder. */
        protected File resolveFile(String path) {
            return store.resolve(path);
        }
    }

    /** An entry placed on its page: tapping its bounds opens it. */
    public static class Item extends Entry {
        protected Item(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        /** Where the item is on its page, in PDF points; null when it has no place. */
        public RectF getPageBounds() {
            JSONArray b = json.optJSONArray("bounds");
            if (b == null || b.length() != 4) return null;
            return new RectF((float) b.optDouble(0), (float) b.optDouble(1), (float) b.optDouble(2), (float) b.optDouble(3));
        }
    }

    /** An entry backed by one file. */
    public interface FileEntry {
        File getFile();
    }

    /** An entry that is shown as HTML in the article view. */
    public static class HtmlEntry extends Item {
        protected HtmlEntry(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        public String getTitle() {
            return json.optString("title", "");
        }

        /** The body as HTML. */
        public String getHtml() {
            return json.optString("html", "");
        }
    }

    /** An article of the issue: section, title, teaser and text (paragraphs split by blank lines). */
    public static class Article extends HtmlEntry {
        protected Article(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        public String getId() {
            return json.optString("id", "");
        }

        public String getArticleId() {
            return getId();
        }

        public String getSection() {
            return json.optString("section", "");
        }

        public String getTeaser() {
            return json.optString("teaser", "");
        }

        public String getText() {
            return json.optString("text", "");
        }

        /** A field of the article's JSON as text, or null. */
        public String getField(String name) {
            return json.has(name) && !json.isNull(name) ? json.optString(name) : null;
        }

        public String getValue(String name) {
            return getField(name);
        }

        public int getPageIndex() {
            return rawPageIdx;
        }

        public int getIndex() {
            return mediaIdx;
        }

        /** The id of the article's media, -1 when the article has none. */
        public int getMediaId() {
            return json.optInt("mediaId", -1);
        }

        /** Names the article within its issue. */
        public String getKey() {
            return getId();
        }

        /** Further properties of the article; the section is "resort". */
        public JSONObject getMetadata() {
            JSONObject meta = json.optJSONObject("metadata");
            if (meta == null) {
                meta = new JSONObject();
                try {
                    meta.put("resort", getSection());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return meta;
        }

        @Override
        public String getHtml() {
            StringBuilder html = new StringBuilder();
            if (!getSection().isEmpty()) {
                html.append("<p class=\"section\">").append(TextUtils.htmlEncode(getSection())).append("</p>");
            }
            html.append("<h1>").append(TextUtils.htmlEncode(getTitle())).append("</h1>");
            if (!getTeaser().isEmpty()) {
                html.append("<p class=\"teaser\"><b>").append(TextUtils.htmlEncode(getTeaser())).append("</b></p>");
            }
            for (String paragraph : getText().split("\\n\\s*\\n")) {
                if (!paragraph.trim().isEmpty()) {
                    html.append("<p>").append(TextUtils.htmlEncode(paragraph.trim())).append("</p>");
                }
            }
            return html.toString();
        }
    }

    /** An article as placed on its page; tapping it opens the article view. */
    public static class ArticleItem extends Article {
        protected ArticleItem(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }
    }

    /** A link on a page to an article, given by "articleId". */
    public static class ArticleLinkItem extends Item {
        protected ArticleLinkItem(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        public String getArticleId() {
            return json.optString("articleId", null);
        }

        /** The linked article of the issue; null when the issue has none of that id. */
        public Article getArticle() {
            for (int page = 0; page < store.getPageCount(); page++) {
                for (Entry e : store.getPageEntries(page)) {
                    if (e instanceof Article && ((Article) e).getId().equals(getArticleId())) return (Article) e;
                }
            }
            return null;
        }
    }

    /** A web page shown in the article view, in three font sizes ("urls": small, medium, large). */
    public static class UrlPageEntry extends Item {
        protected UrlPageEntry(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        private String url(int size) {
            JSONArray urls = json.optJSONArray("urls");
            if (urls != null && urls.length() > 0) {
                return urls.optString(Math.min(size, urls.length() - 1), null);
            }
            return json.optString("url", null);
        }

        public String getSmallFontUrl() {
            return url(0);
        }

        public String getMediumFontUrl() {
            return url(1);
        }

        public String getLargeFontUrl() {
            return url(2);
        }
    }

    /** A link to a web page, opened in the browser. */
    public static class UrlItem extends Item {
        protected UrlItem(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        public String getUrl() {
            return json.optString("url", null);
        }
    }

    /** A video, from a "file" in the media folder or a "url". */
    public static class VideoItem extends Item {
        protected VideoItem(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        public Uri getUri() {
            File f = file("file");
            return f != null ? Uri.fromFile(f) : Uri.parse(json.optString("url", ""));
        }

        /** Lets the user pick a video player; false when there is none. */
        public boolean play(Activity activity, CharSequence chooserTitle) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUri(), json.optString("mimeType", "video/*"));
            try {
                activity.startActivity(Intent.createChooser(intent, chooserTitle));
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }

    /** HTML5 content: an HTML "file" in the media folder, shown by the HTML5 viewer. */
    public static class Html5Item extends Item implements FileEntry {
        protected Html5Item(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        @Override
        public File getFile() {
            return file("file");
        }
    }

    /** Something another app opens: a "url" it handles, or the app "package" itself. */
    public static class ExternalItem extends Item {
        protected ExternalItem(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        /** False when no app can open it. */
        public boolean open(Activity activity) {
            Intent intent = null;
            String url = json.optString("url", null);
            String pkg = json.optString("package", null);
            if (url != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (pkg != null) intent.setPackage(pkg);
            } else if (pkg != null) {
                intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
            }
            if (intent == null) return false;
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }

    /** A link to another page of the issue, given by its logical index "target". */
    public static class PageLinkItem extends Item {
        protected PageLinkItem(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
            super(store, json, rawPageIdx, mediaIdx);
        }

        public int getPageIndex() {
            return json.optInt("target", 0);
        }
    }

    private final File mediaDir;
    private final File baseDir;
    private final JSONArray[] pageMedia;
    private final List<?>[] pageEntries;

    /**
     * pageMedia holds each page's media; baseDir is where file names that are not in the media
     * folder are looked up (may be null).
     */
    public BookmarkStore(File mediaDir, File baseDir, JSONArray[] pageMedia) {
        this.mediaDir = mediaDir;
        this.baseDir = baseDir;
        this.pageMedia = pageMedia;
        this.pageEntries = new List<?>[pageMedia.length];
    }

    public File getMediaDir() {
        return mediaDir;
    }

    public int getPageCount() {
        return pageMedia.length;
    }

    /** The media of the page as JSON; an empty array outside the issue. */
    public JSONArray getPageMediaJson(int rawPageIdx) {
        if (rawPageIdx < 0 || rawPageIdx >= pageMedia.length || pageMedia[rawPageIdx] == null) {
            return new JSONArray();
        }
        return pageMedia[rawPageIdx];
    }

    /** The entries of a page's media JSON. */
    public List<Entry> parseEntries(JSONArray json, int rawPageIdx) {
        List<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject o = json.optJSONObject(i);
            if (o != null) entries.add(createEntry(o, rawPageIdx, i));
        }
        return entries;
    }

    /** The entries of a page; the same objects on every call. */
    @SuppressWarnings("unchecked")
    public synchronized List<Entry> getPageEntries(int rawPageIdx) {
        if (rawPageIdx < 0 || rawPageIdx >= pageEntries.length) return Collections.emptyList();
        if (pageEntries[rawPageIdx] == null) {
            pageEntries[rawPageIdx] = Collections.unmodifiableList(parseEntries(getPageMediaJson(rawPageIdx), rawPageIdx));
        }
        return (List<Entry>) pageEntries[rawPageIdx];
    }

    /** The items on a page (every entry of this store is an item). */
    public List<Item> getItemsForPage(int rawPageIdx) {
        List<Item> items = new ArrayList<Item>();
        for (Entry e : getPageEntries(rawPageIdx)) {
            if (e instanceof Item) items.add((Item) e);
        }
        return Collections.unmodifiableList(items);
    }

    File resolve(String path) {
        File f = new File(path);
        if (f.isAbsolute()) return f;
        File inMedia = new File(mediaDir, path);
        if (!inMedia.exists() && baseDir != null && new File(baseDir, path).exists()) {
            return new File(baseDir, path);
        }
        return inMedia;
    }

    protected Entry createEntry(JSONObject json, int rawPageIdx, int mediaIdx) {
        String type = json.optString("type", "");
        switch (type) {
            case "article":
                return new ArticleItem(this, json, rawPageIdx, mediaIdx);
            case "articleLink":
                return new ArticleLinkItem(this, json, rawPageIdx, mediaIdx);
            case "html":
                return new HtmlEntry(this, json, rawPageIdx, mediaIdx);
            case "urlPage":
                return new UrlPageEntry(this, json, rawPageIdx, mediaIdx);
            case "url":
                return new UrlItem(this, json, rawPageIdx, mediaIdx);
            case "video":
                return new VideoItem(this, json, rawPageIdx, mediaIdx);
            case "html5":
                return new Html5Item(this, json, rawPageIdx, mediaIdx);
            case "external":
                return new ExternalItem(this, json, rawPageIdx, mediaIdx);
            case "pageLink":
                return new PageLinkItem(this, json, rawPageIdx, mediaIdx);
            case "image":
                return new SingleFileSource(this, json, rawPageIdx, mediaIdx);
            case "gallery":
                return new MultiFileSource(this, json, rawPageIdx, mediaIdx);
            default:
                return new Item(this, json, rawPageIdx, mediaIdx);
        }
    }
}
