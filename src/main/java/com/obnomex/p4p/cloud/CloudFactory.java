/*
 * Parses bookmark JSON into a Cloud through CloudBookmark.fromJson and returns an empty Cloud
 * instead of failing.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds Cloud objects from their JSON form (an array of bookmarks, or an object with
 * "bookmarks").
 */
public class CloudFactory {

    private static final CloudFactory instance = new CloudFactory();

    public static CloudFactory getInstance() {
        return instance;
    }

    /** The bookmarks in json; an empty Cloud for null or unreadable JSON. */
    public Cloud fromJson(String json) {
        List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();
        if (json != null) {
            try {
                String text = json.trim();
                // Text starting with "{" is read as an object whose "bookmarks" array holds the
                // entries, and a missing array gives an empty Cloud. Any other text must be a JSON
                // array.
                JSONArray list = text.startsWith("{") ? new JSONObject(text).optJSONArray("bookmarks") : new JSONArray(text);
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (o != null) bookmarks.add(CloudBookmark.fromJson(o));
                }
            } catch (JSONException e) {
                // A parse error drops even the bookmarks already read.
                bookmarks.clear();
            }
        }
        return new Cloud(bookmarks);
    }
}
