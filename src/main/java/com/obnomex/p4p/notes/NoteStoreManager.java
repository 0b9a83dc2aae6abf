/*
 * Hands out one file-backed NoteStore per notes id under the app's files folder and caches it, so
 * every caller of openStore for an id shares one object. FileNoteStore reuses MemoryNoteStore's
 * map and thumbnail writing, reads bookmarks.json when it is built and rewrites that file through
 * the changed hook after every change. init must run before getInstance returns anything but null.
 */
package com.obnomex.p4p.notes;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored bookmarks of the issues, one store per notes id, in the app's files
 * (notes/&lt;id&gt;/bookmarks.json and the thumbnails beside it).
 */
public class NoteStoreManager {

    private static final String TAG = "NoteStoreManager";

    private static NoteStoreManager instance;

    private final File root;
    private final Map<String, NoteStore> stores = new HashMap<String, NoteStore>();

    private NoteStoreManager(File root) {
        this.root = root;
    }

    /** Sets up the manager for the app of context; later calls for the same app keep it. */
    public static synchronized void init(Context context) {
        File root = new File(context.getFilesDir(), "notes");
        // A new manager is made only when the files folder differs; otherwise the cached stores
        // stay.
        if (instance == null || !instance.root.equals(root)) {
            instance = new NoteStoreManager(root);
        }
    }

    /** Null before init. */
    public static synchronized NoteStoreManager getInstance() {
        return instance;
    }

    /** The store of notesId, read from the files on first use. */
    public synchronized NoteStore openStore(String notesId) {
        NoteStore store = stores.get(notesId);
        if (store == null) {
            // Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_', e.g. "abc/12:3" gives
            // the folder "abc_12_3".
            store = new FileNoteStore(new File(root, notesId.replaceAll("[^A-Za-z0-9._-]", "_")));
            stores.put(notesId, store);
        }
        return store;
    }

    /** A note store that writes its bookmarks to a folder on every change. */
    static class FileNoteStore extends MemoryNoteStore {
        private final File file;

        FileNoteStore(File dir) {
            super(dir);
            file = new File(dir, "bookmarks.json");
            try {
                // Reads the whole list at construction; the thumbnails are not read until they are
                // used.
                JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    int page = o.getInt("page");
                    // The same "<page>.png" naming as MemoryNoteStore, so thumbnails written
                    // earlier are found again.
                    bookmarks.put(page, new Bookmark(o.getString("id"), page, new File(dir, page + ".png"), o.optLong("created")));
                }
            } catch (IOException | JSONException e) {
                // A missing file comes as an IOException and gives an empty store; a malformed
                // file also drops the entries read before the error.
                bookmarks.clear();
            }
        }

        @Override
        protected void changed() {
            // The whole list is rewritten on every change, from the in-memory map.
            JSONArray list = new JSONArray();
            try {
                for (int i = 0; i < bookmarks.size(); i++) {
                    Bookmark b = bookmarks.valueAt(i);
                    list.put(new JSONObject().put("id", b.getId()).put("page", b.getPageIndex()).put("created", b.getCreated()));
                }
                // The folder may not exist yet for a store that had no file.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // A failed write is only logged; the in-memory change stays and the file keeps its
                // earlier content.
                Log.w(TAG, "cannot store " + file, e);
            }
        }
    }
}
