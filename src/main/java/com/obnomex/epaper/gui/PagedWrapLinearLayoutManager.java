/*
 * A PagedLinearLayoutManager variant with a fixed number of columns per page, read from the
 * columns attribute with a minimum of 1. The item width is derived from the view width instead.
 * The gap between columns equals the smaller horizontal padding, or the larger one when the
 * smaller is zero. Items are measured with an AT_MOST height so they can be shorter than the row,
 * and layout also runs during measuring passes.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.oblelia.epaper.R;

public class PagedWrapLinearLayoutManager extends PagedLinearLayoutManager {

    public PagedWrapLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, -1);
        this.context = context;
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PagedWrapLinearLayoutManager, defStyleAttr, defStyleRes);
        int columns = styledAttrs.getInteger(R.styleable.PagedWrapLinearLayoutManager_columns, 1);
        styledAttrs.recycle();
        columnsPerPage = Math.max(1, columns);
        pageSizeDirty = true;
        requestLayout();
    }

    @Override
    protected void updatePageSize() {
        if ((pageSizeDirty || viewWidth != lastViewWidth) && columnsPerPage > 0 && viewWidth > 0) {
            int itemSpacing = Math.min(getPaddingRight(), getPaddingLeft());
            if (itemSpacing == 0) {
                itemSpacing = Math.max(getPaddingRight(), getPaddingLeft());
            }

            int widthAvailable = viewWidth - getPaddingRight() - getPaddingLeft();
            int widthSpacing = widthAvailable - (itemSpacing * (columnsPerPage - 1));
            // e.g. view width 1000, paddings 20 and 30 and 3 columns: gap 20, 950 available, 950 -
            // 40 = 910, item width 303.
            itemWidth = (int) Math.floor(widthSpacing / columnsPerPage);

            pageSizeDirty = false;
            lastViewWidth = viewWidth;
        }
    }

    @Override
    protected int getChildHeightMode() {
        return View.MeasureSpec.AT_MOST;
    }

    @Override
    protected boolean shouldSkipLayout(RecyclerView.State state) {
        return false;
    }

    /**
     * A value of 0 makes onLayoutChildren return early; the new count is applied at the next
     * layout pass.
     */
    public void setColumnsPerPage(int columns) {
        this.columnsPerPage = columns;
        pageSizeDirty = true;
    }
}
