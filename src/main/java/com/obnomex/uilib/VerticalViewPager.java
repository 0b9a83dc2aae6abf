/*
 * ViewPager that pages vertically. Touch events reach the horizontal ViewPager logic with X and Y
 * swapped, and a page transformer cancels each page's horizontal slide and moves it vertically
 * instead.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {
	private int pageIndex = 0;

	private class SlideTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Pages more than one page away are made transparent. For position 0.5 on a 1000x2000
            // page, translationX is -500, which cancels the pager's horizontal offset, and
            // translationY is 1000, half a page down.
            if (position < -1 || !(position <= 1)) {
                page.setAlpha(0);
            } else {
                page.setAlpha(1);
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }

    }

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
        setupPageTransformer();
	}

    private void setupPageTransformer() {
        setPageTransformer(true, new SlideTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapAxes(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();

		// Coordinates are scaled to keep their relative position, not just swapped. On a 1000x2000
		// view, (250, 1000) becomes (500, 500).
		float swappedX = (event.getY() / height) * width;
		float swappedY = (event.getX() / width) * height;

		event.setLocation(swappedX, swappedY);

		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// swapAxes changes the event in place and undoes itself, so applying it twice restores the
		// original coordinates.
		boolean intercept = super.onInterceptTouchEvent(swapAxes(event));
		swapAxes(event); // return touch coordinates to original reference frame for any child views
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(swapAxes(event));
	}
}
