/*
 * Builds a one-line label for a document from its profile name, its date as year-month-day in the
 * US locale, and its id.
 */
package com.obnomex.epaper.util;

import com.obnomex.p4p.model.Document;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Short descriptions of documents for tracking.
 */
public class DocumentUtils {

    /** "<profile name> <yyyy-MM-dd> (<id>)". */
    public static String describe(Document document) {
        // A document without a profile gets an empty name, so its label then begins with a space.
        String profile = document.getProfile() != null ? document.getProfile().getName() : "";
        return profile + " " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(document.getDate()) + " (" + document.getId() + ")";
    }
}
