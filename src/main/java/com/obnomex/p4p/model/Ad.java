/*
 * Reads an ad tile's link, image address, image key and title from its JSON object at
 * construction; the fields never change afterwards.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * An ad tile of the kiosk: an image that links to a web page or, as "obnomex://pdf_<id>", to an
 * issue.
 */
public class Ad {

    protected final String url, imageUrl, imageKey, title;

    public Ad(JSONObject json) {
        // Missing keys give null rather than an empty string, so each getter may return null.
        url = json.optString("url", null);
        imageUrl = json.optString("imageUrl", null);
        imageKey = json.optString("imageKey", null);
        title = json.optString("title", null);
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getTitle() {
        return title;
    }
}
