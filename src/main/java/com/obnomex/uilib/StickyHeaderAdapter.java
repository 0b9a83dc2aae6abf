/*
 * Draws the header row for the topmost visible item over the top of a RecyclerView and passes
 * touches in that area to the header's view. An item decoration, created and added when the
 * adapter is attached, finds the nearest sticky position at or before the first visible child,
 * binds a cached view holder for it and draws it. When the next sticky row reaches the header's
 * bottom, the header is drawn shifted up by the overlap. Header holders are cached per view type
 * and dropped on every data change and on detach. Subclasses mark sticky positions through
 * isStickyPosition.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
    /**
     * One header holder per view type. These are created outside the RecyclerView's own recycling
     * and reused by rebinding.
     */
    protected SparseArray<T> holderCache = new SparseArray<>();

    /**
     * Holder currently drawn as the header, and the adapter position bound into it. The decoration
     * skips rebinding while that position stays the same.
     */
    protected T stickyHolder;

    protected int stickyPosition;

    protected RecyclerView recyclerView;

    protected StickyHeaderDecoration headerDecoration;

    /**
     * The decoration's constructor adds its touch listener to the list, so each attach adds
     * exactly one decoration and one listener.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        headerDecoration = new StickyHeaderDecoration(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(headerDecoration);
        registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);

        // Cached holders are dropped together with the list they were created for, and the list
        // loses the header's decoration and touch listener, so a new attach adds them once.
        recyclerView.removeItemDecoration(headerDecoration);
        recyclerView.removeOnItemTouchListener(headerDecoration.touchListener);
        this.recyclerView = null;
        holderCache.clear();
        stickyHolder = null;

        unregisterAdapterDataObserver(dataObserver);
    }

    /**
     * Every range event is forwarded to onChanged, so any insert, remove, move or update drops the
     * header and forces a rebind.
     */
    protected RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            // After any change of the data, cached holders and the current header are dropped, so
            // the next draw binds again.
            holderCache.clear();
            stickyHolder = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            onChanged();
        }
    };

    /**
     * Walks back from beforePosition, inclusive, to 0 and returns the first sticky position, or -1
     * if there is none. With sticky positions 0 and 5, both 7 and 5 return 5. The cost grows with
     * the distance back to the header.
     */
    public int findStickyPositionBefore(int beforePosition)
    {
        for (int i = beforePosition; i >= 0; i--)
        {
            if (isStickyPosition(i)) return i;
        }
        return -1;
    }

    public abstract boolean isStickyPosition(int position);

    public class StickyHeaderDecoration extends RecyclerView.ItemDecoration
    {
        /**
         * Measured height of the header, and the lowest Y that still counts as a touch on it. Each
         * measureHeader sets both to the height, and drawPushedHeader then lowers headerBottom to
         * the next header's top.
         */
        private int headerHeight;
        private int headerBottom;
        private RecyclerView.OnItemTouchListener touchListener;

        public StickyHeaderDecoration(RecyclerView recyclerView)
        {
            recyclerView.addOnItemTouchListener(touchListener = new RecyclerView.OnItemTouchListener()
            {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
                {
                    // Only ACTION_DOWN is checked. A down at or above headerBottom goes to the
                    // header view and returns true, so the rest of the gesture comes to
                    // onTouchEvent; others return false, as do all while no header is bound.
                    // headerBottom shrinks while the header is being pushed up.
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    {
                        if (stickyHolder != null && e.getY() <= headerBottom)
                        {
                            stickyHolder.itemView.onTouchEvent(e);
                            return true;
                        }
                    }
                    return false;
                }

                // Receives the rest of a gesture whose down event was intercepted above and
                // forwards each event to the header view.
                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e)
                {
                    if (stickyHolder != null) stickyHolder.itemView.onTouchEvent(e);
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
                {

                }
            });
        }

        /**
         * Draws at the list's top-left corner, where measureHeader laid the view out.
         */
        private void drawHeader(Canvas c, View header)
        {
            c.save();
            c.translate(0, 0);
            header.draw(c);
            c.restore();
        }

        /**
         * Measures the header view to make sure its size is greater than 0 and will be drawn
         */
        private void measureHeader(ViewGroup parent, View header)
        {
            // Width is bounded exactly by the list and height is left UNSPECIFIED.
            // getChildMeasureSpec combines each with the header's layout params and the list's
            // padding.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    header.getLayoutParams().height);

            header.measure(childWidth, childHeight);
            headerBottom = headerHeight = header.getMeasuredHeight();

            // Laying the view out at 0,0 gives it a size, so draw paints it and getBottom equals
            // its height.
            header.layout(0, 0, header.getMeasuredWidth(), headerHeight);
        }

        /**
         * Returns the first child whose span covers y, with top inclusive and bottom exclusive, or
         * null when y falls in a gap or below the last child.
         */
        private View findChildAtY(RecyclerView parent, int y)
        {
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                if (child.getBottom() > y && child.getTop() <= y) return child;
            }
            return null;
        }

        /**
         * Returns sticky header view for given child view
         * May return null if no header view for given child view and/or if adapter doesn't provide header views
         */
        private View getStickyHeaderView(int childPosition, RecyclerView parent)
        {
            int stickyPosition = findStickyPositionBefore(childPosition);
            if (stickyPosition < 0) return null;
            // Same position as the current header: the bound holder is reused without rebinding.
            // Data changes clear stickyHolder, which forces a rebind.
            if (stickyHolder != null && StickyHeaderAdapter.this.stickyPosition == stickyPosition)
            {
                return stickyHolder.itemView;
            }
            // New position: a holder of the matching view type is taken from the cache, or created
            // once and cached, and then bound to that position.
            int viewType = StickyHeaderAdapter.this.getItemViewType(stickyPosition);
            T holder = holderCache.get(viewType);
            if (holder == null)
            {
                holder = StickyHeaderAdapter.this.createViewHolder(recyclerView, viewType);
                holderCache.put(viewType, holder);
            }
            StickyHeaderAdapter.this.bindViewHolder(holder, stickyPosition);

            // update stickyHeader reference when a new one is shown
            StickyHeaderAdapter.this.stickyHolder = holder;
            StickyHeaderAdapter.this.stickyPosition = stickyPosition;
            return holder.itemView;
        }

        /**
         * Among sticky children whose top lies between 0 and fromY inclusive, returns one, or null
         * if there are none. A candidate is replaced only by a child lying wholly above it, so
         * with children in top-to-bottom order the first match is kept.
         */
        private View findNextStickyChild(RecyclerView parent, int fromY)
        {
            View nextSticky = null;
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                // childs above the current scroll position (fromY) are relevant
                if (child.getTop() >= 0 && child.getTop() <= fromY)
                {
                    int childPosition = parent.getChildAdapterPosition(child);
                    if (childPosition >= 0 && isStickyPosition(childPosition))
                    {
                        if (nextSticky == null || nextSticky.getTop() > child.getBottom())
                        {
                            nextSticky = child;
                        }
                    }
                }
            }
            return nextSticky;
        }

        /**
         * Shifts the header up so its bottom meets the next header's top. With a 60-pixel header
         * and the next top at 40, it is drawn at -20 and shows 20 pixels. headerBottom becomes 40,
         * so only touches in that visible strip reach the header.
         */
        private void drawPushedHeader(Canvas c, View header, View nextHeader)
        {
            c.save();
            int nextTop = nextHeader.getTop();
            int headerHeight = header.getHeight();
            int translateY = nextTop - headerHeight;
            headerBottom = nextTop;
            c.translate(0, translateY);
            header.draw(c);
            c.restore();
        }

        /**
         * Runs after the children are drawn, so the header covers them. The first child stands for
         * the top of the list, and its position picks the header.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            super.onDrawOver(c, parent, state);
            View childInContact = parent.getChildAt(0);
            if (childInContact == null) return;

            int position = parent.getChildAdapterPosition(childInContact);
            if (position == RecyclerView.NO_POSITION) return;

            View stickyHeader = getStickyHeaderView(position, parent);
            if (stickyHeader == null) return;

            measureHeader(parent, stickyHeader);
            // The header's bottom is the contact point; if no child lies there, nothing is drawn.
            int contactPoint = stickyHeader.getBottom();
            View childUnderHeader = findChildAtY(parent, contactPoint);
            if (childUnderHeader == null) return;

            View nextStickyChild = findNextStickyChild(parent, contactPoint);
            int nextPosition = nextStickyChild != null ? parent.getChildAdapterPosition(nextStickyChild) : RecyclerView.NO_POSITION;
            // A sticky child whose top lies within the header's height pushes the current header
            // up; otherwise the header is drawn in place.
            if (nextPosition >= 0 && isStickyPosition(nextPosition)) drawPushedHeader(c, stickyHeader, nextStickyChild);
            else drawHeader(c, stickyHeader);
        }
    }
}
