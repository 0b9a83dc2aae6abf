/*
 * Collects a URL, form parameters and a reply handler, then creates a Request from them. Each
 * build makes a new Request with its own copy of the parameters, so one builder can build several
 * requests.
 */
package com.obnomex.p4p.http;

import java.util.Map;

/**
 * Builds a {@link Request}: a form POST of the parameters to the URL, whose JSON reply goes to
 * the response handler.
 */
public class RequestBuilder {

    protected final String url;
    protected Map<String, String> params;
    protected BaseQuery responseHandler;

    public RequestBuilder(String url) {
        this.url = url;
    }

    /** The form fields; null values are left out. */
    public RequestBuilder setParams(Map<String, String> params) {
        // The caller's map is kept by reference, so changes made before build are still sent.
        this.params = params;
        return this;
    }

    public RequestBuilder setResponseHandler(BaseQuery handler) {
        this.responseHandler = handler;
        return this;
    }

    public Request build() {
        return new Request(url, params, responseHandler);
    }
}
