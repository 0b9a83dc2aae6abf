/*
 * Process-wide holder of the open issue's interactive elements, keyed by page id. reset replaces
 * the map and the document path together under the lock, so a reader calling getElements sees
 * either the old issue or the new one, never a mix. Elements of a previous issue never survive a
 * reset, because the map is swapped rather than merged. getElements hands out the held
 * PageElements objects themselves, not copies.
 */
package com.obnomex.pdf.interactive.registry;

import android.util.SparseArray;

import com.obnomex.pdf.interactive.InteractiveElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The interactive elements of the open issue, by page id. The media loader fills it when it reads
 * an issue.
 */
public class InteractiveRegistry {

    /** The elements of one page. */
    public static class PageElements {
        public final List<InteractiveElement> elements = new ArrayList<InteractiveElement>();
    }

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final InteractiveRegistry instance = new InteractiveRegistry();

    private String documentPath;
    private SparseArray<PageElements> pages = new SparseArray<PageElements>();

    public static InteractiveRegistry getInstance() {
        return instance;
    }

    /** The elements on the page, or null when it has none. */
    public synchronized PageElements getElements(int pageId) {
        return pages.get(pageId);
    }

    /** The path of the issue whose elements are held, or null. */
    public synchronized String getDocumentPath() {
        return documentPath;
    }

    /**
     * Whether the user is working on an element outside the reader. This library has no screen
     * for that (elements only change the keyboard mode of their page), so there is never one.
     */
    public synchronized boolean hasOpenSessions() {
        return false;
    }

    /** Holds the elements of the issue at documentPath from now on; (null, null) empties it. */
    public synchronized void reset(String documentPath, SparseArray<PageElements> elements) {
        this.documentPath = documentPath;
        // A null map becomes an empty one, so getElements needs no null check and returns null for
        // every page.
        this.pages = elements != null ? elements : new SparseArray<PageElements>();
    }
}
