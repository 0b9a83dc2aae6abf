/*
 * Narrows the parent's measure specs to limits set on the layout before RelativeLayout measures,
 * so neither the layout nor its children get more room than the limits. Setting a limit requests a
 * layout, so it takes effect on the next pass.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that never measures larger than the limits set on it, whatever its parent
 * offers; a positioned popup uses it to stay inside the window.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

    /** Measure specs of the limits; 0 means no limit. */
    protected int strictWidth, strictHeight;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrictWidth(int measureSpec) {
        strictWidth = measureSpec;
        requestLayout();
    }

    public void setStrictHeight(int measureSpec) {
        strictHeight = measureSpec;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs go through limit before RelativeLayout sees them, so the children are
        // measured within the limits as well.
        super.onMeasure(limit(widthMeasureSpec, strictWidth), limit(heightMeasureSpec, strictHeight));
    }

    /** The smaller of the two specs; an unspecified spec takes the limit as AT_MOST. */
    protected static int limit(int spec, int strict) {
        if (strict == 0) {
            return spec;
        }
        // Only the size of the limit is used; its mode is ignored, and a negative size counts as
        // 0.
        int max = Math.max(0, MeasureSpec.getSize(strict));
        int mode = MeasureSpec.getMode(spec);
        // An unspecified spec would let the layout grow freely, so it becomes AT_MOST the limit.
        if (mode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        // EXACTLY and AT_MOST keep their mode and take the smaller size, e.g. EXACTLY 800 with a
        // limit of 600 gives EXACTLY 600.
        return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(spec), max), mode);
    }
}
