/*
 * Holds one bookmark per logical page in a SparseArray and writes each thumbnail as "<page>.png"
 * into its folder. Every change to the set calls changed, which does nothing here and lets a
 * subclass save the set. The public methods are synchronized on the store.
 */
package com.obnomex.p4p.notes;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bookmarks kept while the reader runs; their thumbnails are files in the app's cache folder.
 */
public class MemoryNoteStore implements NoteStore {

    /**
     * Keyed by page index, so a page holds at most one bookmark.
     */
    protected final SparseArray<Bookmark> bookmarks = new SparseArray<Bookmark>();
    protected final File thumbDir;

    public MemoryNoteStore() {
        // A random folder name gives each store its own folder in the cache, so two stores never
        // share thumbnails.
        this(new File(App.get().getCacheDir(), "notes-" + UUID.randomUUID()));
    }

    protected MemoryNoteStore(File thumbDir) {
        this.thumbDir = thumbDir;
    }

    @Override
    public synchronized Bookmark addBookmark(Bitmap thumbnail, int pageIndex) {
        Bookmark b = bookmarks.get(pageIndex);
        // An existing bookmark is reused, keeping its id and creation time; only the picture is
        // replaced.
        if (b == null) {
            b = new Bookmark(UUID.randomUUID().toString(), pageIndex, new File(thumbDir, pageIndex + ".png"),
                    System.currentTimeMillis());
        }
        // A failed write returns null before the put, so a new bookmark is not added; a null
        // thumbnail adds the bookmark without writing a file.
        if (thumbnail != null && !writeThumbnail(thumbnail, b.getThumbnail())) {
            return null;
        }
        bookmarks.put(pageIndex, b);
        // Called only after the set has changed, so a subclass saves the state that includes this
        // bookmark.
        changed();
        return b;
    }

    @Override
    public synchronized Bookmark findBookmark(String id, int pageIndex) {
        if (id == null) return bookmarks.get(pageIndex);
        for (int i = 0; i < bookmarks.size(); i++) {
            // When an id is given, pageIndex plays no part.
            if (id.equals(bookmarks.valueAt(i).getId())) return bookmarks.valueAt(i);
        }
        return null;
    }

    @Override
    public synchronized void removeBookmark(int pageIndex) {
        Bookmark b = bookmarks.get(pageIndex);
        if (b != null) {
            bookmarks.remove(pageIndex);
            // The result of the delete is ignored; a thumbnail that was never written is simply
            // absent.
            b.getThumbnail().delete();
            changed();
        }
    }

    @Override
    public synchronized boolean hasBookmark(int pageIndex) {
        return bookmarks.get(pageIndex) != null;
    }

    /** Hook for stores that keep their bookmarks: the set has changed. */
    protected void changed() {
    }

    private static boolean writeThumbnail(Bitmap thumbnail, File file) {
        // Creates the folder first, since it may not exist before the first thumbnail.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
