/*
 * A page source with one picture, whose "file" name the inherited file helper turns into a File.
 */
package com.obnomex.p4p.media.source;

import com.obnomex.p4p.media.BookmarkStore;

import org.json.JSONObject;

import java.io.File;

/**
 * One picture ("image" with a "file").
 */
public class SingleFileSource extends PageSource {

    public SingleFileSource(BookmarkStore store, JSONObject json, int rawPageIdx, int mediaIdx) {
        super(store, json, rawPageIdx, mediaIdx);
    }

    public File getFile() {
        return file("file");
    }
}
