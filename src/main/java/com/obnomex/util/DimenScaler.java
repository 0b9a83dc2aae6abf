/*
 * Rescales pixel values laid out for a source device so they fit the current display.
 * fromAttributes reads a four-int definition (portrait width, portrait height, landscape width,
 * landscape height) from a resource array, which a view attribute can override, and reads two flag
 * masks. Each view helper passes one flag bit per property to scaleByFlags. That bit decides
 * between height scaling, width scaling and no change. Without a definition, displayMetrics and
 * configuration stay null, so every scale method returns its input unchanged.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.oblelia.epaper.R;

public class DimenScaler {

    protected int srcDevWidthPort;
    protected int srcDevHeightPort;
    protected int srcDevWidthLand;
    protected int srcDevHeightLand;

    protected DisplayMetrics displayMetrics;

    protected Configuration configuration;

    protected int scaleByWidthFlags;
    protected int scaleByHeightFlags;

    public static DimenScaler fromAttributes(Context context, View view, AttributeSet attrs) {
        DimenScaler sc = new DimenScaler();
        int[] srcDefDims = null;
        Resources res = context.getResources();
        srcDefDims = res.getIntArray(R.array.dsSourceDeviceDef);
        if (srcDefDims.length == 0) {
            srcDefDims = null;
        }
        // With no attributes both masks stay 0, so any nonzero flag returns its value unscaled.
        if(attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
            int res_id = array.getResourceId(R.styleable.View_dsSourceDeviceDef, 0);
            if(res_id != 0) {
                int[] deviceDef = res.getIntArray(res_id);
                if (deviceDef.length != 0) {
                    srcDefDims = deviceDef;
                } else {
                    // an empty device definition disables scaling
                    srcDefDims = null;
                }
            }
            // The default width mask covers every flag bit used in this class and the default
            // height mask is empty, so by default everything scales by width.
            sc.scaleByWidthFlags = array.getInteger(R.styleable.View_dsScaleByWidth, 0xffffff);
            sc.scaleByHeightFlags = array.getInteger(R.styleable.View_dsScaleByHeight, 0);
            array.recycle();
        }
        if(srcDefDims == null) {
            return sc;
        }
        // Only set once a definition exists; the null check in each scale method relies on this.
        sc.displayMetrics = res.getDisplayMetrics();
        sc.configuration = res.getConfiguration();
        sc.srcDevWidthPort = srcDefDims[0];
        sc.srcDevHeightPort = srcDefDims[1];
        sc.srcDevWidthLand = srcDefDims[2];
        sc.srcDevHeightLand = srcDefDims[3];
        return sc;
    }

    public int scaleHeight(int srcHeight) {
        if(configuration == null || displayMetrics == null) {
            return srcHeight;
        }
        // Multiplying before dividing keeps precision with integers. Example in portrait:
        // srcHeight 100, heightPixels 2400, srcDevHeightPort 1920 gives 100*2400/1920 = 125, and
        // the result is truncated. The source dimensions must be nonzero.
        return (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
                (srcHeight * displayMetrics.heightPixels / srcDevHeightPort) :
                (srcHeight * displayMetrics.heightPixels / srcDevHeightLand);
    }

    public float scaleHeightFloat(float srcHeight) {
        if(configuration == null || displayMetrics == null) {
            return srcHeight;
        }
        // The float product makes this a float division, so the result is not truncated as it is
        // in scaleHeight.
        return (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
                (srcHeight * displayMetrics.heightPixels / srcDevHeightPort) :
                (srcHeight * displayMetrics.heightPixels / srcDevHeightLand);
    }

    public int scaleWidth(int srcWidth) {
        if(configuration == null || displayMetrics == null) {
            return srcWidth;
        }
        return (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
                (srcWidth * displayMetrics.widthPixels / srcDevWidthPort) :
                (srcWidth * displayMetrics.widthPixels / srcDevWidthLand);
    }

    public float scaleWidthFloat(float srcWidth) {
        if(configuration == null || displayMetrics == null) {
            return srcWidth;
        }
        return (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) ?
                (srcWidth * displayMetrics.widthPixels / srcDevWidthPort) :
                (srcWidth * displayMetrics.widthPixels / srcDevWidthLand);
    }

    /**
     * Height is tested first, so a bit set in both masks scales by height. A flags value of 0
     * always matches and scales by height.
     */
    public int scaleByFlags(int srcValue, int flags) {
        if((scaleByHeightFlags & flags) == flags) {
            return scaleHeight(srcValue);
        }else if((scaleByWidthFlags & flags) == flags) {
            return scaleWidth(srcValue);
        }else{
            return srcValue;
        }
    }

    public float scaleFloatByFlags(float srcValue, int flags) {
        if((scaleByHeightFlags & flags) == flags) {
            return scaleHeightFloat(srcValue);
        }else if((scaleByWidthFlags & flags) == flags) {
            return scaleWidthFloat(srcValue);
        }else{
            return srcValue;
        }
    }

    public int scaleMeasuredHeight(View view, int heightMeasureSpec) {
        // Only fixed sizes are scaled. MATCH_PARENT and WRAP_CONTENT specs pass through unchanged,
        // and the measure mode is kept.
        if(view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
                || view.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return heightMeasureSpec;
        }
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int newSize = scaleByFlags(size, 0x0002);
        if(newSize == size) {
            return heightMeasureSpec;
        }else{
            return View.MeasureSpec.makeMeasureSpec(newSize, mode);
        }
    }

    /**
     * Holds the unscaled left, top, right and bottom margins captured on the first scaleMargins
     * call. Later calls, such as after setDisplay, scale from these values rather than from
     * already-scaled ones. The values come from the first view passed in.
     */
    int[] originalMargins;

    public void scaleMargins(View view) {
        if(!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        if(originalMargins == null) {
            originalMargins = new int[4];
            originalMargins[0] = params.leftMargin;
            originalMargins[1] = params.topMargin;
            originalMargins[2] = params.rightMargin;
            originalMargins[3] = params.bottomMargin;
        }
        params.setMargins(
                scaleByFlags(originalMargins[0], 0x0040),
                scaleByFlags(originalMargins[1], 0x0080),
                scaleByFlags(originalMargins[2], 0x0100),
                scaleByFlags(originalMargins[3], 0x0200)
        );
    }

    /**
     * Padding is read from the view's current values on each call; it is not cached like the
     * margins.
     */
    public void scalePadding(View view) {
        int pl = scaleByFlags(view.getPaddingLeft(), 0x0004);
        int pt = scaleByFlags(view.getPaddingTop(), 0x0008);
        int pr = scaleByFlags(view.getPaddingRight(), 0x0010);
        int pb = scaleByFlags(view.getPaddingBottom(), 0x0020);
        // On API 17 and above, relative padding is written back with setPaddingRelative so start
        // and end keep their meaning in right-to-left layouts. The start and end values use the
        // left and right flags, and pl and pr go unused on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (view.isPaddingRelative()) {
                view.setPaddingRelative(scaleByFlags(view.getPaddingStart(), 0x0004), pt,
                        scaleByFlags(view.getPaddingEnd(), 0x0010), pb);
                return;
            }
        }
        view.setPadding(pl, pt, pr, pb);
    }

    public void scaleTextSize(TextView view) {
        // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX to avoid applying
        // density scaling a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloatByFlags(view.getTextSize(), 0x0400));
    }

    /**
     * Same rule as scaleMeasuredHeight, but uses the width flag 0x0001 and the width layout
     * parameter.
     */
    public int scaleMeasuredWidth(View view, int widthMeasureSpec) {
        if(view.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                || view.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return widthMeasureSpec;
        }
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int newSize = scaleByFlags(size, 0x0001);
        if(newSize == size) {
            return widthMeasureSpec;
        }else{
            return View.MeasureSpec.makeMeasureSpec(newSize, mode);
        }
    }

    /**
     * Replaces the metrics and configuration used by every scale method, for example after an
     * orientation change. Passing null for either disables scaling.
     */
    public void setDisplay(DisplayMetrics displayMetrics, Configuration configuration) {
        this.displayMetrics = displayMetrics;
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + srcDevWidthPort +
                ", mSrcDevHeightPort=" + srcDevHeightPort +
                ", mSrcDevWidthLand=" + srcDevWidthLand +
                ", mSrcDevHeightLand=" + srcDevHeightLand +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleByWidthFlags +
                ", mScaleByHeightFlags=" + scaleByHeightFlags +
                '}';
    }

}
