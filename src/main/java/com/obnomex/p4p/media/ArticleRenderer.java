package com.obnomex.p4p.media;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows an HTML entry (an article) in a WebView, in one of the reader's font sizes. Pictures and
 * styles are looked up in the media folder.
 */
public class ArticleRenderer {

    private final File mediaDir;
    private final String[] fontSizeLabels;
    private final int defaultFontIdx;

    /**
     * fontSizeLabels are CSS font sizes such as "130%"; defaultFontIdx picks one of them. The
     * context is the reader's; the WebView it renders into has its own.
     */
    public ArticleRenderer(Context context, File mediaDir, String[] fontSizeLabels, int defaultFontIdx) {
        this.mediaDir = mediaDir;
        this.fontSizeLabels = fontSizeLabels;
        this.defaultFontIdx = defaultFontIdx;
    }

    /** The page for entry at the font size fontIdx (the default one when out of range). */
    private String toHtml(BookmarkStore.HtmlEntry entry, int fontIdx) {
        if (fontIdx < 0 || fontIdx >= fontSizeLabels.length) fontIdx = defaultFontIdx;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;margin:16px;font-size:" + fontSizeLabels[fontIdx] + ";}"
                + ".section{text-transform:uppercase;color:#666;}</style></head><body>"
                + entry.getHtml() + "</body></html>";
    }

    public void render(BookmarkStore.HtmlEntry entry, WebView webView, int fontIdx) {
        String base = mediaDir != null ? Uri.fromFile(mediaDir).toString() + "/" : null;
        webView.loadDataWithBaseURL(base, toHtml(entry, fontIdx), "text/html", "utf-8", null);
    }
}
