/*
 * Lets code turn off finger-dragging of an AppBarLayout placed in a CoordinatorLayout. attachTo
 * puts a new FixAppBarLayoutBehavior, holding this callback, on the bar's layout params. From then
 * on, the behavior asks canDrag, which returns the dragEnabled flag that setDraggableAndExpanded
 * sets.
 */
package com.obnomex.uilib;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarDragCallback extends AppBarLayout.Behavior.DragCallback  {
    protected AppBarLayout appBarLayout;

    protected boolean dragEnabled = true;

    public AppBarDragCallback(AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
    }

    /**
     * Returns null if the bar or its params are null, or if any step throws, for example when the
     * params are not CoordinatorLayout params and the cast fails.
     */
    public static AppBarDragCallback attachTo(AppBarLayout appBarLayout) {
        try {
            if (appBarLayout != null && appBarLayout.getLayoutParams() != null) {
                AppBarDragCallback drag = new AppBarDragCallback(appBarLayout);
                CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();
                AppBarLayout.Behavior behavior = new FixAppBarLayoutBehavior();
                behavior.setDragCallback(drag);
                coordinatorLayoutParams.setBehavior(behavior);
                return drag;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean canDrag(AppBarLayout appBarLayout) {
        return dragEnabled;
    }

    public void setDraggableAndExpanded(boolean enabled,boolean expaned){
        dragEnabled = enabled;
        appBarLayout.setExpanded(expaned);
    }

}
