/*
 * Holds one in-app message as five immutable strings and lets it travel in a Bundle. fromJson
 * reads it from the configuration, and the Parcelable methods write the fields and read them back
 * in one fixed order. A missing type becomes "PLAIN" on every path.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One in-app message of the app configuration: its type ("HTML", "PLAIN" or "COUPON"), its HTML
 * or plain text, and an optional page address that is shown instead of the HTML.
 */
public class InappMessage implements Parcelable {

    protected final String id, type, html, text, url;

    public InappMessage(String id, String type, String html, String text, String url) {
        this.id = id;
        // A null type becomes "PLAIN", so a message built directly or read back from a parcel
        // always has a type for callers that compare it with equals.
        this.type = type != null ? type : "PLAIN";
        this.html = html;
        this.text = text;
        this.url = url;
    }

    /** A message as the configuration lists it: {"id", "type", "html", "text", "url"}. */
    public static InappMessage fromJson(JSONObject json) {
        // The null fallback leaves absent fields null; html and text are not defaulted to empty
        // strings.
        return new InappMessage(json.optString("id", null), json.optString("type", "PLAIN"),
                json.optString("html", null), json.optString("text", null), json.optString("url", null));
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getHtml() {
        return html;
    }

    public String getText() {
        return text;
    }

    /** The page to show for the message, or null. */
    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the constructor arguments in createFromParcel: id, type, html,
        // text, url.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(html);
        dest.writeString(text);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
        @Override
        public InappMessage createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads happen in the order
            // writeToParcel wrote the fields.
            return new InappMessage(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };
}
