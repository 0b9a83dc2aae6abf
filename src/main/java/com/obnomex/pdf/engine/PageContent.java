/*
 * Base of the fragments the reader's pager shows, each tied to one PageItem that it looks up by
 * position from the reader activity and then keeps. The pager adapter can ask getItemPosition
 * where that item now stands, if anywhere, and the reader calls the enter, leave, render and back
 * hooks, which do nothing here.
 */
package com.obnomex.pdf.engine;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * A position of the reader's pager: a fragment showing one page item. Its argument
 * "pageFragmentIdx" is the item's position when the fragment was made; the item is kept from then
 * on, so the fragment finds its position again after items were removed.
 */
public abstract class PageContent extends Fragment {

    public static final String ARG_INDEX = "pageFragmentIdx";

    private PageItem item;

    /** The item shown, or null when the reader does not have it. */
    public PageItem getItem() {
        // Looked up only once: after the first successful lookup the same item is returned even if
        // the reader's list has changed since.
        if (item == null && getArguments() != null && PdfReaderActivity.getInstance() != null) {
            item = PdfReaderActivity.getInstance().getPageAt(getArguments().getInt(ARG_INDEX, -1));
        }
        return item;
    }

    public PageItem getPageItem() {
        return getItem();
    }

    /** The item's position in items, or PagerAdapter.POSITION_NONE when it is not there any more. */
    public int getItemPosition(List<PageItem> items) {
        PageItem it = getItem();
        // indexOf uses equals, which PageItem does not override, so the same object must still be
        // in the list; e.g. an item made at position 3 is found at 2 after an earlier item was
        // removed.
        int position = it != null && items != null ? items.indexOf(it) : -1;
        return position >= 0 ? position : PagerAdapter.POSITION_NONE;
    }

    /** This page became the current one; previous was it before (may be null). */
    public void onPageEntered(PageContent previous) {
    }

    /** This page is not the current one any more; next is. */
    public void onPageLeft(PageContent next) {
    }

    /** Draws the page again after delayMs (a page without drawing of its own ignores it). */
    public void scheduleRender(int delayMs) {
    }

    /** Back was pressed on this page; true when the page used it. */
    public boolean handleBackPressed() {
        return false;
    }
}
