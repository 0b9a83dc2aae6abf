/*
 * Holds the render parameters for the PDF reader. The thumbnail height is fixed per instance, the
 * paper colour is always white, and the pause between render jobs is one static value shared by
 * every renderer.
 */
package com.obnomex.util.render;

import android.graphics.Color;

/**
 * How the PDF reader renders pages: the thumbnail height, the paper colour and the pause between
 * two render jobs.
 */
public class PdfRenderSettings {

    /** Pause of the render thread after each job, so the UI thread gets its turn. */
    public static int PDF_RENDER_INTERVAL_MS = 10;

    /**
     * Only the height is given; how wide a thumbnail is comes from its page.
     */
    private final int thumbHeight;
    private final int paperColor;

    /** Thumbnails thumbHeight pixels high (as wide as their page's shape makes them), on white. */
    public PdfRenderSettings(int thumbHeight) {
        this.thumbHeight = thumbHeight;
        // No constructor takes a colour, so the paper is always white.
        this.paperColor = Color.WHITE;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    /** Drawn where a page is not rendered yet. */
    public int getPaperColor() {
        return paperColor;
    }
}
