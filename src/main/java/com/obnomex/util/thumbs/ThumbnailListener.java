package com.obnomex.util.thumbs;

/**
 * Told when a thumbnail that ThumbnailLoader.load was asked for is in the image cache.
 */
public interface ThumbnailListener {

    /** The thumbnail of request is loaded; true when the listener has taken it. */
    boolean onThumbnailLoaded(ThumbnailRequest request);
}
