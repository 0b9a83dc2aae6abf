/*
 * Describes one pager position and numbers its pages: consecutive PDF items are built with each
 * startIndex taken from the previous item's getNextStartIndex, so logical indexes and page numbers
 * run on without gaps across spreads. Custom items sit outside that count and only record the page
 * numbers they belong to.
 */
package com.obnomex.pdf.engine;

/**
 * One position of the reader's pager: a page, two pages side by side (a spread in landscape), or
 * a custom page that the reader supplies itself (for example an advert between two pages).
 * Logical indexes count double pages twice; page numbers are the logical indexes plus one.
 */
public class PageItem {

    /** First entry of a custom item's index arrays. */
    public static final int CUSTOM_PAGE = -1000;

    private final PdfPage firstPage;
    private final PdfPage secondPage;
    private final int[] rawIndexes;
    private final int[] logicalIndexes;
    private final int[] pageNumbers;
    private final int nextStartIndex;
    private final boolean custom;

    /** One page; startIndex is its first logical index. */
    public PageItem(PdfPage page, int startIndex) {
        this(page, null, startIndex);
    }

    /** Two pages side by side; startIndex is the first logical index. */
    public PageItem(PdfPage first, PdfPage second, int startIndex) {
        firstPage = first;
        secondPage = second;
        custom = false;
        // A double page takes two logical indexes, e.g. a double first page and a single second
        // page with startIndex 4 give count 3, logical indexes {4, 5, 6}, page numbers {5, 6, 7}
        // and a next start of 7. first must not be null.
        int count = (first.isDoublePage() ? 2 : 1) + (second == null ? 0 : second.isDoublePage() ? 2 : 1);
        // Raw indexes keep one entry per PDF page, whether it is single or double.
        rawIndexes = second == null ? new int[] {first.getIndex()} : new int[] {first.getIndex(), second.getIndex()};
        logicalIndexes = new int[count];
        pageNumbers = new int[count];
        for (int i = 0; i < count; i++) {
            logicalIndexes[i] = startIndex + i;
            pageNumbers[i] = startIndex + i + 1;
        }
        nextStartIndex = startIndex + count;
    }

    /**
     * A custom page. customId tells custom pages apart, pages are the page numbers it belongs to
     * (an advert after page 4 has {4}), and position is its own number among them. Its raw and
     * logical indexes are {CUSTOM_PAGE, customId, position}.
     */
    public PageItem(int customId, int[] pages, int position) {
        firstPage = null;
        secondPage = null;
        custom = true;
        rawIndexes = new int[] {CUSTOM_PAGE, customId, position};
        // The logical index array is the very same array object as the raw one.
        logicalIndexes = rawIndexes;
        pageNumbers = pages;
        nextStartIndex = position;
    }

    public boolean isCustomPage() {
        return custom;
    }

    public PdfPage getFirstPage() {
        return firstPage;
    }

    public PdfPage getSecondPage() {
        return secondPage;
    }

    /**
     * The getters return the item's own arrays, so a caller that changes one changes the item.
     */
    public int[] getRawPageIndexes() {
        return rawIndexes;
    }

    public int[] getLogicalPageIndexes() {
        return logicalIndexes;
    }

    public int[] getPageNumbers() {
        return pageNumbers;
    }

    /** The logical index the item after this one starts with. */
    public int getNextStartIndex() {
        return nextStartIndex;
    }

    /** The pages of the item: the raw indexes of its pages, for a custom page the pages given to it. */
    public int[] getPages() {
        return custom ? pageNumbers : rawIndexes;
    }

    /** What a custom page shows: its own number (the position given to it); null for PDF pages. */
    public Object getData() {
        // Reads the position entry of the raw index array, e.g. 2 for {CUSTOM_PAGE, 7, 2}.
        return custom ? Integer.valueOf(rawIndexes[2]) : null;
    }
}
