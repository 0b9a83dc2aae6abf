/*
 * Reads one search result object from a Gson JsonReader stream into typed fields, and keeps any
 * other string value whose key matches a configured search field in a JSON object of extras. The
 * constructor expects the reader to be at the start of an object and consumes it through its
 * closing brace. Keys it does not handle are skipped, so the reader stays in step with the stream.
 * getDocument later resolves the read document id to a loaded Document.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleEntry {

    protected Date releaseDate;
    protected String uid, articleId, bookmarkId;
    protected int documentId, pdfPlaceId;
    protected String releaseDateText;
    protected JSONObject extras = new JSONObject();

    /**
     * Keys that never appear leave their fields at null or 0. Because every unhandled key is
     * skipped, the caller's reader points just past this object when the constructor returns.
     */
    public ArticleEntry(final JsonReader reader, DateFormat df) throws IOException {
        reader.beginObject();
        while(reader.hasNext()){
            String key = reader.nextName();
            if(key.equals("id")){
                uid = reader.nextString();
            }else if(key.equals("document_id")){
                documentId = reader.nextInt();
            }else if(key.equals("pdf_place_id")){
                pdfPlaceId = reader.nextInt();
            }else if(key.equals("release_date")){
                releaseDateText = reader.nextString();
                try {
                    // A date that fails to parse leaves releaseDate null, but the raw text stays
                    // in releaseDateText.
                    releaseDate = df.parse(releaseDateText);
                } catch (Throwable th) {}
            }else if(key.equals("article_id")){
                // An article_id read after a hermesId overwrites it, so article_id wins whatever
                // the key order.
                articleId = reader.nextString();
            }else if(key.equals("hermesId")){
                // hermesId is only used when no article id was read yet
                if(articleId == null){
                    articleId = reader.nextString();
                }else {
                    reader.skipValue();
                }
            }else if(key.equals("bookmarkId")){
                bookmarkId = reader.nextString();
            }else if(isKnownKey(key)){
                try {
                    // Values are stored as strings under the key as spelled in the JSON, not as
                    // spelled in the config.
                    extras.put(key, reader.nextString());
                } catch (JSONException e) {}
            }else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Matches the key case-insensitively against the config's search fields. A null key or a null
     * field array gives false, so no extras are kept.
     */
    private boolean isKnownKey(String key) {
        if(key == null)
            return false;
        String[] fields = TmgsManager.getInstance().getConfig().getSearchFields();
        if (fields != null) {
            for (String field : fields) {
                if (field.equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getBookmarkId(){
        return bookmarkId;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public String getUid() {
        return uid;
    }

    public Document getDocument() {
        try {
            // The issue manager holds the current documents and the restored older ones. Any
            // exception yields null.
            Document doc = App.get().getIssueManager().findDocument(getDocumentId());
            if (doc != null) {
                return doc;
            }
        }catch (Throwable th){

        }
        return null;
    }

    public int getDocumentId() {
        return documentId;
    }
}
