/*
 * A row of page indicator views that follows a PagedLinearLayoutManager through the PageListener
 * callbacks. It holds one indicator, inflated from the configured layout, per page. The indicator
 * for the current page is disabled and all others are enabled. Clicking a clickable indicator
 * scrolls the referenced layout manager to the first item of that page. The manager is reached
 * only through a weak reference, and whenever the page count changes the manager is asked for its
 * current page. With one page or none the row is hidden but keeps its space.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.oblelia.epaper.R;

import java.lang.ref.WeakReference;

public class PageControlLayout extends LinearLayout implements PagedLinearLayoutManager.PageListener, View.OnClickListener {

    private WeakReference<PagedLinearLayoutManager> layoutManagerRef;
    private LayoutInflater inflater;
    private int indicatorLayoutId = 0;

    public PageControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public PageControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The tag stores the page index that onClick reads back; a click listener is attached only
     * when the inflated layout makes the indicator clickable.
     */
    private View createIndicatorView(int position) {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        // Inflated with this view as parent for the layout params but not attached;
        // onPageCountChanged adds it at its index.
        View indicator = inflater.inflate(indicatorLayoutId, this, false);
        indicator.setTag(position);
        if (indicator.isClickable()) {
            indicator.setOnClickListener(this);
        }
        return indicator;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PageControlLayout, defStyleAttr, 0);
        setPageIndicatorLayoutId(a.getResourceId(R.styleable.PageControlLayout_pageIndicatorLayout, 0));
        a.recycle();
    }

    @Override
    synchronized public void onPageCountChanged(int newPageCount) {
        int currentViewCount = this.getChildCount();
        if (currentViewCount < newPageCount) {
            for (int i = currentViewCount; i < newPageCount; i++) {
                View indicator = createIndicatorView(i);
                this.addView(indicator, i);
            }
        } else if (currentViewCount > newPageCount) {
            for (int i = currentViewCount - 1; i >= newPageCount; i--) {
                this.removeViewAt(i);
            }
        }

        if (layoutManagerRef != null && layoutManagerRef.get() != null) {
            onPageSelected(layoutManagerRef.get().getCurrentPage());
        } else if (isInEditMode()) {
            onPageSelected(0);
        }

        if (newPageCount > 1) {
            this.setVisibility(VISIBLE);
        } else {
            // invisible instead of gone keeps the layout height
            this.setVisibility(INVISIBLE);
        }
    }

    @Override
    synchronized public void onPageSelected(int page) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View indicator = this.getChildAt(i);
            if (i == page) {
                indicator.setEnabled(false);
            } else {
                indicator.setEnabled(true);
            }
        }
    }

    /**
     * Clears the manager's listener before dropping the reference, so the manager stops calling
     * back into this view.
     */
    public void detachLayoutManager() {
        if (layoutManagerRef != null && layoutManagerRef.get() != null) {
            layoutManagerRef.get().setPageListener(null);
        }
        layoutManagerRef = null;
    }

    @Override
    protected void finalize() throws Throwable {
        detachLayoutManager();
        super.finalize();
    }

    @Override
    public void onClick(View view) {
        int page = (Integer) view.getTag();
        if (this.layoutManagerRef != null && this.layoutManagerRef.get() != null) {
            this.layoutManagerRef.get().scrollToPosition(this.layoutManagerRef.get().firstItemOnPage(page));
        }
    }

    /**
     * Changing the layout rebuilds all indicators with the same count; in the layout editor an
     * empty row gets three preview indicators. An id equal to the current one, including 0 when
     * the attribute is absent at construction, does nothing.
     */
    public void setPageIndicatorLayoutId(int indicatorLayoutId) {
        if (indicatorLayoutId != this.indicatorLayoutId) {
            this.indicatorLayoutId = indicatorLayoutId;
            int childCount = this.getChildCount();
            this.removeAllViews();
            onPageCountChanged(childCount == 0 && isInEditMode() ? 3 : childCount);
        }
    }
}
