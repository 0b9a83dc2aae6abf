/*
 * Turns an issue's index into per-page lists of JSON entries for a BookmarkStore, and replaces the
 * InteractiveRegistry elements for the issue's folder as it goes. prepare stores the shared issues
 * folder under the class lock, and load copies it under the same lock and passes it to every store
 * it builds. Articles get a "type" of "article" plus the reader's field names through
 * addReaderFields. Media entries go in as the index gives them, and crosswords also become
 * CROSSWORD elements of their page. If prepare has not been called, load hands a null base folder
 * to the store.
 */
package com.obnomex.p4p.media;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.pdf.engine.PdfFile;
import com.obnomex.pdf.interactive.InteractiveElement;
import com.obnomex.pdf.interactive.registry.InteractiveRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Reads the media of an issue from its index (PdfFile): the articles and the "media" list, sorted
 * by page. Crossword entries are also registered as interactive elements of their pages.
 */
public class MediaLoader {

    private static final String TAG = "MediaLoader";

    /**
     * Shared by all loads; prepare writes it and load reads it, both only while holding the
     * MediaLoader class lock.
     */
    private static File baseDir;

    /**
     * Sets the folder that holds all issues; media files an issue does not have itself are looked
     * up there.
     */
    public static synchronized void prepare(File issuesDir) {
        baseDir = issuesDir;
    }

    /** The media of the issue in dir; a store without pages when the issue has no index. */
    public static BookmarkStore load(File dir) {
        File base;
        // Reads the folder under the lock so a concurrent prepare is seen in full; the rest of the
        // load runs without the lock.
        synchronized (MediaLoader.class) {
            base = baseDir;
        }
        PdfFile index;
        try {
            index = new PdfFile(dir);
        } catch (IOException e) {
            Log.w(TAG, "no index in " + dir);
            InteractiveRegistry.getInstance().reset(dir.getPath(), new SparseArray<InteractiveRegistry.PageElements>());
            return new BookmarkStore(dir, base, new JSONArray[0]);
        }

        // One list per page of the index; every entry lands in the list of its 0-based "page".
        JSONArray[] pages = new JSONArray[index.getPageCount()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new JSONArray();
        }
        SparseArray<InteractiveRegistry.PageElements> elements = new SparseArray<InteractiveRegistry.PageElements>();
        try {
            JSONArray articles = index.getArticles();
            for (int i = 0; i < articles.length(); i++) {
                JSONObject a = articles.optJSONObject(i);
                int page = a != null ? a.optInt("page", -1) : -1;
                // Entries that are not objects, or whose page lies outside 0..pageCount-1, are
                // dropped; with 12 pages, page 12 or -1 is skipped.
                if (page < 0 || page >= pages.length) continue;
                // Copies the article through its JSON text, so the added fields do not change the
                // index's own object.
                JSONObject entry = new JSONObject(a.toString());
                entry.put("type", "article");
                addReaderFields(entry);
                pages[page].put(entry);
            }
            JSONArray media = index.getMedia();
            for (int i = 0; i < media.length(); i++) {
                JSONObject m = media.optJSONObject(i);
                int page = m != null ? m.optInt("page", -1) : -1;
                if (page < 0 || page >= pages.length) continue;
                if ("crossword".equals(m.optString("type"))) {
                    InteractiveRegistry.PageElements onPage = elements.get(page);
                    if (onPage == null) {
                        onPage = new InteractiveRegistry.PageElements();
                        elements.put(page, onPage);
                    }
                    // A crossword entry stays in the page's media list as well; the element only
                    // adds it to the registry.
                    onPage.elements.add(new InteractiveElement(InteractiveElement.Type.CROSSWORD, m));
                }
                pages[page].put(m);
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad media in " + dir, e);
        }
        // Replaces the folder's elements after parsing, even when parsing stopped early.
        InteractiveRegistry.getInstance().reset(dir.getPath(), elements);
        return new BookmarkStore(dir, base, pages);
    }

    /**
     * The article screens read an article's "resort" (its section), "subtitle" (its teaser) and
     * "body" (its text as HTML paragraphs); the index names them section, teaser and text.
     */
    private static void addReaderFields(JSONObject article) throws JSONException {
        // Existing reader fields win; an index field is copied only when the reader's name is
        // missing.
        if (!article.has("resort") && article.has("section")) article.put("resort", article.optString("section"));
        if (!article.has("subtitle") && article.has("teaser")) article.put("subtitle", article.optString("teaser"));
        if (!article.has("body") && article.has("text")) {
            StringBuilder body = new StringBuilder();
            // Paragraphs are split at blank lines, and whitespace is allowed between the two line
            // breaks. "A\n\n B" gives "<p>A</p><p>B</p>": each paragraph is trimmed and
            // HTML-escaped, and empty ones are dropped.
            for (String paragraph : article.optString("text").split("\\n\\s*\\n")) {
                if (!paragraph.trim().isEmpty()) body.append("<p>").append(TextUtils.htmlEncode(paragraph.trim())).append("</p>");
            }
            article.put("body", body.toString());
        }
    }
}
