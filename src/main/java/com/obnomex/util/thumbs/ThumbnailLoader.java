/*
 * Loads images into views or into the cache through Glide. Each request is cached under a
 * signature made from the key, or from the address when no key is given, using every disk cache
 * strategy. The loaders tied to a fragment give up when the fragment is not attached. init swaps
 * in a disk cache of its own only while loadThumbnail has not run yet, and the static size fields
 * decide the size loadThumbnail decodes at.
 */
package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;

/**
 * Loads images from the server into views with Glide; key identifies the image in the cache.
 */
public class ThumbnailLoader {

    /**
     * One shared loader; the only state is the static fields below.
     */
    private static final ThumbnailLoader instance = new ThumbnailLoader();

    public static ThumbnailLoader getInstance() {
        return instance;
    }

    /**
     * Shows the image at url in view, with no resize and no listener.
     */
    public void load(Fragment fragment, String url, String key, ImageView view) {
        // A fragment that is detached, or a url that is null, is ignored quietly, because
        // Glide.with(fragment) needs an attached fragment.
        if (fragment == null || !fragment.isAdded() || url == null) {
            return;
        }
        // The same address under a different key is a separate cache entry: with a new key the
        // image is fetched again, and with the same key it is served from the cache.
        Glide.with(fragment).load(url).signature(new ObjectKey(key != null ? key : url))
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
    }

    /**
     * Loads the image at url into the image cache (under key, else its address) without showing
     * it, and tells listener once it is there. Nothing is told when it cannot be loaded.
     */
    public void load(final String url, final String key, final ThumbnailListener listener) {
        // Without an App, no context exists to load with, so the request is dropped and the
        // listener is not told.
        if (url == null || App.get() == null) {
            return;
        }
        // The request is built and started on the main thread, whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the load is not bound to any screen's
                // lifecycle; preload keeps the result in the cache without a view.
                Glide.with(App.get()).load(url).signature(new ObjectKey(key != null ? key : url))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target,
                                                        boolean isFirstResource) {
                                // Returning false leaves the failure to Glide; the
                                // ThumbnailListener is not called.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                if (listener != null) {
                                    // The request handed on carries the key as given, which may be
                                    // null; the listener's answer is ignored.
                                    listener.onThumbnailLoaded(new ThumbnailRequest(url, key));
                                }
                                // Returning false lets Glide complete the preload as usual.
                                return false;
                            }
                        })
                        .preload();
            }
        });
    }

    /** Size thumbnails are decoded at by loadThumbnail; 0 for the size of the view. */
    public static int defaultWidth;
    /**
     * Static and shared by every call; loadThumbnail only uses these when both are above 0.
     */
    public static int defaultHeight;

    /**
     * Set by the first loadThumbnail that gets past its checks, after which init no longer touches
     * Glide.
     */
    private static boolean started;

    /**
     * Keeps Glide's disk cache of images in cacheDir (up to 50 MB). Must run before Glide's first
     * use in the process; once this loader has loaded something it does nothing.
     */
    public static synchronized void init(Context context, File cacheDir) {
        // A null cacheDir leaves Glide with its default cache.
        if (started || cacheDir == null) return;
        // The cache takes the "thumbnails" folder inside cacheDir, at most 52,428,800 bytes.
        Glide.init(context, new GlideBuilder().setDiskCache(
                new DiskLruCacheFactory(cacheDir.getAbsolutePath(), "thumbnails", 50L * 1024 * 1024)));
    }

    /**
     * Loads the image at url into view, decoded at defaultWidth x defaultHeight when those are
     * set; listener is told when it is there or failed. key identifies the image in the cache.
     */
    public void loadThumbnail(Fragment fragment, String url, String key, ImageView view, RequestListener<Drawable> listener) {
        if (fragment == null || !fragment.isAdded() || url == null) {
            return;
        }
        synchronized (ThumbnailLoader.class) {
            // Set under the class lock, the same one init holds, so init cannot set up Glide again
            // after a thumbnail load has started.
            started = true;
        }
        RequestBuilder<Drawable> request = Glide.with(fragment).load(url).signature(new ObjectKey(key != null ? key : url))
                .diskCacheStrategy(DiskCacheStrategy.ALL).listener(listener);
        // For example, with 200 and 300 set, the image is decoded at 200 x 300; if either is 0,
        // the view's size is used.
        if (defaultWidth > 0 && defaultHeight > 0) {
            request = request.override(defaultWidth, defaultHeight);
        }
        request.into(view);
    }
}
