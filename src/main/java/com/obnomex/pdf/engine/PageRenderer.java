/*
 * Turns page render requests into bitmaps on a single daemon worker thread, with two LRU caches
 * sized in bytes in front. A request first checks its cache; on a miss a job keyed by kind, page
 * and size goes to the front of a shared list, replacing a queued job with the same key, and the
 * worker takes jobs from the front, renders through PdfReaderActivity's current document, fills
 * the cache and calls the listener on the worker thread. Page and thumbnail requests empty the
 * caches when that document has changed.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import com.obnomex.pdf.ExportListener;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.render.PdfRenderSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Renders the pages of the reader's document into bitmaps on one background thread: pages at a
 * requested size, thumbnails, and pages written to image files. Rendered bitmaps are kept in two
 * caches (pages and thumbnails) of the reader's current document. The newest request is rendered
 * first. A page whose file is not on disk yet (page-by-page download) gives no result; it is
 * rendered when asked again.
 */
public class PageRenderer {

    private static final String TAG = "PageRenderer";

    /** A rendered page. */
    public static class RenderResult {
        private final int pageIndex;
        private final Bitmap bitmap;
        /**
         * Set for the previews built by anyCached; results rendered for the request itself have it
         * false.
         */
        private final boolean scaled;

        RenderResult(int pageIndex, Bitmap bitmap, boolean scaled) {
            this.pageIndex = pageIndex;
            this.bitmap = bitmap;
            this.scaled = scaled;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /** True when the bitmap has another size than asked for (a preview until the real one). */
        public boolean isScaled() {
            return scaled;
        }

        /** The raw index of the page. */
        public int getPageIndex() {
            return pageIndex;
        }
    }

    /**
     * The key names the request: t plus page for thumbnails, p plus page and size for pages, e
     * plus page and file for exports; queue uses it to drop repeats.
     */
    private abstract class Job {
        final String key;

        Job(String key) {
            this.key = key;
        }

        abstract void run();
    }

    private final PdfRenderSettings settings;
    private final LruCache<String, RenderResult> pageCache;
    private final LruCache<String, RenderResult> thumbCache;
    /**
     * Shared between callers and the worker; every access locks on the list itself, which is also
     * the monitor the worker waits on.
     */
    private final LinkedList<Job> jobs = new LinkedList<Job>();
    private Thread worker;
    private Document cachedDocument;

    /**
     * cacheBudget is the memory the reader may use for bitmaps, pageCacheSize the part of it for
     * full pages (both in bytes); thumbnails get a quarter of the rest.
     */
    public PageRenderer(PdfRenderSettings settings, int cacheBudget, int pageCacheSize) {
        this.settings = settings;
        // Each cache has a floor of 1 MiB (1 << 20 bytes); e.g. a budget of 32 MiB with 16 MiB for
        // pages gives 16 MiB for pages and 4 MiB for thumbnails.
        pageCache = new BitmapCache(Math.max(pageCacheSize, 1 << 20));
        thumbCache = new BitmapCache(Math.max((cacheBudget - pageCacheSize) / 4, 1 << 20));
    }

    private static class BitmapCache extends LruCache<String, RenderResult> {
        BitmapCache(int bytes) {
            super(bytes);
        }

        @Override
        protected int sizeOf(String key, RenderResult value) {
            // Weighs entries by bitmap bytes, so the limits above are byte counts; a 1000 x 1000
            // ARGB_8888 bitmap counts 4,000,000.
            return value.bitmap.getByteCount();
        }
    }

    public PdfRenderSettings getSettings() {
        return settings;
    }

    /** Starts the render thread, if it is not running. */
    public synchronized void resume() {
        // The worker ends when interrupted, so a dead thread is replaced here by a new one.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, TAG);
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * The page's thumbnail, or null when it is not rendered yet; then it is rendered and
     * listener is told.
     */
    public RenderResult getThumbnail(final int pageIndex, final PageRenderListener listener) {
        checkDocument();
        final String key = "t" + pageIndex;
        RenderResult cached = thumbCache.get(key);
        if (cached != null) {
            return cached;
        }
        queue(new Job(key) {
            @Override
            void run() {
                PdfPage page = page(pageIndex);
                // No page, for instance with no open document or an index out of range, ends the
                // job without a callback.
                if (page == null) return;
                int height = settings.getThumbHeight();
                // Keeps the aspect ratio at the configured height, e.g. height 200 and a 600 x 800
                // page give 150 x 200; the max calls avoid division by zero and a zero width.
                int width = Math.max(1, height * page.getWidth() / Math.max(1, page.getHeight()));
                Bitmap bitmap = render(pageIndex, width, height);
                if (bitmap == null) return;
                RenderResult result = new RenderResult(pageIndex, bitmap, false);
                thumbCache.put(key, result);
                if (listener != null) listener.onPageRendered(result, false);
            }
        });
        return null;
    }

    /**
     * The page fitted into width x height. A cached bitmap of that size is returned at once.
     * With allowScaled another cached size of the page is returned as a preview (isScaled) while
     * the right size is rendered. With async the render runs on the render thread and listener is
     * told; without it the page is rendered on the calling thread and returned.
     */
    public RenderResult renderPage(final int pageIndex, boolean allowScaled, boolean async, final int width,
                                   final int height, final PageRenderListener listener) {
        checkDocument();
        // Each size has its own entry, so one page can be cached at several sizes at once.
        final String key = "p" + pageIndex + ":" + width + "x" + height;
        RenderResult cached = pageCache.get(key);
        if (cached != null) {
            return cached;
        }
        RenderResult preview = null;
        if (allowScaled) {
            preview = anyCached(pageIndex);
        }
        // The synchronous path renders on the calling thread and shares the lock in render with
        // the worker; a failed render still returns the preview, if any.
        if (!async) {
            RenderResult result = renderFitted(pageIndex, width, height);
            if (result != null) pageCache.put(key, result);
            return result != null ? result : preview;
        }
        queue(new Job(key) {
            @Override
            void run() {
                RenderResult result = renderFitted(pageIndex, width, height);
                if (result == null) return;
                pageCache.put(key, result);
                if (listener != null) listener.onPageRendered(result, false);
            }
        });
        // The listener is called later from the worker thread, not the caller's.
        return preview;
    }

    /**
     * Writes the page, fitted into width x height, to file in format and quality, and tells
     * listener with the file, or with null when that failed.
     */
    public void exportPage(final int pageIndex, final int width, final int height, final File file,
                           final Bitmap.CompressFormat format, final int quality, final ExportListener listener) {
        // Export keys include the file path, and queue never drops an export, so two exports of
        // the same page to the same file both run.
        queue(new Job("e" + pageIndex + ":" + file.getAbsolutePath()) {
            @Override
            void run() {
                File written = null;
                RenderResult result = renderFitted(pageIndex, width, height);
                if (result != null) {
                    try {
                        // Parent folders are made first; if that fails, opening the stream throws
                        // an IOException, which is logged.
                        if (file.getParentFile() != null) file.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(file)) {
                            if (result.bitmap.compress(format, quality, out)) written = file;
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "export of page " + pageIndex + " failed", e);
                    }
                }
                Document doc = PdfReaderActivity.getDocument();
                // The listener is told even when rendering or writing failed, with a null file.
                if (listener != null) listener.onFileExported(written, pageIndex, doc != null ? doc.getPageCount() : 0);
            }
        });
    }

    /** The caches hold pages of one document: another one empties them. */
    private synchronized void checkDocument() {
        // Exports do not call this; only page and thumbnail requests switch the caches to a new
        // document.
        Document doc = PdfReaderActivity.getDocument();
        if (doc != cachedDocument) {
            pageCache.evictAll();
            thumbCache.evictAll();
            cachedDocument = doc;
        }
    }

    private RenderResult anyCached(int pageIndex) {
        String prefix = "p" + pageIndex + ":";
        // Iterates over a snapshot copy, so the cache can change meanwhile; the first entry found
        // for the page at any size is used, else its thumbnail.
        for (String key : pageCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                RenderResult r = pageCache.get(key);
                if (r != null) return new RenderResult(pageIndex, r.bitmap, true);
            }
        }
        RenderResult thumb = thumbCache.get("t" + pageIndex);
        return thumb != null ? new RenderResult(pageIndex, thumb.bitmap, true) : null;
    }

    private RenderResult renderFitted(int pageIndex, int width, int height) {
        PdfPage page = page(pageIndex);
        if (page == null || width <= 0 || height <= 0) return null;
        // The page is fitted by cross-multiplying its sides with the box's in long to avoid int
        // overflow; e.g. a 600 x 800 page in a 1000 x 1000 box compares 600,000 with 800,000, so w
        // becomes 750 and h stays 1000.
        int w = width, h = height;
        // fit the page's aspect ratio into the box
        if ((long) page.getWidth() * height > (long) page.getHeight() * width) {
            h = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
        } else {
            w = Math.max(1, height * page.getWidth() / Math.max(1, page.getHeight()));
        }
        Bitmap bitmap = render(pageIndex, w, h);
        return bitmap != null ? new RenderResult(pageIndex, bitmap, false) : null;
    }

    private static PdfPage page(int pageIndex) {
        Document doc = PdfReaderActivity.getDocument();
        if (doc == null || pageIndex < 0 || pageIndex >= doc.getPageCount()) return null;
        return doc.getPage(pageIndex);
    }

    /** Renders the whole page at w x h; null when its file cannot be opened. */
    private static Bitmap render(int pageIndex, int w, int h) {
        Document doc = PdfReaderActivity.getDocument();
        if (doc == null) return null;
        // A split document has one core per page file; a null core, for a page not downloaded yet,
        // gives null and nothing is cached, so the next request tries again.
        Document core = doc instanceof SplitPdfDocument ? ((SplitPdfDocument) doc).getCore(pageIndex) : doc;
        if (core == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        boolean ok;
        // setPage and renderPatch run under one lock on the core, so the worker and a synchronous
        // caller cannot interleave their calls on the same file.
        synchronized (core) {
            core.setPage(pageIndex);
            ok = core.renderPatch(pageIndex, bitmap, 0, w, 0, h, 0, 0);
        }
        if (!ok) {
            // The unused bitmap is recycled at once to free its pixels.
            bitmap.recycle();
            return null;
        }
        return bitmap;
    }

    private void queue(Job job) {
        synchronized (jobs) {
            for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
                Job queued = it.next();
                // the same render asked again: the new listener is kept, the old job dropped,
                // except for exports, which each write their own file
                if (queued.key.equals(job.key) && !job.key.startsWith("e")) it.remove();
            }
            // Newest first, so older queued requests wait behind the latest one.
            jobs.addFirst(job);
            jobs.notifyAll();
        }
        resume();
    }

    private void work() {
        while (true) {
            Job job;
            synchronized (jobs) {
                while (jobs.isEmpty()) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                job = jobs.removeFirst();
            }
            try {
                // Jobs run outside the lock so callers can queue while a page renders; any
                // Throwable is logged so one bad job does not end the thread.
                job.run();
            } catch (Throwable t) {
                Log.w(TAG, "render job " + job.key + " failed", t);
            }
            try {
                // A pause between jobs, never negative, spaces out renders; an interrupt here or
                // while waiting ends the worker until the next queue call starts a new one.
                Thread.sleep(Math.max(0, PdfRenderSettings.PDF_RENDER_INTERVAL_MS));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
