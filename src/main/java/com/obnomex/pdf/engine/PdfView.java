/*
 * For one pager item, lays out one or two pages side by side at a common scale fitted to the view,
 * multiplied by a zoom of 1 or 2 and shifted by a pan offset. It then asks the reader's
 * PageRenderer for bitmaps at that drawn size. Gallery items on each page get their page bounds
 * mapped into view coordinates and are drawn as inline GalleryRects kept per source; the shared
 * full-screen gallery is drawn last. Pages still missing a bitmap cause another draw half a second
 * later. Taps, scrolls and flings go to galleries first, then to the reader, and only then to zoom
 * and pan.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.media.source.PageSource;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the pages of one pager item side by side, fitted into the view, with the picture
 * galleries placed on them. A tap opens the item under the finger (a gallery goes full screen),
 * or else shows or hides the reader's overlay; a double tap zooms in or out; a zoomed page is
 * moved with the finger.
 */
public class PdfView extends View implements PageRenderListener {

    /**
     * zoom is always either 1 or this value; the pan limits in onScroll depend on it.
     */
    private static final float ZOOM = 2f;

    /**
     * Static, so every PdfView shares one picture cache; resetState clears it between documents.
     */
    private static final TileManager tileManager = new TileManager();

    private final RenderedPage page;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect canvasRect = new Rect();
    private final GestureDetector gestures;

    /**
     * One inline GalleryRect per source, kept across draws so its state survives redraws; their
     * bitmaps are recycled on detach.
     */
    private final Map<PageSource, GalleryRect> galleries = new HashMap<PageSource, GalleryRect>();
    /**
     * The gallery holding the current scroll gesture; ended and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private GalleryRect dragged;

    private float zoom = 1f;
    private float panX, panY;
    /**
     * Keeps repeated draws from posting more than one pending retry.
     */
    private boolean retryPosted;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Cleared before invalidate so the next draw may post another retry if pages are still
            // missing.
            retryPosted = false;
            invalidate();
        }
    };

    /** Forgets what was shared by the views of the previous document. */
    public static void resetState() {
        tileManager.clear();
        GalleryRect.setCurrent(null);
    }

    public PdfView(Context context, RenderedPage page) {
        super(context);
        this.page = page;
        gestures = new GestureDetector(context, new Gestures());
    }

    public TileManager getTileManager() {
        return tileManager;
    }

    /** The view's area. */
    public Rect getCanvasRect() {
        canvasRect.set(0, 0, getWidth(), getHeight());
        return canvasRect;
    }

    public boolean isZoomed() {
        return zoom > 1f;
    }

    public void zoomIn() {
        zoom = ZOOM;
        // Pan is reset so a zoom always starts centred.
        panX = 0;
        panY = 0;
        invalidate();
    }

    public void zoomOut() {
        zoom = 1f;
        panX = 0;
        panY = 0;
        invalidate();
    }

    /** Draws again after delayMs. */
    public void scheduleRender(int delayMs) {
        // A negative delay is treated as zero.
        postDelayed(retry, Math.max(0, delayMs));
    }

    /** Back closes a full-screen gallery, then a zoom; true when it did. */
    public boolean handleBackPressed() {
        // Only a full-screen gallery belonging to this view's pages counts, so back on another
        // pager item leaves it alone.
        GalleryRect full = fullScreenGallery();
        if (full != null) {
            GalleryRect.setCurrent(null);
            invalidate();
            return true;
        }
        if (isZoomed()) {
            zoomOut();
            return true;
        }
        return false;
    }

    @Override
    public void onPageRendered(PageRenderer.RenderResult result, boolean scaled) {
        // The result itself is unused, because onDraw asks the renderer again; postInvalidate is
        // valid from any thread.
        postInvalidate();
    }

    private PdfPage[] pages() {
        PageItem item = page.getItem();
        // With no item or a custom page there is nothing to draw, and every caller then sees an
        // empty array.
        if (item == null || item.isCustomPage()) return new PdfPage[0];
        if (item.getSecondPage() == null) return new PdfPage[] {item.getFirstPage()};
        return new PdfPage[] {item.getFirstPage(), item.getSecondPage()};
    }

    /** Where each page is drawn, in view coordinates, zoom and panning applied. */
    private RectF[] pageRects(PdfPage[] pages) {
        float totalWidth = 0, maxHeight = 0;
        for (PdfPage p : pages) {
            // Each dimension is clamped to at least 1, so a zero-sized page cannot cause a
            // division by zero.
            totalWidth += Math.max(1, p.getWidth());
            maxHeight = Math.max(maxHeight, Math.max(1, p.getHeight()));
        }
        RectF[] rects = new RectF[pages.length];
        // With no pages or a zero-sized view, the array stays all null, and callers skip null
        // entries.
        if (pages.length == 0 || getWidth() == 0 || getHeight() == 0) return rects;
        // One scale for all pages, the smaller of the width fit and the height fit. Example: a
        // 1000x800 view with two 600x800 pages gives totalWidth 1200, maxHeight 800 and scale
        // min(0.833, 1) = 0.833. Each page is then about 500x667, x starts at 0 and y at about
        // 66.7.
        float scale = Math.min(getWidth() / totalWidth, getHeight() / maxHeight) * zoom;
        float x = getWidth() / 2f - totalWidth * scale / 2f + panX;
        for (int i = 0; i < pages.length; i++) {
            float w = Math.max(1, pages[i].getWidth()) * scale;
            float h = Math.max(1, pages[i].getHeight()) * scale;
            // Each page is centred vertically on its own, so a shorter page sits in the middle
            // beside a taller neighbour.
            float y = getHeight() / 2f - h / 2f + panY;
            rects[i] = new RectF(x, y, x + w, y + h);
            x += w;
        }
        return rects;
    }

    /**
     * The raw index of the page that area (view coordinates) covers most, -1 when it covers none;
     * where that page is drawn goes to pageRect.
     */
    public int pageUnder(RectF area, RectF pageRect) {
        PdfPage[] pages = pages();
        RectF[] rects = pageRects(pages);
        int found = -1;
        float most = 0;
        for (int i = 0; i < pages.length; i++) {
            RectF covered = new RectF();
            // Keeps the page with the largest overlap area; on a tie the earlier page wins because
            // equal areas are skipped. pageRect is written only when a page is found.
            if (rects[i] == null || !covered.setIntersect(area, rects[i]) || covered.width() * covered.height() <= most) continue;
            most = covered.width() * covered.height();
            found = pages[i].getIndex();
            pageRect.set(rects[i]);
        }
        return found;
    }

    /**
     * Scales each axis by drawn size over point size and offsets by the page's drawn origin.
     * Example: a 600-point-wide page drawn 300 px wide at left 50 maps bound left 100 to 50 + 100
     * * 0.5 = 100.
     */
    private static RectF toView(RectF pageBounds, PdfPage p, RectF pageRect) {
        float sx = pageRect.width() / Math.max(1, p.getWidth());
        float sy = pageRect.height() / Math.max(1, p.getHeight());
        return new RectF(pageRect.left + pageBounds.left * sx, pageRect.top + pageBounds.top * sy,
                pageRect.left + pageBounds.right * sx, pageRect.top + pageBounds.bottom * sy);
    }

    private List<BookmarkStore.Item> items(PdfPage p) {
        return page.getLinkItems(p.getIndex());
    }

    private GalleryRect fullScreenGallery() {
        GalleryRect current = GalleryRect.getCurrent();
        if (current == null) return null;
        for (PdfPage p : pages()) {
            // The gallery counts only if its raw page index is one of the pages this view shows.
            if (current.getSource() != null && current.getSource().getRawPageIdx() == p.getIndex()) return current;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        PageRenderer renderer = reader != null ? reader.getPageRenderer() : null;
        PdfPage[] pages = pages();
        RectF[] rects = pageRects(pages);
        boolean missing = false;
        boolean animate = false;
        // The paper colour also fills a page whose bitmap is not ready yet.
        paint.setColor(renderer != null ? renderer.getSettings().getPaperColor() : Color.WHITE);
        for (int i = 0; i < pages.length; i++) {
            if (rects[i] == null) continue;
            // The bitmap is requested at the drawn size rounded to whole pixels, with this view
            // passed as listener so onPageRendered triggers a redraw.
            PageRenderer.RenderResult result = renderer == null ? null : renderer.renderPage(pages[i].getIndex(), true, true,
                    Math.round(rects[i].width()), Math.round(rects[i].height()), this);
            Bitmap bitmap = result != null ? result.getBitmap() : null;
            // A recycled bitmap cannot be drawn, so it counts as missing just like a null result.
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, rects[i], paint);
            } else {
                canvas.drawRect(rects[i], paint);
                missing = true;
            }
            for (BookmarkStore.Item item : items(pages[i])) {
                RectF bounds = item.getPageBounds();
                if (!(item instanceof PageSource) || bounds == null) continue;
                PageSource source = (PageSource) item;
                // The source's bounds are refreshed on every draw, so later hit tests follow zoom
                // and pan.
                source.setBounds(toView(bounds, pages[i], rects[i]));
                GalleryRect gallery = galleries.get(source);
                if (gallery == null) {
                    gallery = new GalleryRect(false, source);
                    galleries.put(source, gallery);
                }
                // draw returns true while a gallery animates; a single true keeps frames coming
                // through postInvalidateOnAnimation.
                animate |= gallery.draw(canvas, this);
            }
        }
        GalleryRect full = fullScreenGallery();
        if (full != null) {
            // Drawn after every page and inline gallery so it covers them.
            animate |= full.draw(canvas, this);
        }
        if (animate) {
            postInvalidateOnAnimation();
        }
        // a page whose file is still loading is tried again
        if (missing && !retryPosted) {
            retryPosted = true;
            postDelayed(retry, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending retry is removed so it cannot invalidate a detached view; retryPosted is
        // reset so a reattached view can post again.
        removeCallbacks(retry);
        retryPosted = false;
        for (GalleryRect g : galleries.values()) {
            g.recycleBitmaps();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (isZoomed() || fullScreenGallery() != null)) {
            // When zoomed or showing a full-screen gallery, the parent is told not to intercept,
            // so drags pan or swipe here instead of reaching the parent.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (dragged != null) {
                dragged.endDrag();
                dragged = null;
                invalidate();
            }
        }
        // Falls back to the default View handling when the detector did not consume the event.
        return handled || super.onTouchEvent(event);
    }

    private GalleryRect galleryAt(MotionEvent e) {
        GalleryRect full = fullScreenGallery();
        if (full != null) return full;
        // The first inline gallery whose hitTest accepts the event wins; among overlapping
        // galleries, HashMap order decides.
        for (GalleryRect g : galleries.values()) {
            if (g.hitTest(0, 0, e)) return g;
        }
        return null;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming every down makes onTouchEvent return true, so the view keeps receiving the
            // rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            if (reader == null) return false;
            GalleryRect full = fullScreenGallery();
            if (full != null) {
                GalleryRect.setCurrent(null);
                invalidate();
                return true;
            }
            GalleryRect inline = galleryAt(e);
            if (inline != null) {
                // The full-screen copy starts at the picture the inline gallery was showing.
                GalleryRect.setCurrent(new GalleryRect(true, inline.getSource(), inline.getCurrentIndex()));
                invalidate();
                return true;
            }
            PdfPage[] pages = pages();
            RectF[] rects = pageRects(pages);
            List<BookmarkStore.Item> hits = new ArrayList<BookmarkStore.Item>();
            for (int i = 0; i < pages.length; i++) {
                if (rects[i] == null) continue;
                for (BookmarkStore.Item item : items(pages[i])) {
                    RectF bounds = item.getPageBounds();
                    // Every item containing the tap point, on any page shown, is passed to the
                    // reader together.
                    if (bounds != null && toView(bounds, pages[i], rects[i]).contains(e.getX(), e.getY())) hits.add(item);
                }
            }
            if (!hits.isEmpty() && reader.handleItemsOpen(hits)) return true;
            if (reader.onPdfViewClick(PdfView.this)) return true;
            // Tap zone by thirds of the width: 0 left, 1 middle, 2 right. Example: on a 900 px
            // view, x 250 gives 0, x 450 gives 1 and x 700 gives 2.
            if (reader.onPageTapped(e.getX() < getWidth() / 3f ? 0 : e.getX() > getWidth() * 2 / 3f ? 2 : 1)) return true;
            if (reader.isOverlayShown()) {
                reader.hideOverlay();
            } else if (reader.isOverlayShownOnTap()) {
                reader.showOverlay();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            // The reader may claim the double tap; otherwise it toggles the zoom.
            if (reader != null && reader.onPdfViewDoubleTap(PdfView.this)) return true;
            if (isZoomed()) {
                zoomOut();
            } else {
                zoomIn();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
            // Once a gallery takes a scroll it keeps it until the finger lifts, even if the finger
            // leaves the gallery.
            GalleryRect g = dragged != null ? dragged : galleryAt(down);
            if (g != null && g.onScroll(0, 0, down, move, dx, dy)) {
                dragged = g;
                invalidate();
                return true;
            }
            // Unzoomed scrolls are left unhandled so the parent can use them.
            if (!isZoomed()) return false;
            // GestureDetector gives the distance as last minus current position, so subtracting it
            // moves the content with the finger.
            panX -= dx;
            panY -= dy;
            // Pan is limited to half the extra size the zoom adds. Example: at zoom 2 on a 1000 px
            // wide view, panX stays within ±500.
            float maxX = getWidth() * (zoom - 1) / 2f, maxY = getHeight() * (zoom - 1) / 2f;
            panX = Math.max(-maxX, Math.min(maxX, panX));
            panY = Math.max(-maxY, Math.min(maxY, panY));
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent move, float vx, float vy) {
            GalleryRect g = galleryAt(down);
            if (g != null && g.onSwipe(0, 0, down, move, vx, vy)) {
                invalidate();
                return true;
            }
            return false;
        }
    }
}
