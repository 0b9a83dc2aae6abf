/*
 * Hooks both nested scroll callbacks and, after the default handling, checks whether a fling (a
 * TYPE_NON_TOUCH scroll) keeps pushing the bar past an edge. An offset of 0 means fully expanded;
 * minus the total scroll range means fully collapsed. A fling still moving toward an edge the bar
 * has already reached is stopped on its target view, while touch scrolls pass through unchanged.
 */
package com.obnomex.uilib;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * AppBarLayout behavior that ends a fling of the scrolling list once the app bar has reached its
 * fully expanded or fully collapsed edge, so the bar does not jump back while the fling runs on.
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
        super();
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                type, consumed);
        // Only the distance that was not consumed is checked after a scroll; before a scroll, the
        // requested dy is checked.
        stopFlingAtEdge(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy,
                                  int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopFlingAtEdge(dy, child, target, type);
    }

    private void stopFlingAtEdge(int dy, AppBarLayout child, View target, int type) {
        if (type != ViewCompat.TYPE_NON_TOUCH) {
            return;
        }
        int offset = getTopAndBottomOffset();
        // With a total scroll range of 200, an offset of -200 and dy 15 (further toward collapse)
        // stops the fling, while an offset of -120 lets it run.
        if ((dy < 0 && offset == 0) || (dy > 0 && offset == -child.getTotalScrollRange())) {
            ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
        }
    }
}
