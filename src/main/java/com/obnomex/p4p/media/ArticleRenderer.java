/*
 * Wraps an HTML entry in a complete page and loads it into a WebView. toHtml adds a viewport, a
 * stylesheet whose body font size comes from the chosen label, and the WebViewApp script. render
 * loads that page with the media folder as its base URL, so relative picture and style paths
 * resolve inside that folder.
 */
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

    /**
     * Script of the page that an article screen can drive from the app: font size in pixels (11
     * to 29, in steps of 2), hyphenation, the platform's name as class of the page, the issue's
     * data fields, and pictures that run() puts above the article.
     */
    private static final String WEB_VIEW_APP = "var WebViewApp={data:{},images:[],size:0,"
            + "setAVDataField:function(k,v){this.data[k]=v;},"
            + "addGalleryImage:function(src,desc){this.images.push({src:src,desc:desc});},"
            + "enableHyphenator:function(){document.body.style.webkitHyphens='auto';document.body.style.hyphens='auto';},"
            + "setOS:function(os){document.documentElement.className=String(os).toLowerCase();},"
            + "setFontSize:function(px){this.size=px;document.body.style.fontSize=px+'px';},"
            + "increaseFontSize:function(){this.setFontSize(Math.min(29,(this.size||15)+2));},"
            + "decreaseFontSize:function(){this.setFontSize(Math.max(11,(this.size||15)-2));},"
            + "run:function(){var first=document.body.firstChild;"
            + "for(var i=0;i<this.images.length;i++){var f=document.createElement('figure');"
            + "var img=document.createElement('img');img.src=this.images[i].src;f.appendChild(img);"
            + "if(this.images[i].desc){var c=document.createElement('figcaption');c.textContent=this.images[i].desc;f.appendChild(c);}"
            + "document.body.insertBefore(f,first);}this.images=[];}};";

    /**
     * May be null; the page then loads without a base URL, and relative paths do not reach the
     * media folder.
     */
    private final File mediaDir;
    private final String[] fontSizeLabels;
    /**
     * Used in place of any out-of-range index and not checked itself, so it must lie within
     * fontSizeLabels.
     */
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
        // Example: with five labels, fontIdx 7 or -1 falls back to defaultFontIdx, while 4 is used
        // as given.
        if (fontIdx < 0 || fontIdx >= fontSizeLabels.length) fontIdx = defaultFontIdx;
        // The script sits in the head so WebViewApp exists before anything in the body runs. The
        // label's CSS size applies until setFontSize puts a pixel size inline on the body. Before
        // that, size is 0, so increaseFontSize starts from 15 and gives 17; at 29 it stays at 29.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;margin:16px;font-size:" + fontSizeLabels[fontIdx] + ";}"
                + ".section{text-transform:uppercase;color:#666;}figure{margin:0 0 16px 0;}img{max-width:100%;}"
                + "figcaption{font-size:80%;color:#666;}</style>"
                + "<script>" + WEB_VIEW_APP + "</script></head><body>"
                + entry.getHtml() + "</body></html>";
    }

    public void render(BookmarkStore.HtmlEntry entry, WebView webView, int fontIdx) {
        // The trailing slash makes the folder itself the base, so "img/a.jpg" resolves to a file
        // inside mediaDir and not beside it.
        String base = mediaDir != null ? Uri.fromFile(mediaDir).toString() + "/" : null;
        // The encoding given here matches the meta charset that toHtml writes into the page.
        webView.loadDataWithBaseURL(base, toHtml(entry, fontIdx), "text/html", "utf-8", null);
    }
}
