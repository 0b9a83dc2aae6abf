/*
 * A pager fragment whose view is a PdfView; zoom, back and redraw calls are passed on to that view
 * while it exists. A redraw requested before the view is created is remembered and scheduled once
 * onCreateView runs. Link items come from the reader activity's bookmarks for a raw page index.
 */
package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.Collections;
import java.util.List;

/**
 * A pager position that shows the pages of its item, drawn by a PdfView.
 */
public class RenderedPage extends PageContent {

    private PdfView pdfView;
    /**
     * -1 means no redraw is waiting; only the latest requested delay is kept.
     */
    private int pendingRenderDelay = -1;

    public static RenderedPage newInstance(int position) {
        RenderedPage page = new RenderedPage();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, position);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pdfView = new PdfView(inflater.getContext(), this);
        if (pendingRenderDelay >= 0) {
            pdfView.scheduleRender(pendingRenderDelay);
            pendingRenderDelay = -1;
        }
        return pdfView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so later calls store a pending delay or do nothing, instead of reaching a
        // destroyed view.
        pdfView = null;
        super.onDestroyView();
    }

    public PdfView getPdfView() {
        return pdfView;
    }

    @Override
    public void scheduleRender(int delayMs) {
        if (pdfView != null) {
            pdfView.scheduleRender(delayMs);
        } else {
            pendingRenderDelay = delayMs;
        }
    }

    /** The items placed on the page (raw index); empty when the issue has no media. */
    public List<BookmarkStore.Item> getLinkItems(int rawPageIndex) {
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // Gives an empty list when the reader is gone or returns null, so callers can iterate
        // directly.
        List<BookmarkStore.Item> items = reader != null ? reader.getBookmarksForPage(rawPageIndex) : null;
        return items != null ? items : Collections.<BookmarkStore.Item>emptyList();
    }

    public void zoomIn() {
        if (pdfView != null) pdfView.zoomIn();
    }

    public void zoomOut() {
        if (pdfView != null) pdfView.zoomOut();
    }

    @Override
    public boolean handleBackPressed() {
        // Without a view this returns false, letting the back press go on to other handlers.
        return pdfView != null && pdfView.handleBackPressed();
    }
}
