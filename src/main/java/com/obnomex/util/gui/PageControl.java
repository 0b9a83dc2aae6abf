/*
 * Builds one dot view per page through the Listener, puts them into a container, and marks the
 * current page's dot as selected and fully opaque while the other dots are half transparent. A tap
 * on a dot only reports that dot's page to the Listener; the selection changes only when
 * setCurrentPage is called. The constructor shows page 0 as current. A null container turns every
 * method into a no-op.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of page dots in a container: the dot of the current page is selected, a tap on a dot
 * selects its page.
 */
public class PageControl {

    /**
     * Supplies the dot views and receives taps; the constructor calls createPageControlItem once
     * per page, in page order.
     */
    public interface Listener {
        void onPageControlSelected(int page);

        /** The view of one dot. */
        View createPageControlItem(int page);
    }

    private final ViewGroup container;
    private final Listener listener;

    /**
     * Fills the container with count dots; count 0 or less leaves it empty.
     */
    public PageControl(ViewGroup container, Listener listener, int count) {
        this.container = container;
        this.listener = listener;
        // Without a container nothing is built, and setCurrentPage does nothing either.
        if (container == null) return;
        // Views already in the container are dropped first, so child i is always the dot of page
        // i, which is what setCurrentPage relies on.
        container.removeAllViews();
        for (int i = 0; i < count; i++) {
            // A copy of the loop index for the click handler, so each dot reports its own page.
            final int page = i;
            View dot = listener.createPageControlItem(i);
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the tap only; the dot's selection is left for the listener to change
                    // through setCurrentPage.
                    PageControl.this.listener.onPageControlSelected(page);
                }
            });
            container.addView(dot);
        }
        // Shows page 0 as current without animation, so every dot starts at its final alpha.
        setCurrentPage(0, false);
    }

    /** Selects the page's dot; animated fades the dots to their new state. */
    public void setCurrentPage(int page, boolean animated) {
        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            View dot = container.getChildAt(i);
            // A page with no dot, such as -1 or count, leaves every dot unselected and at 0.5
            // alpha. With 3 dots and page 1, the alphas become 0.5, 1 and 0.5.
            dot.setSelected(i == page);
            float alpha = i == page ? 1f : 0.5f;
            if (animated) {
                // The fade takes 150 ms and starts from whatever alpha the dot has now.
                dot.animate().alpha(alpha).setDuration(150).start();
            } else {
                dot.setAlpha(alpha);
            }
        }
    }
}
