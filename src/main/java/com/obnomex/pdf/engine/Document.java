/*
 * Abstracts a readable document so the reader and PageRenderer can count, open, render and close
 * it without knowing whether it is one PDF or one file per page; it also serves as the search
 * source. PageRenderer calls setPage and then renderPatch for one page while holding a lock on the
 * object, so an implementation sees those two calls together.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchSource;

import java.io.File;

/**
 * A PDF file the reader shows: a single PDF (PDFCore) or an issue of one PDF per page
 * (SplitPdfDocument). Its text can be searched when it has any.
 */
public interface Document extends SearchSource {

    int getPageCount();

    /** Opens the file and reads its pages; false when it cannot be read. */
    boolean open();

    /** The page the user looks at, so it can be kept ready. */
    void setPage(int pageIndex);

    /** Stops a running render. */
    void cancel();

    PdfPage[] getPages();

    /**
     * Renders a patch of the page into bitmap: the page is scaled to pageWidth x pageHeight and
     * the patch starts at (patchX, patchY) of that. The pageX and pageY offsets shift the page.
     */
    boolean renderPatch(int pageIndex, Bitmap bitmap, int pageX, int pageWidth, int pageY, int pageHeight,
                        int patchX, int patchY);

    String getPath();

    /** With keepInCache the file stays open for a reader that opens it again. */
    void close(boolean keepInCache);

    File getDirectory();

    boolean needsPassword();

    /**
     * PageRenderer only calls this with 0 <= index < getPageCount().
     */
    PdfPage getPage(int index);

    /** Whether the file carries text that findText can search. */
    default boolean hasText() {
        return false;
    }

    /** Whether the file carries its own layout of text blocks for the page layout manager. */
    default boolean hasPageLayout() {
        return false;
    }
}
