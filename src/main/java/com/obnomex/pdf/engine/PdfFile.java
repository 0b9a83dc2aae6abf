package com.obnomex.pdf.engine;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The index of an issue stored as one PDF per page: index.json in the folder. It lists
 * the pages (file, label, size in points, optional rotation) and the articles (id, 0-based
 * page, section, title, teaser, text).
 */
public class PdfFile {

    public static final String INDEX_NAME = "index.json";

    /** What the index says about one page. */
    public static class PageInfo {
        private final String file;
        private final String label;
        private final Rect size;
        private final int rotation;

        PageInfo(JSONObject json) {
            file = json.optString("file", null);
            label = json.optString("label", null);
            size = new Rect(0, 0, json.optInt("width"), json.optInt("height"));
            rotation = json.optInt("rotation", 0);
        }

        /** The page's file name in the issue folder. */
        public String getFile() {
            return file;
        }

        public String getLabel() {
            return label;
        }

        /** Width and height in PDF points. */
        public Rect getSize() {
            return size;
        }

        /** Clockwise rotation in degrees. */
        public int getRotation() {
            return rotation;
        }
    }

    final int pageCount;

    private final File directory;
    private final JSONObject json;
    private final PageInfo[] pages;

    /** Reads the index of the issue in directory; throws when it is missing or unreadable. */
    public PdfFile(File directory) throws IOException {
        this(directory, new File(directory, INDEX_NAME));
    }

    public PdfFile(File directory, File indexFile) throws IOException {
        this.directory = directory;
        try {
            json = new JSONObject(new String(Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad index " + indexFile, e);
        }
        JSONArray list = json.optJSONArray("pages");
        pageCount = list != null ? list.length() : 0;
        pages = new PageInfo[pageCount];
        for (int i = 0; i < pageCount; i++) {
            JSONObject page = list.optJSONObject(i);
            pages[i] = new PageInfo(page != null ? page : new JSONObject());
        }
    }

    public File getDirectory() {
        return directory;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The page at index, or null outside the index. */
    public PageInfo getPageInfo(int index) {
        return index >= 0 && index < pageCount ? pages[index] : null;
    }

    public int getDocumentId() {
        return json.optInt("documentId", -1);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    /** The articles, each with "id", "page", "section", "title", "teaser" and "text". */
    public JSONArray getArticles() {
        JSONArray articles = json.optJSONArray("articles");
        return articles != null ? articles : new JSONArray();
    }

    /** Further media placed on the pages (links, videos, galleries, ...), if the index has any. */
    public JSONArray getMedia() {
        JSONArray media = json.optJSONArray("media");
        return media != null ? media : new JSONArray();
    }
}
