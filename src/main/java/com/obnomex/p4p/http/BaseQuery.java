/*
 * Base type for JSON reply handlers. Request calls parseResponse at most once per execute, on the
 * thread running execute, and only for a successful reply.
 */
package com.obnomex.p4p.http;

import com.google.gson.stream.JsonReader;

/**
 * A query against a JSON service: a {@link Request} built with it as response handler hands the
 * reply of a successful request to {@link #parseResponse(JsonReader)}.
 */
public abstract class BaseQuery {

    public BaseQuery() {
    }

    /**
     * Reads the reply. The reader is positioned before the reply's first value and is closed by
     * the request afterwards.
     */
    public abstract void parseResponse(JsonReader reader);
}
