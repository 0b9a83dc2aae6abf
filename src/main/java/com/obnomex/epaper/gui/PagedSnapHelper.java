package com.obnomex.epaper.gui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.h_2;
import androidx.recyclerview.widget.j_2;

/**
 * Snaps a PagedLinearLayoutManager to its current page's first item; other managers get the
 * default behaviour.
 */
public class PagedSnapHelper extends h_2 {

    private j_2 verticalHelper;
    private j_2 horizontalHelper;

    private j_2 getHorizontalHelper(
            RecyclerView.o layoutManager) {
        // Created for the first manager passed and reused afterwards, even for a different
        // manager.
        if (horizontalHelper == null) {
            horizontalHelper = j_2.a(layoutManager);
        }
        return horizontalHelper;
    }

    private j_2 getVerticalHelper(
            RecyclerView.o layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = j_2.c(layoutManager);
        }
        return verticalHelper;
    }

    private int distanceToPageStart(View childView, j_2 helper) {
        return helper.g(childView) - helper.m();
    }

    private View findCurrentPageView(RecyclerView.o layoutManager, j_2 helper) {
        if (layoutManager instanceof PagedLinearLayoutManager) {
            PagedLinearLayoutManager managerPaged = (PagedLinearLayoutManager) layoutManager;
            // The page switch already happens while scrolling past half the view, so snapping
            // returns to the current page's start.
            View v = managerPaged.M(managerPaged.firstItemOnPage(managerPaged.getCurrentPage()));
            return v;
        }
        return super.h(layoutManager);
    }

    @Override
    public void b(RecyclerView recyclerView) {
        super.b(recyclerView);
    }

    @Override
    public int[] c(RecyclerView.o layoutManager, View targetView) {
        // Only an axis the manager scrolls on gets a distance; PagedLinearLayoutManager scrolls
        // only horizontally, so out[1] stays 0.
        int[] out = new int[2];
        if (layoutManager.u()) {
            out[0] = distanceToPageStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.v()) {
            out[1] = distanceToPageStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View h(RecyclerView.o layoutManager) {
        // For the paged manager the helper choice does not change the result.
        if (layoutManager instanceof PagedLinearLayoutManager) {
            j_2 helper;
            if (layoutManager.u()) {
                helper = getHorizontalHelper(layoutManager);
            } else {
                helper = getVerticalHelper(layoutManager);
            }

            return findCurrentPageView(layoutManager, helper);
        }
        return super.h(layoutManager);
    }
}
