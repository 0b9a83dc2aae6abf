/*
 * Opens a named folder under the app's cache directory and makes a store for it that holds the
 * language and key it was opened with. Each open call replaces the store kept in current.
 */
package com.obnomex.p4p.data;

import com.obnomex.p4p.App;

import java.io.File;

/**
 * The per-user cache folder, opened when a user becomes active; its files are encrypted with the
 * user's key.
 */
public class CacheStore {

    private static CacheStore current;

    protected final File dir;
    protected final String language;
    protected final byte[] key;

    protected CacheStore(File dir, String language, byte[] key) {
        this.dir = dir;
        this.language = language;
        this.key = key;
    }

    public static synchronized CacheStore open(String name, String language, byte[] key) {
        File dir = new File(App.get().getCacheDir(), name);
        // Creates missing parent folders too; a folder left from an earlier open is reused as it
        // is.
        dir.mkdirs();
        current = new CacheStore(dir, language, key);
        return current;
    }
}
