/*
 * A horizontally paging RecyclerView layout manager that places items in a single row,
 * columnsPerPage items per page, each page one view width wide. onLayoutChildren derives the
 * column count, computes the column offsets and the shared row band, maps each adapter position to
 * a page and column, and lays out the current page with its neighbours. scrollHorizontallyBy moves
 * those children; once the current page's left edge passes half a view width it switches
 * currentPage, recycles the page on the far side, lays out the next neighbour and notifies the
 * PageListener. Attached children stay in page order, starting with the page before the current
 * one, and findViewByPosition and the scroll offset maths rely on that order.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.oblelia.epaper.R;

public class PagedLinearLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public interface PageListener {
        public void onPageCountChanged(int pageCount);

        public void onPageSelected(int page);
    }

    private class PageSmoothScroller extends androidx.recyclerview.widget.LinearSmoothScroller {

        public PageSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return PagedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // snap to the start of the target view
            return SNAP_TO_START;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            return super.calculateDxToMakeVisible(view, snapPreference);
        }
    }

    protected static class GridPosition {
        final int row;
        final int column;

        GridPosition(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private final Rect tempRect = new Rect();

    protected int itemWidth;
    protected int viewWidth = -1;

    /**
     * Integer.MAX_VALUE also means the columns have not been computed yet; onLayoutChildren
     * returns early while it holds this value.
     */
    protected int columnsPerPage = Integer.MAX_VALUE; // max number of columns per page

    private int currentPage = 0;
    /**
     * Set to -1 by resetState, so the next layout always sees a changed count and reports it.
     */
    private int pageCount = 0;

    /**
     * Set whenever the sizing inputs change; cleared only once updatePageSize had usable widths.
     */
    protected boolean pageSizeDirty = true;
    protected int lastViewWidth = -1;

    protected Context context;

    /**
     * Keyed by adapter position; the row is the page index, as the positions are filled one page
     * at a time.
     */
    private SparseArray<GridPosition> itemPositions;
    private int[] columnOffsets; // x offset of each column within a page
    private int[] rowBounds; // top and bottom bounds of the row

    /**
     * Set when the current page was clamped after the item count shrank; the next layout then
     * shows that page at rest instead of keeping the old scroll offset.
     */
    private boolean pendingScroll;

    private PageListener pageListener;


    public PagedLinearLayoutManager(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
        pageSizeDirty = true;
        requestLayout();
    }

    public PagedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PagedLinearLayoutManager, defStyleAttr, defStyleRes);
        // Defaults to 0 when the attribute is absent; updatePageSize then never computes columns
        // and layout returns early.
        int itemWidth = styledAttrs.getDimensionPixelSize(R.styleable.PagedLinearLayoutManager_itemWidth, 0);
        styledAttrs.recycle();

        this.itemWidth = itemWidth;
        pageSizeDirty = true;
        requestLayout();
    }

    /**
     * Spreads the leftover width evenly between columns, with the first column at the left
     * padding; e.g. view width 1000, no padding, item width 300 and 3 columns leave 100 px, giving
     * 50 px gaps and offsets 0, 350 and 700.
     */
    private void layoutColumns() {
        columnOffsets = new int[columnsPerPage];
        rowBounds = new int[2];

        int widthSpacing = viewWidth - getPaddingLeft() - getPaddingRight() - itemWidth * columnsPerPage;
        int itemSpacing = columnsPerPage > 1 ? (int) Math.floor(widthSpacing / (columnsPerPage - 1)) : 0;

        int curOffset = getPaddingLeft();
        for (int i = 0; i < columnsPerPage; i++) {
            columnOffsets[i] = curOffset;
            curOffset += itemWidth + itemSpacing;
        }

        // Every page uses the same band, the whole inner height.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        rowBounds[0] = getPaddingTop();
        rowBounds[1] = rowBounds[0] + height;
    }

    /**
     * Positions are filled in order, columnsPerPage per row, so each row is one page; e.g. with 3
     * per page, position 7 lands at row 2, column 1.
     */
    private void buildItemPositions(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        itemPositions = new SparseArray<>(itemCount);
        int currentRow = 0;
        int currentColumn = 0;

        for (int i = 0; i < itemCount; i++) {
            if (currentColumn >= columnsPerPage) {
                currentRow++;
                currentColumn = 0;
            }
            itemPositions.put(i, new GridPosition(currentRow, currentColumn));
            currentColumn++;
        }
    }

    private int lastItemOnPage(int page, RecyclerView.State state) {
        // Clamped so a short last page ends at state.getItemCount() - 1; e.g. 3 per page and 7 positions:
        // page 2 ends at 6, not 8.
        int lastItemOnPage = firstItemOnPage(page + 1) - 1;
        if (lastItemOnPage > state.getItemCount() - 1) {
            lastItemOnPage = state.getItemCount() - 1;
        }
        return lastItemOnPage;
    }

    /**
     * Adds and lays out the views of one page starting at x = page * viewWidth + offset, so offset
     * is where page 0's left edge currently sits. Returns 0 for a page out of range or when any of
     * its items is being removed, otherwise viewWidth.
     */
    private int layoutPage(int page, int offset, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (page < 0 || page >= pageCount) {
            return 0;
        }

        boolean anyItemRemoved = false;

        int firstPageItem = firstItemOnPage(page);
        int lastPageItem = lastItemOnPage(page, state);
        int attachAt = 0;
        // Earlier pages start attaching at index 0, the current and later pages at getChildCount(), keeping
        // children in page order.
        if (page >= currentPage) {
            attachAt = getChildCount();
        }
        for (int i = firstPageItem; i <= lastPageItem; i++, attachAt++) {
            // view for the adapter position, bound with the adapter's data
            View v = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            anyItemRemoved |= lp.isItemRemoved();
            GridPosition gridPos = itemPositions.get(i);

            addView(v, attachAt);

            // dimension constraints
            int wSpec = RecyclerView.LayoutManager.getChildMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY, 0, lp.width, false);

            // The height mode comes from getChildHeightMode(): EXACTLY here, AT_MOST in
            // PagedWrapLinearLayoutManager.
            int hSpec = RecyclerView.LayoutManager.getChildMeasureSpec(rowBounds[1] - rowBounds[0], getChildHeightMode(), 0, lp.height, false);

            measureChildWithMargins(v,
                    wSpec,
                    hSpec
            );

            // e.g. page 2, column 1, offset -2000 and viewWidth 1000 give left = 0 +
            // columnOffsets[1] + the left margin.
            int left = (gridPos.row * viewWidth) + offset + columnOffsets[gridPos.column] + lp.leftMargin;
            int top = rowBounds[0] + lp.topMargin;
            int right = left + getDecoratedMeasuredWidth(v);
            int bottom = top + getDecoratedMeasuredHeight(v);
            layoutDecorated(v, left, top, right, bottom);
        }
        return anyItemRemoved ? 0 : viewWidth;
    }

    /**
     * Takes the specs already built for the item and subtracts the child's margins and decoration
     * insets on each side before measuring it.
     */
    public void measureChildWithMargins(View child, int parentWSpec, int parentHSpec) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        calculateItemDecorationsForChild(child, tempRect);
        final int wSpec = updateSpecWithExtra(parentWSpec,
                lp.leftMargin + tempRect.left, lp.rightMargin
                        + tempRect.right);
        int hSpec = updateSpecWithExtra(parentHSpec,
                lp.topMargin + tempRect.top, lp.bottomMargin
                        + tempRect.bottom);
        // measure with margins and decoration insets taken off
        child.measure(wSpec, hSpec);
    }

    /**
     * Removes and recycles the children of the page next to the current one. The page number
     * becomes its slot among the attached pages, 0 before the current page and 2 after it.
     * Children are removed from the slot's last index downwards so lower indices stay valid, and
     * indices past the last child return null and are skipped on a short page.
     */
    private void recycleOtherPages(int keepPage, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (keepPage < 0 || keepPage >= pageCount) {
            return;
        }
        if (keepPage < currentPage) {
            keepPage = 0;
        } else if (keepPage > currentPage) {
            keepPage = 2;
        }
        int start = keepPage * columnsPerPage;
        int end = (keepPage + 1) * columnsPerPage;
        for (int pos = end - 1; pos >= start; pos--) {
            View v = getChildAt(pos);
            if (v != null) {
                removeAndRecycleViewAt(pos, recycler);
            }
        }
    }

    /**
     * pageCount -1 differs from any computed count, so the next layout reports the count and page
     * to the listener.
     */
    private void resetState() {
        itemPositions = null;
        pendingScroll = false;
        currentPage = 0;
        pageCount = -1;
        requestLayout();
    }

    // shrinks an AT_MOST or EXACTLY spec by the given start and end insets
    private int updateSpecWithExtra(int spec, int startInset, int endInset) {
        if (startInset == 0 && endInset == 0) {
            return spec;
        }
        int mode = View.MeasureSpec.getMode(spec);
        if (mode != View.MeasureSpec.AT_MOST && mode != View.MeasureSpec.EXACTLY) {
            return spec;
        }
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(spec) - startInset - endInset, mode);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return viewWidth;
    }

    /**
     * The first attached page is the current one on page 0 and the previous one otherwise, so
     * child startPage * columnsPerPage is the current page's first item. Its distance from the
     * left padding gives the partial scroll; e.g. page 2 with that child 300 px left of the
     * padding and viewWidth 1000 gives 2000 + 300.
     */
    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        int startPage = currentPage > 1 ? 1 : currentPage;
        int firstChildPos = (startPage) * columnsPerPage;
        int scrolled = currentPage * viewWidth - (getDecoratedLeft(getChildAt(firstChildPos)) - getPaddingLeft());
        return getPaddingLeft() + scrolled;
    }


    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return pageCount * viewWidth - getPaddingLeft() - getPaddingRight();
    }

    /**
     * firstChildDecorated is the current page's left edge relative to the padding, and
     * firstPagePos is where page 0's left edge sits. Going back, the scroll is clamped so page 0
     * cannot move past the start. Going forward, the last page's left edge cannot move past the
     * padding. Pages switch when the edge crosses half a view width; e.g. viewWidth 1000 with the
     * current page at 0 and dx -600 gives 600 > 500, so the previous page becomes current.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        if (dx == 0) {
            return 0;
        }

        int startPage = currentPage > 1 ? 1 : currentPage;
        int firstChild = firstItemOnPage(startPage);
        int firstChildDecorated = 0;
        if (firstChild > -1) {
            View v = getChildAt(firstChild);
            if (v != null) {
                firstChildDecorated = getDecoratedLeft(v) - getPaddingLeft();
            }
        }

        int nextPagePos = firstChildDecorated + this.viewWidth;
        int firstPagePos = firstChildDecorated - this.currentPage * this.viewWidth;
        int toScroll = dx;

        if (dx < 0) { // to prev page
            toScroll = Math.max(dx, firstPagePos);
            if (firstChildDecorated - toScroll > viewWidth / 2 && currentPage > 0) {
                recycleOtherPages(currentPage + 1, recycler, state);
                currentPage--;
                if (pageListener != null) {
                    pageListener.onPageSelected(currentPage);
                }
                // The new neighbour is laid out at the offset from before the scroll, because
                // offsetChildrenHorizontal below moves it together with the others; a page of -1
                // lays out nothing.
                layoutPage(currentPage - 1, firstPagePos, recycler, state);
            }

        } else {// to next page
            int lastPage = pageCount > 1 ? (pageCount - 1) : 0;
            // e.g. 4 pages, viewWidth 1000 and page 0 at -2500 allow at most 500 px more.
            toScroll = Math.min(toScroll, (lastPage * viewWidth) + firstPagePos >= 0 ? (lastPage * viewWidth) + firstPagePos : 0);
            if (nextPagePos - toScroll < this.viewWidth / 2 && currentPage < pageCount - 1) {
                recycleOtherPages(currentPage - 1, recycler, state);
                currentPage++;
                if (pageListener != null) {
                    pageListener.onPageSelected(currentPage);
                }
                layoutPage(currentPage + 1, firstPagePos, recycler, state);
            }
        }
        offsetChildrenHorizontal(-toScroll);
        return toScroll;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        PointF direction = new PointF(0f, 0f);
        if (columnsPerPage > 0) {
            // Only the sign of x matters to the smooth scroller; e.g. position 7 with 3 per page
            // maps to page 2.
            int targetPage = (int) Math.floor(targetPosition / (double) columnsPerPage);

            int currentPage = getCurrentPage();

            if (targetPage > currentPage) {
                direction.x = 1f;
            } else if (targetPage < currentPage) {
                direction.x = -1f;
            }
        }
        return direction;
    }

    /**
     * Always animates, and the scroller's direction comes from computeScrollVectorForPosition.
     */
    @Override
    public void scrollToPosition(int position) {
        PageSmoothScroller pageScroller = new PageSmoothScroller(context);
        pageScroller.setTargetPosition(position);
        startSmoothScroll(pageScroller);
    }

    @Override
    public View findViewByPosition(int position) {
        // Subtracts the items of the pages before the first attached page, which is the previous
        // page, or none on page 0 or 1; e.g. current page 3 with 3 per page maps position 10 to
        // child 4.
        int startPage = currentPage > 1 ? currentPage - 1 : 0;
        int child = position - startPage * columnsPerPage;
        return getChildAt(child);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Any adapter swap drops all views and starts again at page 0.
        removeAllViews();
        resetState();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
        return new RecyclerView.LayoutParams(context, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new RecyclerView.LayoutParams(lp);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        scrollToPosition(position);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }

    protected void updatePageSize() {
        // ensure that only changes of the view's width will trigger size recalculation
        if (pageSizeDirty || viewWidth != lastViewWidth) {
            if (itemWidth > 0 && viewWidth > 0) {
                // e.g. view width 1000 with 20 px padding on each side and item width 300 gives
                // 960 / 300 = 3 columns.
                columnsPerPage = (int) Math.floor((viewWidth - getPaddingRight() - getPaddingLeft()) / itemWidth);
                columnsPerPage = Math.max(1, columnsPerPage);
                pageSizeDirty = false;
                lastViewWidth = viewWidth;
            }
        }
    }

    @Override
    public void onItemsChanged(RecyclerView view) {
        super.onItemsChanged(view);
        // Any full data change is handled like a new adapter: all views are dropped and layout
        // restarts at page 0.
        removeAllViews();
        resetState();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int firstItemOnPage(int page) {
        return page * columnsPerPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (shouldSkipLayout(state)) {
            return;
        }

        viewWidth = getWidth();
        updatePageSize();
        // Reachable through PagedWrapLinearLayoutManager.setColumnsPerPage(0), or with no item or
        // view width yet; the page count and column arrays below need a real column count.
        if (columnsPerPage == 0 || columnsPerPage == Integer.MAX_VALUE) {
            return;
        }
        // Listener calls are held back during pre-layout and measuring passes, unless the page
        // count itself changed.
        boolean pageChanged = state.isPreLayout() || state.isMeasuring() ? false : true;
        boolean pageCountChanged = pageChanged;
        // e.g. 7 items at 3 per page give 3 pages, and no items give 0.
        int newPageCount = (int) Math.ceil(state.getItemCount() / (float) columnsPerPage);
        if (newPageCount != pageCount) {
            pageCount = newPageCount;
            pageCountChanged = true;
            pageChanged = true;
            // Items removed while a later page was shown: the last page left is shown at rest.
            if (pageCount > 0 && currentPage >= pageCount) {
                currentPage = pageCount - 1;
                pendingScroll = true;
            }
        }

        layoutColumns();
        buildItemPositions(recycler, state);

        if (state.getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            currentPage = 0;
            pageChanged = true;
        } else {
            int offset = 0;

            // Keeps the current scroll position across relayouts by computing where page 0 would
            // start; e.g. current page 2 whose first child sits at -300 gives -300 - 2000 = -2300.
            if (pendingScroll) {
                offset = -(currentPage * viewWidth);
                pendingScroll = false;
            } else if (getChildCount() != 0) {
                int startPage = currentPage > 1 ? 1 : currentPage;
                int firstChild = firstItemOnPage(startPage);
                int firstChildDecorated = 0;
                if (firstChild > -1) {
                    View v = getChildAt(firstChild);
                    if (v != null) {
                        firstChildDecorated = getDecoratedLeft(v) - getPaddingLeft();
                    }
                }
                offset = firstChildDecorated - (currentPage * viewWidth);
            }
            // Everything is scrapped and the previous, current and next pages are laid out again;
            // pages out of range are skipped inside layoutPage, and the attach index keeps the
            // children in page order.
            detachAndScrapAttachedViews(recycler);

            int startPage = currentPage;

            for (int i = -1; i <= 1; i++) {
                layoutPage(startPage + i, offset, recycler, state);
            }
        }
        if (pageListener != null) {
            if (pageCountChanged) {
                pageListener.onPageCountChanged(pageCount);
            }
            if (pageChanged) {
                pageListener.onPageSelected(currentPage);
            }
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Skips the work in auto-measure passes; the wrap subclass returns false here so it also lays
     * out during them.
     */
    protected boolean shouldSkipLayout(RecyclerView.State state) {
        return state.isMeasuring();
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof RecyclerView.LayoutParams;
    }

    /**
     * Height mode used to measure items; subclasses change it.
     */
    protected int getChildHeightMode() {
        return View.MeasureSpec.EXACTLY;
    }

}
