/*
 * A GridLayoutManager that picks its span count from the space it has: the inner width for
 * vertical orientation, otherwise the inner height, divided by a column width. That width comes
 * from the columnWidth attribute, or is 48 dp when the attribute is missing or not positive. The
 * span count is recomputed during layout only when the column width changed or the view size
 * differs from the last size used, and it never drops below one.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.oblelia.epaper.R;

public class GridAutofitLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Forces the next layout to recompute the spans even when the size has not changed.
     */
    private boolean needsRecalc = true;

    public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, 1);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.GridAutofitLayoutManager, defStyleAttr, defStyleRes);
        int columnWidth = styledAttrs.getDimensionPixelSize(R.styleable.GridAutofitLayoutManager_columnWidth, 0);
        styledAttrs.recycle();

        setColumnWidth(resolveColumnWidth(context, columnWidth));
    }

    private int resolveColumnWidth(Context context, int columnWidth) {
        if (columnWidth <= 0) {
            columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        }
        return columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();

        // While the view has no size yet nothing changes, and the flag and last size stay as they
        // are, so the next layout tries again.
        if (needsRecalc || (width != lastWidth || height != lastHeight)) {
            if (columnWidth > 0 && width > 0 && height > 0) {
                int totalSpace;
                if (getOrientation() == VERTICAL) {
                    totalSpace = width - getPaddingRight() - getPaddingLeft();
                } else {
                    totalSpace = height - getPaddingTop() - getPaddingBottom();
                }

                // Integer division rounds down, e.g. 1000 px of space with 48 px columns gives 20
                // spans; space narrower than one column still gives 1.
                int spanCount = Math.max(1, totalSpace / columnWidth);
                setSpanCount(spanCount);
                needsRecalc = false;
                lastWidth = width;
                lastHeight = height;
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    public void setColumnWidth(int columnWidth) {
        // Widths that are not positive, or equal to the current one, are ignored, so the current
        // span count stays.
        if (columnWidth > 0 && columnWidth != this.columnWidth) {
            this.columnWidth = columnWidth;
            needsRecalc = true;
        }
    }

}
