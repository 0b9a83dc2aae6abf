/*
 * Carries a loaded thumbnail's address and cache key to a ThumbnailListener.
 */
package com.obnomex.util.thumbs;

/**
 * A thumbnail asked of ThumbnailLoader: its address and the key it is cached under.
 */
public class ThumbnailRequest {

    private final String url;
    /**
     * Null when the loader was given no key; the image is then cached under its address.
     */
    private final String key;

    public ThumbnailRequest(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }
}
