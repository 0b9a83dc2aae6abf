/*
 * Lays every adapter item side by side at the list's height and moves them all by one horizontal
 * offset, scrollPos, instead of using View scrolling. onLayout rebuilds and measures the items
 * when the data or the size changed, and positionChildren places them from the offset. The gesture
 * detector and the OverScroller change the offset only through setScrollPos, which clamps it and
 * places the children again. The adapter's observer only marks dataChanged and requests a layout,
 * so new data appears on the next layout pass.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that lays its items out in one row and scrolls sideways; items are as high as the list.
 * A tap on an item reports it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Every item view in adapter order, rebuilt in onLayout; an item's index here is the position
     * reported on a tap, and itemLeft sums widths along it.
     */
    private final List<View> itemViews = new ArrayList<View>();
    /**
     * How many pixels the content is shifted left; setScrollPos and a rebuild in onLayout keep it
     * in 0..maxScroll().
     */
    private int scrollPos;
    /**
     * Sum of the measured item widths, set in onLayout; maxScroll depends on it.
     */
    private int contentWidth;
    /**
     * Starts true so the first layout builds the items; scrollToItem waits while it is set because
     * itemViews is then stale.
     */
    private boolean dataChanged = true;
    private final OverScroller scroller;
    private final GestureDetector gestures;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The flag must come first: onLayout rebuilds only when dataChanged or changed is set,
            // so requestLayout alone would only place the old views again.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Handled like a change, so the items are rebuilt from whatever the adapter now
            // reports.
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a new touch holds the list still; returning true lets
                // the detector see the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the distance since the last scroll event and is positive when the finger
                // moves left, so adding it moves the content with the finger; e.g. scrollPos 100
                // and dx 30 give 130, then clamped.
                setScrollPos(scrollPos + (int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The velocity is negated because a fling to the left (negative vx) must raise
                // scrollPos; the fling is bounded to 0..maxScroll, and computeScroll reads its
                // position on each frame.
                scroller.fling(scrollPos, 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Finds the child under the tap by x alone; children sit at their scrolled place,
                // so their left and right are in view coordinates.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = itemViews.indexOf(child);
                        if (position >= 0) {
                            performItemClick(child, position, adapter.getItemId(position));
                        }
                        // A hit on a view that is not in itemViews still ends the search.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter's
        // changes trigger a layout.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // Old views are dropped so none is handed to a different adapter as convertView; scrolling
        // starts again at the left.
        removeAllViewsInLayout();
        itemViews.clear();
        scrollPos = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToItem(position);
    }

    /** Scrolls so that the item at position is in view, as far left as possible. */
    public void scrollToItem(int position) {
        if (position < 0) return;
        // Scrolls at once only when the measured widths are current; otherwise the scroll is
        // posted and tried later against whatever itemViews holds then, where a position still
        // past the items does nothing.
        if (position < itemViews.size() && !dataChanged) {
            scroller.forceFinished(true);
            setScrollPos(itemLeft(position));
        } else {
            final int p = position;
            post(new Runnable() {
                @Override
                public void run() {
                    if (p < itemViews.size()) setScrollPos(itemLeft(p));
                }
            });
        }
    }

    /**
     * Left edge of an item in content coordinates, the sum of the widths before it: widths 100,
     * 150 and 80 give 250 for position 2. A position past the end gives the full content width.
     */
    private int itemLeft(int position) {
        int left = 0;
        for (int i = 0; i < position && i < itemViews.size(); i++) {
            left += itemViews.get(i).getMeasuredWidth();
        }
        return left;
    }

    /**
     * The offset at which the last item's right edge meets the list's right edge, e.g. content 900
     * and width 400 give 500; 0 when the content is narrower than the list.
     */
    private int maxScroll() {
        return Math.max(0, contentWidth - getWidth());
    }

    private void setScrollPos(int pos) {
        // Clamped to 0..maxScroll; an unchanged value skips the placing and the redraw, so a fling
        // pressing against an edge does no work.
        int clamped = Math.max(0, Math.min(pos, maxScroll()));
        if (clamped != scrollPos) {
            scrollPos = clamped;
            positionChildren();
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) return;
        int height = bottom - top;
        // changed covers a new size, which matters because every item is measured to the list's
        // height.
        if (dataChanged || changed) {
            // The previous views are kept by index and offered to the adapter as convertView, so
            // the adapter may reuse the view that showed the same position.
            List<View> old = new ArrayList<View>(itemViews);
            removeAllViewsInLayout();
            itemViews.clear();
            contentWidth = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
                LayoutParams lp = view.getLayoutParams();
                if (lp == null) {
                    // Without params an item is as wide as it wants and as high as the list.
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(view, -1, lp, true);
                // A width above 0 is taken exactly; 0, WRAP_CONTENT and MATCH_PARENT let the item
                // measure to its own width, since a row that scrolls has no finite width to fill.
                int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                view.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                itemViews.add(view);
                contentWidth += view.getMeasuredWidth();
            }
            dataChanged = false;
            // The content may have shrunk, so the kept offset is clamped to the new maxScroll.
            scrollPos = Math.max(0, Math.min(scrollPos, maxScroll()));
        }
        // Runs on every layout, so the children follow the current offset even when nothing was
        // rebuilt.
        positionChildren();
    }

    private void positionChildren() {
        // Items start at the negated offset and sit edge to edge: with the widths above and
        // scrollPos 250, the third item's left edge is at 0.
        int x = -scrollPos;
        int height = getHeight();
        for (View view : itemViews) {
            view.layout(x, 0, x + view.getMeasuredWidth(), height);
            x += view.getMeasuredWidth();
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while a fling runs; each frame takes its x and asks for
        // another frame.
        if (scroller.computeScrollOffset()) {
            setScrollPos(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector handles are consumed; the others go to AdapterView's own handling.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
