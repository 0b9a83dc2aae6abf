/*
 * Tracks the ids of auto-downloaded documents as a string set in private preferences. Registering
 * with autoDownload adds the id; registering without it removes the id.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps, across starts, which documents the auto download loaded (by document id), in the
 * preferences of the download context.
 */
public class DownloadRegistry {

    private static final String PREFS = "p4p_downloads";
    private static final String KEY_AUTO = "autoDownloadIds";

    /** Notes the document's download as one of the auto download (autoDownload) or the user's. */
    public synchronized void register(int documentId, boolean autoDownload, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copies the stored set, because the set SharedPreferences returns must not be changed in
        // place.
        Set<String> ids = new HashSet<String>(prefs.getStringSet(KEY_AUTO, new HashSet<String>()));
        boolean changed = autoDownload ? ids.add(String.valueOf(documentId)) : ids.remove(String.valueOf(documentId));
        // Example: registering id 42 as auto twice writes only once, because the second add finds
        // "42" already there and changes nothing.
        if (changed) {
            prefs.edit().putStringSet(KEY_AUTO, ids).apply();
        }
    }
}
