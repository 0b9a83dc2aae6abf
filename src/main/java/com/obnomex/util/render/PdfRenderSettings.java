package com.obnomex.util.render;

import android.graphics.Color;

/**
 * How the PDF reader renders pages: thumbnail sizes, the paper colour and the pause between two
 * render jobs.
 */
public class PdfRenderSettings {

    /** Pause of the render thread after each job, so the UI thread gets its turn. */
    public static int PDF_RENDER_INTERVAL_MS = 10;

    private final int thumbWidth;
    private final int thumbHeight;
    private final int doubleThumbWidth;
    private final int paperColor;

    public PdfRenderSettings(int thumbWidth, int thumbHeight, int doubleThumbWidth) {
        this(thumbWidth, thumbHeight, doubleThumbWidth, Color.WHITE);
    }

    public PdfRenderSettings(int thumbWidth, int thumbHeight, int doubleThumbWidth, int paperColor) {
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.doubleThumbWidth = doubleThumbWidth;
        this.paperColor = paperColor;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public int getDoubleThumbWidth() {
        return doubleThumbWidth;
    }

    /** Drawn where a page is not rendered yet. */
    public int getPaperColor() {
        return paperColor;
    }
}
