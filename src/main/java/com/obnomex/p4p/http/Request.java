/*
 * Copies the parameters when it is constructed. execute then builds a form body from them, posts
 * it with the client from RequestHelper and, for a successful reply with a body, streams that body
 * as UTF-8 JSON into the handler. Only the status code is kept in the stored response.
 */
package com.obnomex.p4p.http;

import com.google.gson.stream.JsonReader;
import com.obnomex.util.RequestHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One POST over OkHttp. {@link #execute()} blocks until the reply has been read and parsed, so it
 * belongs on a worker thread. Network failures do not throw: the response then has code -1.
 */
public class Request {

    protected final String url;
    protected final Map<String, String> params;
    protected final BaseQuery responseHandler;
    /**
     * Volatile, so a thread other than the one running execute sees the finished response through
     * getResponse.
     */
    protected volatile RequestHelper.Response<Void> response;

    Request(String url, Map<String, String> params, BaseQuery responseHandler) {
        this.url = url;
        // A copy, so later changes of the caller's map do not change what this request sends.
        this.params = params != null ? new HashMap<String, String>(params) : new HashMap<String, String>();
        this.responseHandler = responseHandler;
    }

    /** Sends the request; a successful JSON reply is handed to the response handler. */
    public void execute() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A form field needs both a name and a value, so entries with a null key or value are
            // skipped rather than sent.
            if (e.getKey() != null && e.getValue() != null) {
                form.add(e.getKey(), e.getValue());
            }
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(form.build()).build();
        int code;
        // try-with-resources closes the response and its body even when the handler throws.
        try (Response r = RequestHelper.getClient().newCall(request).execute()) {
            code = r.code();
            ResponseBody body = r.body();
            // Error statuses keep their code, but their body is never parsed.
            if (r.isSuccessful() && body != null && responseHandler != null) {
                JsonReader reader = new JsonReader(new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));
                try {
                    responseHandler.parseResponse(reader);
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // parseResponse declares no IOException, so this covers a failed call and a failing
            // close of the reader. A runtime exception from the handler passes through and leaves
            // response unset.
            code = -1;
        }
        // The body is always null here: the response carries only the status, whatever the handler
        // read.
        response = new RequestHelper.Response<Void>(code, null);
    }

    /** Null until {@link #execute()} has run. */
    public RequestHelper.Response<Void> getResponse() {
        return response;
    }
}
