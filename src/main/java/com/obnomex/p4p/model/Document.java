/*
 * Holds one listed document. readJson fills it from its JSON with defaults for missing keys and
 * links it to its profile, which the account, product and group lookups use. Identity rests on the
 * id alone, since equals, hashCode, getKey and hash all use it. COMPARATOR orders documents newest
 * first with the id breaking ties, and RELEASE_DATE_ORDER orders them by release date.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * One edition of a profile (an issue, supplement or brochure) as the server lists it.
 */
public class Document {

    /** Newest first; the same day by id, highest first. */
    public static final Comparator<Document> COMPARATOR = new Comparator<Document>() {
        @Override
        public int compare(Document a, Document b) {
            // Dates are compared in reverse, so a later date sorts first; with equal dates, id 12
            // sorts before id 11.
            int c = b.getDate().compareTo(a.getDate());
            return c != 0 ? c : Integer.compare(b.getId(), a.getId());
        }
    };

    /** Oldest release first. */
    public static final Comparator<Document> RELEASE_DATE_ORDER = new Comparator<Document>() {
        @Override
        public int compare(Document a, Document b) {
            // Release dates fall back to the date in readJson, so documents without a
            // "releaseDate" sort by their date.
            return a.getReleaseDate().compareTo(b.getReleaseDate());
        }
    };

    protected int id;
    protected int profileId;
    protected Profile profile;
    protected String title;
    protected Date date, endDate, releaseDate;
    protected boolean free;
    protected int version;
    protected String coverUrl, downloadUrl, productId;
    protected long size;
    protected int pageCount;
    protected int pdfPlaceId;
    protected JSONObject properties;

    public static Date parseDate(String s) {
        // The literal text "null" also counts as no date, and so does an unparsable string. parse
        // reads from the start, so text after a valid day is ignored, and the default lenient
        // format rolls an out-of-range month or day over.
        if (s == null || s.length() == 0 || s.equals("null")) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Must run before the getters are used; with a null profile, the profile id is taken from the
     * JSON instead.
     */
    protected void readJson(JSONObject json, Profile profile) {
        id = json.optInt("id");
        this.profile = profile;
        profileId = profile != null ? profile.getId() : json.optInt("profileId");
        title = json.optString("title", "");
        date = parseDate(json.optString("date", null));
        endDate = parseDate(json.optString("endDate", null));
        // An absent "releaseDate" takes the date, while one that is present but empty or
        // unparsable gives null.
        releaseDate = json.has("releaseDate") ? parseDate(json.optString("releaseDate")) : date;
        free = json.optBoolean("free");
        // A missing version counts as 1, which Issue.isUpdated treats as the first edition.
        version = json.optInt("version", 1);
        coverUrl = json.optString("coverUrl", null);
        downloadUrl = json.optString("downloadUrl", null);
        productId = json.optString("productId", null);
        size = json.optLong("size");
        pageCount = json.optInt("pages");
        // Without "pdfPlaceId", the profile id is used.
        pdfPlaceId = json.optInt("pdfPlaceId", profileId);
        properties = json.optJSONObject("properties");
        // An empty object rather than null, so getProperty needs no null check.
        if (properties == null) properties = new JSONObject();
    }

    public int getId() {
        return id;
    }

    public int getDocumentId() {
        return id;
    }

    public int getProfileId() {
        return profileId;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    /** Last day of a document that runs over several days, or null. */
    public Date getEndDate() {
        return endDate;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean isFree() {
        return free;
    }

    public int getVersion() {
        return version;
    }

    public String getProductId() {
        return productId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getTotalSize() {
        return size;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public String getProperty(String name) {
        // A present key returns its text, even when empty; an absent key gives null.
        return properties.has(name) ? properties.optString(name) : null;
    }

    /** Identifies the document on disk and in download events. */
    public String getKey() {
        // Document 42 gives "doc42".
        return "doc" + id;
    }

    /**
     * The cached flag does not change the result.
     */
    public String getCoverUrl(boolean cached) {
        return coverUrl;
    }

    /** The account server of the document's profile, or null when the profile has none. */
    public Account getAccount() {
        // A new active Account without a token on each call.
        return profile != null && profile.getBaseUrl() != null ? new Account(profile.getBaseUrl(), null, true) : null;
    }

    public boolean isSameDay(Date d) {
        return DateUtils.isSameDay(date, d);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so a document from another listing with the same id is equal.
        return o instanceof Document && ((Document) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Document{" + id + " " + title + "}";
    }

    /**
     * Bytes of the document's download, as the listing gives them; an issue tile shows them once
     * the document is stored, whenever the tile was bound.
     */
    public long getDownloadedSize() {
        return size;
    }

    /** The group (publication) the document appears in: its profile. */
    public Profile getGroup() {
        return profile;
    }

    /** The product that sells this document alone, or null. */
    public Product getProduct() {
        if (profile == null) return null;
        for (Product p : profile.getProducts()) {
            // Matched by the product's id; a document without a productId matches no product.
            if (p.getId().equals(productId)) return p;
        }
        return null;
    }

    /** Known only from the user's bookmarks, not from the server's listing. */
    public boolean isCloudDocument() {
        return profile == null;
    }

    /** A document read as text articles (it carries articles in its index). */
    public boolean isTextDocument() {
        return true;
    }

    /** A document read as page images with media. */
    public boolean isMediaDocument() {
        return false;
    }

    /** The publication the document belongs to (its profile), with the properties the subscription service knows it by. */
    public Profile getPublication() {
        return profile;
    }

    /**
     * The ids of documents in one canonical string, sorted and comma-separated without
     * duplicates ("1001,1003"); equal sets give equal strings. Empty for none.
     */
    public static String hash(List<? extends Document> documents) {
        // The TreeSet both sorts and drops duplicates: ids 1003, 1001, 1003 give "1001,1003", and
        // null entries are skipped.
        TreeSet<Integer> ids = new TreeSet<Integer>();
        if (documents != null) {
            for (Document d : documents) {
                if (d != null) ids.add(d.getId());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    /** The printed label of the page at index (from 0); the pages are numbered from 1. */
    public String getPageLabel(int index) {
        // Index 0 gives "1".
        return Integer.toString(index + 1);
    }

    /** The key of the document's download (ZipDownload.getKey), as download events name it. */
    public String getDownloadKey() {
        return getKey();
    }

    /**
     * Whether the document is loaded page by page (PdfPPDService) instead of as one zip; the app
     * loads every document as a zip (App.startDownload).
     */
    public boolean isPageByPage() {
        return false;
    }

    /** The base address of the document's pages (its download URL without "/download"), or null. */
    public String getPpdUrl() {
        // "x/download" gives "x"; any other address, or none, gives null.
        return downloadUrl != null && downloadUrl.endsWith("/download")
                ? downloadUrl.substring(0, downloadUrl.length() - "/download".length()) : null;
    }

    /** A second address the pages may be loaded from; the listing names none (null). */
    public String getPpdConfig() {
        return null;
    }

    /** The day of the document as shown to the user ("dd.MM.yyyy"); empty without a date. */
    public String getDateLabel() {
        // Day, month and four-digit year separated by dots, made by a new formatter on each call.
        return date != null ? new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(date) : "";
    }

    /** The cover as a thumbnail; cached as in getCoverUrl. */
    public String getThumbnailUrl(boolean cached) {
        return getCoverUrl(cached);
    }

    /** Names the thumbnail in the image cache: its address, as the kiosk's cover views use it. */
    public String getThumbnailKey() {
        // The raw address, ignoring the cached switch, so the key stays the same whichever
        // thumbnail URL was asked for.
        return coverUrl;
    }
}
