package com.obnomex.util.thumbs;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads images from the server into views with Glide; key identifies the image in the cache.
 */
public class ThumbnailLoader {

    private static final ThumbnailLoader instance = new ThumbnailLoader();

    public static ThumbnailLoader getInstance() {
        return instance;
    }

    public void load(Fragment fragment, String url, String key, ImageView view) {
        if (fragment == null || !fragment.isAdded() || url == null) {
            return;
        }
        Glide.with(fragment).load(url).signature(new ObjectKey(key != null ? key : url))
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
    }

    /**
     * Loads the image at url into the image cache (under key, else its address) without showing
     * it, and tells listener once it is there. Nothing is told when it cannot be loaded.
     */
    public void load(final String url, final String key, final ThumbnailListener listener) {
        if (url == null || com.obnomex.p4p.App.get() == null) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.with(com.obnomex.p4p.App.get()).load(url).signature(new ObjectKey(key != null ? key : url))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model,
                                                        com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                        boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model,
                                                           com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> target,
                                                           com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                if (listener != null) {
                                    listener.onThumbnailLoaded(new ThumbnailRequest(url, key));
                                }
                                return false;
                            }
                        })
                        .preload();
            }
        });
    }
}
