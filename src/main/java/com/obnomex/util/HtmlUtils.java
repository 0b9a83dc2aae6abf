/*
 * Both helpers work on raw strings: getTagContent scans a lower-cased copy for an element by name
 * and cuts the original text at the same offsets, and toPlainText lets Android's Html parser drop
 * the markup and then tidies the whitespace.
 */
package com.obnomex.util;

import android.text.Html;

import java.util.Locale;

/**
 * Reads text out of HTML snippets (article bodies and captions).
 */
public class HtmlUtils {

    /**
     * The content of the first element tag in html, e.g. "Foto: dpa" for tag "image" in
     * "&lt;p&gt;Text&lt;/p&gt;&lt;image src=\"a.jpg\"&gt;Foto: dpa&lt;/image&gt;"; null when html is
     * null or has no such element. Tag names match without regard to case.
     */
    public static String getTagContent(String html, String tag) {
        if (html == null || tag == null) return null;
        // The searches run on the lower-cased copy while the result is cut from html, so the
        // content keeps its case.
        String lower = html.toLowerCase(Locale.ROOT);
        String name = tag.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int open = lower.indexOf("<" + name, from);
            if (open < 0) return null;
            int after = open + name.length() + 1;
            // "<imageset" is not an "<image" element
            if (after < lower.length() && (Character.isLetterOrDigit(lower.charAt(after)) || lower.charAt(after) == '_')) {
                from = after;
                continue;
            }
            // The opening tag ends at the next '>', past any attributes.
            int openEnd = lower.indexOf('>', after);
            if (openEnd < 0) return null;
            // A self-closing tag such as <image/> has empty content.
            if (lower.charAt(openEnd - 1) == '/') return "";
            // The content ends at the first closing tag of that name, so a nested element with the
            // same name cuts it short; with no closing tag the rest of html is returned.
            int close = lower.indexOf("</" + name, openEnd + 1);
            return close < 0 ? html.substring(openEnd + 1) : html.substring(openEnd + 1, close);
        }
    }

    /**
     * The text html shows, without markup and with entities resolved; runs of blanks become one
     * space and there are at most two line breaks in a row. An empty string for null.
     */
    public static String toPlainText(String html) {
        if (html == null) return "";
        // fromHtml leaves non-breaking spaces and an object character for each image; the first
        // become spaces and the second are dropped.
        String text = Html.fromHtml(html).toString();
        // Order matters: blanks are merged first so the spaces around line breaks can be trimmed,
        // then three or more breaks become two, e.g. "a \n\n\n b" gives "a\n\nb".
        return text.replace('\u00A0', ' ')
                .replace("\uFFFC", "")
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" *\\n *", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }
}
