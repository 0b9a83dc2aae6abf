/*
 * Calls the app server and turns its JSON answers into small result objects. Each method builds a
 * URL, either relative to the configured server through url() or from a base the caller passes in.
 * It sends the request through RequestHelper and hands the response to call() with a Parser lambda
 * that copies the members it needs. A failed request or an unparseable body becomes a Result with
 * success false and null data. The methods that return a bare JSON value give null in that case
 * instead.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.obnomex.p4p.model.Document;
import com.obnomex.util.RequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Calls of the publisher's app server. Every call is blocking and never throws: a failed request
 * gives a Result with success false.
 */
public class ServerApi {

    /**
     * success only means the request succeeded and the body parsed. The server's own verdict is in
     * the data object, for example ValidateResponse.success, so callers check both.
     */
    public static class Result<T> {
        public boolean success;
        public T data;

        Result(boolean success, T data) {
            this.success = success;
            this.data = data;
        }
    }

    public static class ServerResult {
        public boolean success;
        public String error;
        public boolean hasMessage;
        public String message;
    }

    public static class ServerError {
        public boolean invalidKey;
    }

    public static class CheckResponse {
        public boolean success;
    }

    public static class SyncResponse {
        public boolean success;
        public JSONObject entryData;
        public String accountKey, accountName;
        public Date accessStart, accessEnd;
    }

    /** A redeemed coupon: access to a profile's documents up to a day. */
    public static class Coupon {
        public String code;
        public int profileId;
        public Date validUntil;
    }

    public static class PageData {
        public String title, html;
    }

    public static class ValidateResponse {
        public boolean success;
        public String customerId;
        public JSONObject stateData;
    }

    /** Answer to a trial request: granted, for days days. */
    public static class ProbeResponse {
        public boolean granted;
        public int days;
    }

    /**
     * Turns the parsed body into the result type. A JSONException thrown here makes call() report
     * failure for the whole request.
     */
    interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Exactly one trailing slash is cut from the base because every path starts with "/". For
     * example, base "srv/" with path "/ads" gives "srv/ads", not "srv//ads".
     */
    static String url(String path) {
        String base = App.get().getServerUrl();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }

    /** A value as it may stand in a URL's path or query: what a user typed or a server sent. */
    static String encode(Object value) {
        // String.valueOf turns null into the text "null". Uri.encode escapes characters such as
        // "&" and "=", so a value cannot split the query into more parameters.
        return Uri.encode(String.valueOf(value));
    }

    static <T> Result<T> call(RequestHelper.Response<String> response, Parser<T> parser) {
        // The body of an unsuccessful response is never parsed.
        if (!response.isSuccessful()) {
            return new Result<T>(false, null);
        }
        try {
            // The body must be a JSON object. A JSON array or invalid text throws and gives
            // success false with null data.
            return new Result<T>(true, parser.parse(new JSONObject(response.getBody())));
        } catch (JSONException e) {
            return new Result<T>(false, null);
        }
    }

    static HashMap<String, String> form(String... keysAndValues) {
        HashMap<String, String> form = new HashMap<String, String>();
        // Arguments are taken in pairs. An odd last key is dropped, so ("a","1","b") gives {a=1},
        // and a repeated key keeps its later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) form.put(keysAndValues[i], keysAndValues[i + 1]);
        return form;
    }

    /** The app configuration; null when the server cannot be reached. */
    public static JSONObject loadConfig(String appId, String udid) {
        Result<JSONObject> r = call(RequestHelper.get(url("/app/config?appid=" + encode(appId) + "&udid=" + encode(udid))), json -> json);
        return r.success ? r.data : null;
    }

    /** The listing of profiles and documents; null when the server cannot be reached. */
    public static JSONObject loadCatalog(String appId, String udid) {
        Result<JSONObject> r = call(RequestHelper.get(url("/app/catalog?appid=" + encode(appId) + "&udid=" + encode(udid))), json -> json);
        // The catalog counts only when "error" is missing or JSON null. Even then the "content"
        // member may be absent, which also gives null.
        return r.success && r.data.isNull("error") ? r.data.optJSONObject("content") : null;
    }

    /** Checks a customer key; data is a ServerError telling whether the key is invalid. */
    public static Result checkKey(String token, String key, String hash) {
        // The Result is raw, so callers must cast data to ServerError. invalidKey is false when
        // the member is missing.
        return call(RequestHelper.post(url("/appid/checkkey"), form("token", token, "key", key, "hash", hash)), json -> {
            ServerError e = new ServerError();
            e.invalidKey = json.optBoolean("invalidKey");
            return e;
        });
    }

    /** Unregisters the devices of a customer id. */
    public static Result<CheckResponse> check(String url, String code, String hash) {
        // url is used exactly as given, without url(); validate and syncAccount do the same.
        return call(RequestHelper.post(url, form("code", code, "hash", hash)), json -> {
            CheckResponse r = new CheckResponse();
            r.success = json.optBoolean("success");
            return r;
        });
    }

    /** Registers this device for a customer id. */
    public static Result<ValidateResponse> validate(String url, String code, String hash) {
        return call(RequestHelper.post(url, form("code", code, "hash", hash)), json -> {
            ValidateResponse r = new ValidateResponse();
            r.success = json.optBoolean("success");
            // The null fallback makes a missing customerId null instead of an empty string.
            r.customerId = json.optString("customerId", null);
            r.stateData = json.optJSONObject("stateData");
            return r;
        });
    }

    /** Asks an account server for access to a document. */
    public static Result<SyncResponse> syncAccount(String url, int type, String productId, int documentId, int version,
                                                   String receipt, String userHash, String a, String b, String c, String d) {
        // "/sync" is appended to the given url. The numeric fields are sent as decimal strings in
        // the form.
        return call(RequestHelper.post(url + "/sync", form("type", String.valueOf(type), "productId", productId,
                "documentId", String.valueOf(documentId), "version", String.valueOf(version), "receipt", receipt,
                "userHash", userHash)), json -> {
            SyncResponse r = new SyncResponse();
            r.success = json.optBoolean("success");
            r.entryData = json.optJSONObject("entryData");
            r.accountKey = json.optString("accountKey", null);
            r.accountName = json.optString("accountName", null);
            // A missing date member passes null to Document.parseDate.
            r.accessStart = Document.parseDate(json.optString("accessStart", null));
            r.accessEnd = Document.parseDate(json.optString("accessEnd", null));
            return r;
        });
    }

    /** Redeems a coupon code. */
    public static Result<Vector<Coupon>> loadCoupons(String code) {
        return call(RequestHelper.get(url("/coupons?code=" + encode(code) + "&udid=" + encode(AppSettings.getInstance().getDeviceHash()))), json -> {
            Vector<Coupon> coupons = new Vector<Coupon>();
            JSONArray list = json.optJSONArray("coupons");
            // A missing "coupons" array gives an empty vector with success true. An entry that is
            // not an object makes getJSONObject throw, so the whole call fails.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Coupon c = new Coupon();
                c.code = o.optString("code");
                c.profileId = o.optInt("profileId");
                c.validUntil = Document.parseDate(o.optString("validUntil", null));
                coupons.add(c);
            }
            return coupons;
        });
    }

    /** A page of a profile's web content. */
    public static Result<PageData> loadPage(String baseUrl, String page) {
        return call(RequestHelper.get(baseUrl + "/pages/" + encode(page)), json -> {
            PageData p = new PageData();
            p.title = json.optString("title");
            p.html = json.optString("html");
            return p;
        });
    }

    /** Asks for a trial of a profile's subscription. */
    public static Result<ProbeResponse> probeSubscription(int profileId, String productId) {
        // profileId is an int and goes into the query unencoded; the product id and device hash
        // are encoded.
        return call(RequestHelper.get(url("/probe?profile=" + profileId + "&product=" + encode(productId) + "&udid="
                + encode(AppSettings.getInstance().getDeviceHash()))), json -> {
            ProbeResponse r = new ProbeResponse();
            r.granted = json.optBoolean("granted");
            // days is 0 when the server leaves it out.
            r.days = json.optInt("days");
            return r;
        });
    }

    /** The kiosk's ads; null when the server cannot be reached. */
    public static JSONArray loadAds() {
        // This method does not use call() because the body is a JSON array, which call() would
        // reject when it parses the body as a JSONObject.
        RequestHelper.Response<String> r = RequestHelper.get(url("/ads"));
        try {
            return r.isSuccessful() ? new JSONArray(r.getBody()) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
