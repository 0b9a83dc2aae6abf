/*
 * Callback for a page written to a file. An implementation may override either method, since the
 * default onFileExported forwards to onPageSaved.
 */
package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page has been written to a file, with null when that failed. It is told on the
 * renderer's thread.
 */
public interface ExportListener {

    default void onFileExported(File file, int pageIndex, int pageCount) {
        onPageSaved(file, pageIndex, pageCount);
    }

    /** Another name of onFileExported. */
    default void onPageSaved(File file, int pageIndex, int pageCount) {
    }
}
