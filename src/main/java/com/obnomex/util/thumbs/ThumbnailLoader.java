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
}
