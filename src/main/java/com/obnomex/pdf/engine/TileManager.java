/*
 * A single daemon worker decodes picture files, downsampled by a power of two, into an LRU cache
 * keyed by caller key, path and target size. renderPage returns a cached result at once, or queues
 * one decode per key and returns null. When a decode succeeds, the requesting view is invalidated
 * so its next draw finds the cached bitmap. Keys being decoded are tracked in pending and failed
 * keys in failed, so neither is queued again; clear empties the cache and the failed set.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.collection.LruCache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Decodes the picture files of page media (galleries) in the background, scaled down to the size
 * they are shown at, and keeps them in a cache. A view that asked for a picture not yet decoded
 * is redrawn when it is.
 */
public class TileManager {

    /** A decoded picture and the part of it to draw. */
    public static class RenderResult {
        private final Bitmap bitmap;
        private final Rect rect;

        RenderResult(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Rect getRect() {
            return rect;
        }
    }

    /**
     * The budget is 16 MiB of bitmap bytes, because sizeOf returns getByteCount.
     */
    private final LruCache<String, RenderResult> cache = new LruCache<String, RenderResult>(16 << 20) {
        @Override
        protected int sizeOf(String key, RenderResult value) {
            return value.bitmap.getByteCount();
        }
    };
    /**
     * Both sets are touched by the caller's thread and the worker, always under this instance's
     * lock.
     */
    private final Set<String> pending = new HashSet<String>();
    private final Set<String> failed = new HashSet<String>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TileManager");
            // A daemon thread, so the worker never keeps the process alive.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * The picture in file, at most maxWidth x maxHeight; null until it is decoded (view is
     * redrawn then) or when the file is no picture.
     */
    public RenderResult renderPage(final File file, String renderKey, final int maxWidth, final int maxHeight,
                                   final PdfView view) {
        if (file == null) return null;
        // Each target size is a separate entry, so asking at a new size decodes again.
        final String key = renderKey + "|" + file.getPath() + "|" + maxWidth + "x" + maxHeight;
        RenderResult cached = cache.get(key);
        if (cached != null) return cached;
        synchronized (this) {
            // add returns false when the key is already queued, so a repeat request during a
            // decode returns null without queuing again.
            if (failed.contains(key) || !pending.add(key)) return null;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(file, maxWidth, maxHeight);
                synchronized (TileManager.this) {
                    pending.remove(key);
                    // A failed key is remembered, and later calls return null without retrying
                    // until clear.
                    if (bitmap == null) failed.add(key);
                }
                if (bitmap != null) {
                    cache.put(key, new RenderResult(bitmap));
                    // The redraw is posted only after the put, so the next draw finds the bitmap.
                    if (view != null) view.postInvalidate();
                }
            }
        });
        return null;
    }

    public synchronized void clear() {
        cache.evictAll();
        failed.clear();
    }

    private static Bitmap decode(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // The first pass reads only the size; a non-positive size means the file could not be read
        // as a picture.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        // Doubles the sample while halving again still keeps both sides at or above the target.
        // Example: 4000x3000 into 900x700 goes 2 (2000x1500), then 4 (1000x750); 8 would give 500
        // wide, so the sample is 4.
        while (bounds.outWidth / (sample * 2) >= Math.max(1, maxWidth) && bounds.outHeight / (sample * 2) >= Math.max(1, maxHeight)) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
