/*
 * Exposes a gallery entry's "files" as File objects through the inherited resolveFile, and its
 * "captions" and "tags" as string arrays cut to the number of files.
 */
package com.obnomex.p4p.media.source;

import com.obnomex.p4p.media.BookmarkStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * A gallery of pictures ("gallery" with "files"); each picture may have a caption ("captions")
 * and a tag ("tags").
 */
public class MultiFileSource extends PageSource {

    public MultiFileSource(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
        super(store, json, rawPageIdx, mediaIdx);
    }

    /**
     * Keeps the order of "files" and sends each name through resolveFile; returns null when the
     * entry has no such array.
     */
    public File[] getFiles() {
        JSONArray names = json.optJSONArray("files");
        if (names == null) return null;
        File[] files = new File[names.length()];
        for (int i = 0; i < files.length; i++) {
            files[i] = resolveFile(names.optString(i));
        }
        return files;
    }

    /** The caption of each picture, null for none. */
    public String[] getPageKeys() {
        return strings("captions");
    }

    public String[] getPageTags() {
        return strings("tags");
    }

    /**
     * The length is the smaller of the list length and the file count, so 3 captions for 2 files
     * give 2. A missing list gives an empty array, and JSON null items become null rather than
     * text.
     */
    private String[] strings(String name) {
        JSONArray list = json.optJSONArray(name);
        int count = list != null ? list.length() : 0;
        File[] files = getFiles();
        if (files != null) count = Math.min(count, files.length);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = list.isNull(i) ? null : list.optString(i);
        }
        return out;
    }
}
