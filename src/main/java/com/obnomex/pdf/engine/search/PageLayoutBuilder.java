package com.obnomex.pdf.engine.search;

import android.text.TextUtils;

import com.obnomex.pdf.engine.Document;
import com.obnomex.pdf.engine.PdfFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The text layout of an issue, page by page, built from the index (its articles: section,
 * title, teaser and text), so the issue can be searched even when its PDF files carry no text.
 */
public class PageLayoutBuilder implements SearchSource {

    private static final int CONTEXT_CHARS = 40;

    private final String[] pageTexts;

    /**
     * source names the index: a PdfFile, an index file or an issue folder; anything else (such as
     * the reader's render settings) means the index in the document's folder.
     */
    public PageLayoutBuilder(Object source, Document document) {
        PdfFile index = null;
        try {
            if (source instanceof PdfFile) {
                index = (PdfFile) source;
            } else if (source instanceof File && ((File) source).isFile()) {
                index = new PdfFile(((File) source).getParentFile(), (File) source);
            } else if (source instanceof File) {
                index = new PdfFile((File) source);
            } else if (document != null && document.getDirectory() != null) {
                index = new PdfFile(document.getDirectory());
            }
        } catch (IOException e) {
            index = null;
        }
        int pages = document != null ? document.getPageCount() : index != null ? index.getPageCount() : 0;
        pageTexts = new String[Math.max(0, pages)];
        if (index != null) {
            StringBuilder[] texts = new StringBuilder[pageTexts.length];
            JSONArray articles = index.getArticles();
            for (int i = 0; i < articles.length(); i++) {
                JSONObject a = articles.optJSONObject(i);
                int page = a != null ? a.optInt("page", -1) : -1;
                if (page < 0 || page >= texts.length) continue;
                if (texts[page] == null) texts[page] = new StringBuilder();
                for (String field : new String[] {"section", "title", "teaser", "text"}) {
                    String value = a.optString(field, "");
                    if (!value.isEmpty()) texts[page].append(value).append('\n');
                }
            }
            for (int i = 0; i < texts.length; i++) {
                pageTexts[i] = texts[i] != null ? texts[i].toString() : "";
            }
        }
    }

    /** Whether the index has any text to search. */
    public boolean isAvailable() {
        for (String t : pageTexts) {
            if (t != null && !t.isEmpty()) return true;
        }
        return false;
    }

    private String getPageText(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pageTexts.length && pageTexts[pageIndex] != null ? pageTexts[pageIndex] : "";
    }

    /** Searches without regard to case, page by page, and tells query after each page. */
    @Override
    public SearchResult findText(String text, SearchQuery query) {
        SearchResult result = new SearchResult(text);
        if (text == null || text.trim().isEmpty()) {
            result.setComplete(true);
            if (query != null) query.notifyResult(result);
            return result;
        }
        String needle = text.trim().toLowerCase(Locale.GERMAN);
        for (int page = 0; page < pageTexts.length; page++) {
            if (query != null && query.isCancelled()) return result;
            List<SearchHit> before = result.getHits();
            String pageText = getPageText(page);
            String haystack = pageText.toLowerCase(Locale.GERMAN);
            int at = haystack.indexOf(needle);
            boolean found = false;
            while (at >= 0) {
                result.addHit(new SearchHit(page, at, context(pageText, at, needle.length())));
                found = true;
                at = haystack.indexOf(needle, at + needle.length());
            }
            if (found && query != null) query.notifyUpdate(result, before, result.getHits());
        }
        result.setComplete(true);
        if (query != null) query.notifyResult(result);
        return result;
    }

    private static String context(String text, int at, int length) {
        int from = Math.max(0, at - CONTEXT_CHARS);
        int to = Math.min(text.length(), at + length + CONTEXT_CHARS);
        String pre = text.substring(from, at).replace('\n', ' ');
        String match = text.substring(at, at + length);
        String post = text.substring(at + length, to).replace('\n', ' ');
        return (from > 0 ? "…" : "") + TextUtils.htmlEncode(pre) + "<b>" + TextUtils.htmlEncode(match) + "</b>"
                + TextUtils.htmlEncode(post) + (to < text.length() ? "…" : "");
    }
}
