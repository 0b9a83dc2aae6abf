/*
 * Thin layer over OkHttp. RequestFactory makes a RequestBuilder, which turns a URL, form
 * parameters, an optional Interceptor and the async flag into a Request. Request.execute runs the
 * call on the calling thread or on the app executor, then stores a Response holding the raw OkHttp
 * response, the body text and any failure. Callers read the result with getResponse after the done
 * event, or call getResult to run the request on their own thread.
 */
package com.obnomex.p4p;

import com.obnomex.events.EventBus;
import com.obnomex.util.RequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.ResponseBody;

/**
 * Requests to the app's servers. An async request runs on the app executor and posts
 * "P4PHttp_asyncReqDone" with itself when done. An Interceptor given with withData reads the
 * response body as it arrives; otherwise the body is read as text.
 */
public class P4PHttp {

    public interface Interceptor {
        Response intercept(Response response);
    }

    public static class RequestFactory {
        public RequestBuilder get(String url) {
            return new RequestBuilder(url, false);
        }

        public RequestBuilder post(String url) {
            return new RequestBuilder(url, true);
        }

        /** A request whose JSON reply goes to a query's parser (the search server's requests). */
        public com.obnomex.p4p.http.RequestBuilder createBuilder(String url) {
            return new com.obnomex.p4p.http.RequestBuilder(url);
        }
    }

    public static class RequestBuilder {
        protected final String url;
        protected final boolean post;
        protected Map<String, String> params;
        protected Interceptor data;
        protected boolean async;

        public RequestBuilder(String url, boolean post) {
            this.url = url;
            this.post = post;
        }

        public RequestBuilder withParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public RequestBuilder withData(Interceptor data) {
            this.data = data;
            return this;
        }

        public RequestBuilder async() {
            this.async = true;
            return this;
        }

        public P4PHttp.Request build() {
            okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
            // Only POST sends params, as a form body; a GET goes to the URL as given, and params
            // set on it are not used.
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        // Null values are left out rather than sent: {"a":"1","b":null} gives the
                        // form body a=1.
                        if (e.getValue() != null) form.add(e.getKey(), e.getValue());
                    }
                }
                b.post(form.build());
            }
            return new P4PHttp.Request(b.build(), data, async);
        }
    }

    public static class Request {
        protected final okhttp3.Request request;
        protected final Interceptor interceptor;
        protected final boolean async;
        /**
         * Volatile because the executor thread writes it while other threads read it after the
         * done event.
         */
        protected volatile Response response;

        Request(okhttp3.Request request, Interceptor interceptor, boolean async) {
            this.request = request;
            this.interceptor = interceptor;
            this.async = async;
        }

        public void execute() {
            // Synchronous requests run on the caller's thread, so callers keep them off the main
            // thread, where Android forbids network calls.
            if (!async) {
                run();
                return;
            }
            App.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Request.this.run();
                    // Posted only after run() has stored the response, so receivers can read
                    // getResponse() at once.
                    EventBus.post("P4PHttp_asyncReqDone", Request.this);
                }
            });
        }

        protected void run() {
            Call call = RequestHelper.getClient().newCall(request);
            Response r;
            try {
                r = new Response(call.execute());
            } catch (IOException e) {
                // A failed call still gets a Response, with no raw response and the exception as
                // failure, so isSuccess() is false and getBody() is null.
                r = new Response(null);
                r.fail(e);
            }
            if (r.raw != null) {
                // An Interceptor takes over the raw response, including reading and closing its
                // body, and the Response it returns is what gets stored.
                if (interceptor != null) {
                    r = interceptor.intercept(r);
                } else {
                    r.readBody();
                }
            }
            response = r;
        }

        /** Null until the request has run. */
        public Response getResponse() {
            return response;
        }

        /** Runs the request here if it has not run yet, and gives its response. */
        public Response getResult() {
            // Runs on the calling thread whenever no response is stored yet.
            if (response == null) run();
            return response;
        }
    }

    /** The body of a response as a stream. */
    public static class Entity {
        /**
         * The body is read directly as a stream rather than turned into text first.
         */
        protected final ResponseBody body;

        Entity(ResponseBody body) {
            this.body = body;
        }

        public long getContentLength() {
            return body.contentLength();
        }

        public InputStream getContent() {
            return body.byteStream();
        }

        public void close() {
            body.close();
        }
    }

    public static class RawResponse {
        protected final okhttp3.Response response;

        RawResponse(okhttp3.Response response) {
            this.response = response;
        }

        public Entity getEntity() {
            // Each call wraps the same body, whose stream can be read only once.
            return new Entity(response.body());
        }
    }

    public static class Response {
        protected final okhttp3.Response raw;
        protected String body;
        protected Throwable failure;

        Response(okhttp3.Response raw) {
            this.raw = raw;
        }

        void readBody() {
            try {
                // string() reads the whole body into memory; the finally closes the raw response
                // even when reading fails.
                body = raw.body().string();
            } catch (IOException e) {
                fail(e);
            } finally {
                raw.close();
            }
        }

        public boolean isSuccess() {
            // Needs a raw response, an HTTP status from 200 to 299 and no recorded failure, so a
            // 404 is not a success even with a readable body.
            return raw != null && raw.isSuccessful() && failure == null;
        }

        public String getBody() {
            return body;
        }

        public RawResponse getRawResponse() {
            return new RawResponse(raw);
        }

        public void fail(Throwable t) {
            failure = t;
        }
    }
}
