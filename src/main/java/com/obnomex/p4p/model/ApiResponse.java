/*
 * Parses a server listing reply into its error text and the Content built from "content".
 */
package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A listing reply of the server: {"error": null or a message, "content": {"profiles": [...]}}.
 */
public class ApiResponse {

    protected String error;
    protected Content content;

    public static ApiResponse parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        ApiResponse r = new ApiResponse();
        // A JSON null and a missing "error" both mean no error; any other value, even an empty
        // string, makes hasError true.
        r.error = json.isNull("error") ? null : json.optString("error");
        // When "content" is missing, Content.fromJson receives null and yields a Content without
        // profiles.
        r.content = Content.fromJson(json.optJSONObject("content"));
        return r;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public Content getContent() {
        return content;
    }
}
