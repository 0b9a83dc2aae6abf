/*
 * Holds one stored page's raw index and its size in points. It derives the logical page numbers
 * the page occupies by walking the document's earlier pages, counting each wider-than-high page as
 * two. That result is computed on the first request and then cached, so it reflects the document's
 * page list at that moment.
 */
package com.obnomex.pdf.engine;

/**
 * One page of a document, as stored in the file: its raw index and its size in PDF points. A page
 * wider than high is a double page (a spread printed on one sheet) and counts as two logical
 * pages.
 */
public class PdfPage {

    private final Document document;
    private final int index;
    private final int width;
    private final int height;

    /**
     * Filled lazily by getPageIndexes; null until first asked.
     */
    private int[] logicalIndexes;

    public PdfPage(Document document, int index, int width, int height) {
        this.document = document;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    public Document getDocument() {
        return document;
    }

    /** The raw index of the page in the file. */
    public int getIndex() {
        return index;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDoublePage() {
        // A square page counts as single.
        return width > height;
    }

    public boolean isSinglePage() {
        return !isDoublePage();
    }

    /** A single page can share a spread with its neighbour in landscape. */
    public boolean isPairable() {
        return isSinglePage();
    }

    /** The page's id for bookmarks and interactive elements: its raw index. */
    public int getPageId() {
        return index;
    }

    /**
     * The logical page indexes this page covers: one for a single page, two for a double page.
     * They count the pages before it, a double page as two.
     */
    public synchronized int[] getPageIndexes() {
        if (logicalIndexes == null) {
            int start = 0;
            PdfPage[] pages = document != null ? document.getPages() : null;
            // Example: if the pages before index 3 are single, double and single, start = 1 + 2 +
            // 1 = 4, and a double page at index 3 gets {4, 5}. A null slot counts as one page, and
            // without a document start stays 0.
            for (int i = 0; pages != null && i < index && i < pages.length; i++) {
                start += pages[i] == null || pages[i].isSinglePage() ? 1 : 2;
            }
            logicalIndexes = isDoublePage() ? new int[] {start, start + 1} : new int[] {start};
        }
        return logicalIndexes;
    }

    /** The logical pages to go to for this page. */
    public int[] getLogicalIndex() {
        return getPageIndexes();
    }

    /** The printed page numbers, one more than the logical indexes. */
    public int[] getPageNumbers() {
        // Example: logical indexes {4, 5} give printed numbers {5, 6}.
        int[] indexes = getPageIndexes();
        int[] numbers = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            numbers[i] = indexes[i] + 1;
        }
        return numbers;
    }

    @Override
    public String toString() {
        return "PdfPage{" + index + " " + width + "x" + height + "}";
    }
}
