/*
 * Flattens HTML text into one line for e-mail subjects with Android's Html parser.
 */
package com.obnomex.util;

import android.text.Html;

/**
 * Small text helpers.
 */
public class StringUtils {

    /**
     * The text as one line for an e-mail subject: markup removed, entities resolved, line breaks
     * and runs of blanks turned into single spaces. An empty string for null.
     */
    public static String cleanSubject(String text) {
        if (text == null) return "";
        String plain = Html.fromHtml(text.replace("\n", " ")).toString();
        // Non-breaking spaces are replaced first because \s does not match them; \s+ then also
        // collapses the breaks that block tags such as <p> leave.
        return plain.replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
    }
}
