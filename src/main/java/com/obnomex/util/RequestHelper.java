/*
 * Builds OkHttp requests, runs them synchronously on the calling thread through execute and turns
 * the result into a Response holding the status code and body text. Every call, including form and
 * JSON posts and the retry loop of request, ends in execute, so an I/O error inside the call comes
 * back as code -1 with a null body. Apart from request with async, the calling thread blocks until
 * the server answers or a timeout passes.
 */
package com.obnomex.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;

/**
 * Small blocking HTTP calls over OkHttp. Failures never throw: they give a response with code -1.
 */
public class RequestHelper {

    /**
     * One shared client, so connections are pooled across calls; 20 seconds to connect and 60 per
     * read.
     */
    private static final OkHttpClient defaultClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    public interface RetryPolicy {
        /** Milliseconds until the next try, or a negative value to stop. */
        int nextRetryDelay(boolean success, int numberOfTry);
    }

    public static class Response<T> {
        protected final int code;
        protected final T body;

        public Response(int code, T body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccessful() {
            // A -1 failure is never successful.
            return code >= 200 && code < 300;
        }

        public T getBody() {
            return body;
        }
    }

    public static OkHttpClient getClient() {
        return defaultClient;
    }

    public static Response<String> get(String url) {
        return get(defaultClient, url);
    }

    public static Response<String> get(OkHttpClient client, String url) {
        return execute(client, new Request.Builder().url(url));
    }

    public static Response<String> post(String url, Map<String, String> form) {
        return postForm(defaultClient, url, form);
    }

    public static Response<String> postForm(OkHttpClient client, String url, Map<String, String> form) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Null values are left out of the form rather than sent as empty fields.
            if (e.getValue() != null) body.add(e.getKey(), e.getValue());
        }
        return execute(client, new Request.Builder().url(url).post(body.build()));
    }

    /** GETs url until the policy stops it; with async the tries run on their own thread. */
    public static void request(final String url, boolean async, final RetryPolicy policy) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Tries count from 1, and the policy sees whether that GET gave a 2xx code; the
                // loop ends only on a negative delay or an interrupt during the wait, and a delay
                // of 0 tries again at once.
                for (int tryNo = 1; ; tryNo++) {
                    int delay = policy.nextRetryDelay(get(url).isSuccessful(), tryNo);
                    if (delay < 0) return;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A new thread for each call; without async the loop blocks the caller until the policy
        // stops it.
        if (async) new Thread(run, "RequestHelper").start();
        else run.run();
    }

    static Response<String> execute(OkHttpClient client, Request.Builder request) {
        // try-with-resources closes the response and frees its connection, after the body has been
        // read in full as a string.
        try (okhttp3.Response r = client.newCall(request.build()).execute()) {
            return new Response<String>(r.code(), r.body() != null ? r.body().string() : null);
        } catch (IOException | IllegalArgumentException e) {
            return new Response<String>(-1, null);
        }
    }

    /** GETs url with the given request headers. */
    public static Response<String> get(OkHttpClient client, String url, Map<String, String> headers) {
        return execute(client, withHeaders(new Request.Builder().url(url), headers));
    }

    /** POSTs json as the request body (application/json) with the given request headers. */
    public static Response<String> postJson(OkHttpClient client, String url, JSONArray json, Map<String, String> headers) {
        // The array is sent as its compact JSON text with a UTF-8 JSON content type.
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString());
        return execute(client, withHeaders(new Request.Builder().url(url).post(body), headers));
    }

    private static Request.Builder withHeaders(Request.Builder request, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // header replaces an earlier value of the same name; null values are skipped.
                if (e.getValue() != null) request.header(e.getKey(), e.getValue());
            }
        }
        return request;
    }
}
