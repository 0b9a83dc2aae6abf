/*
 * A LinearSnapHelper that, with a PagedLinearLayoutManager, snaps to the first item of the current
 * page, so scrolling settles with that page's first view at the start edge after the padding. With
 * other layout managers the snap view comes from LinearSnapHelper. The snap distance on each axis
 * that can scroll is the target's decorated start minus the start padding, and zero on an axis
 * that cannot. Orientation helpers are created on first use and then reused, tied to the layout
 * manager passed at that time.
 */
package com.obnomex.epaper.gui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;

public class PagedSnapHelper extends LinearSnapHelper {

    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;

    private OrientationHelper getHorizontalHelper(
            RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(
            RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    /**
     * Positive when the view starts after the padding, so scrolling by this amount brings the
     * view's start to the padding edge.
     */
    private int distanceToPageStart(View childView, OrientationHelper helper) {
        return helper.getDecoratedStart(childView) - helper.getStartAfterPadding();
    }

    /**
     * Looks up the current page's first item through the manager's own mapping of positions to
     * child indices.
     */
    private View findCurrentPageView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof PagedLinearLayoutManager) {
            PagedLinearLayoutManager managerPaged = (PagedLinearLayoutManager) layoutManager;
            return managerPaged.findViewByPosition(managerPaged.firstItemOnPage(managerPaged.getCurrentPage()));
        }
        return super.findSnapView(layoutManager);
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToPageStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToPageStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof PagedLinearLayoutManager) {
            OrientationHelper helper;
            // The paged manager always reports horizontal scrolling, so the horizontal helper is
            // picked for it.
            if (layoutManager.canScrollHorizontally()) {
                helper = getHorizontalHelper(layoutManager);
            } else {
                helper = getVerticalHelper(layoutManager);
            }

            return findCurrentPageView(layoutManager, helper);
        }
        return super.findSnapView(layoutManager);
    }
}
