/*
 * Holds the SSO addresses from the configuration's "SSO" section and drives the login state around
 * the web login. getLoginUrl gives the page the web view opens, and injectParams hands app values
 * to that page. handleRedirect takes customer id, account name and token out of a redirect URL,
 * stores them and initializes the app again in the background. refreshState later asks the server
 * whether the stored account still holds. Login state lives in AppSettings, mainly the account
 * name, and every change is announced with the event "evSsoStateChanged".
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;
import com.obnomex.util.RequestHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SsoManager {

    protected final String baseUrl;
    protected final String loginPath;
    protected final String logoutPath;
    protected final String registerPath;
    protected final String lostPasswordPath;
    protected final String loginEndpoint;

    /**
     * A missing baseUrl, login or logout value throws, so a failed construction is how callers
     * learn SSO is off. register, lost-password and loginEndpoint are optional and may stay null.
     */
    public SsoManager(AppState appState) throws Exception{
        baseUrl = appState.getConfig().getSections().getValue("SSO", "baseUrl",null);
        loginPath = appState.getConfig().getSections().getValue("SSO", "login",null);
        logoutPath = appState.getConfig().getSections().getValue("SSO","logout",null);
        if (baseUrl == null || loginPath == null || logoutPath == null)
            throw new Exception("SSO Not enabled");
        registerPath = appState.getConfig().getSections().getValue("SSO","register",null);
        lostPasswordPath = appState.getConfig().getSections().getValue("SSO","lost-password",null);
        loginEndpoint = appState.getConfig().getSections().getValue("SSO","loginEndpoint",null);
    }

    public void injectParams(WebView webView){
        try {
            // Each value is URL-encoded, which also turns a single quote into %27, so no value can
            // end the quoted script arguments below. A getter returning null makes encode throw;
            // the catch then drops the whole call, so the page gets nothing.
            String clientId = URLEncoder.encode(App.get().getDeviceInfo().getClientId(), "utf-8");
            String gcmId = App.get().getDeviceInfo().getGcmId() != null ? URLEncoder.encode(App.get().getDeviceInfo().getGcmId(),"utf-8") : null;
            String hmsId = App.get().getDeviceInfo().getHmsId() != null ? URLEncoder.encode(App.get().getDeviceInfo().getHmsId(),"utf-8") : null;
            String appId = URLEncoder.encode(App.get().getAppState().getConfig().getAppId(), "utf-8");
            String appToken =  URLEncoder.encode(App.get().getDeviceInfo().getAppToken(),"utf-8");
            String company = URLEncoder.encode(App.get().getDeviceInfo().getCompany(),"utf-8");
            String market = URLEncoder.encode(App.get().getDeviceInfo().getMarket(),"utf-8");
            String appName = URLEncoder.encode(App.get().getDeviceInfo().getAppName(),"utf-8");
            String platform = URLEncoder.encode(App.get().getDeviceInfo().getPlatform(),"utf-8");
            String version = URLEncoder.encode(App.get().getDeviceInfo().getVersion(),"utf-8");
            String baseUrl = URLEncoder.encode(App.get().getDeviceInfo().getBaseUrl(),"utf-8");

            // The page function setParams receives the values in this fixed order: clientId,
            // version, appId, appName, platform, company, market.
            webView.loadUrl("javascript:setParams('" + clientId + "','" + version + "','" + appId + "','" + appName + "','" + platform + "','" + company + "','" + market +"')");
        }
        catch (Throwable th) {
            //nothin...
        }
    }

    public String getLoginUrl() {
        // Plain concatenation, so slashes must already be right in the configuration: baseUrl "B"
        // with login "/login" gives "B/login".
        return baseUrl + loginPath;
    }

    public boolean isLoggedIn() {
        // Logged in only means that an account name is stored; nothing is checked with the server
        // here.
        return AppSettings.getInstance().getAccountName() != null;
    }

    public void refreshState() {
        // With no account there is nothing to check, so no background task is started.
        if (!isLoggedIn())
            return;
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceHash = AppSettings.getInstance().getDeviceHash();
                    String accountName = AppSettings.getInstance().getAccountName();
                    // The logout path serves as a template: {udid} becomes the device hash and
                    // {p4pssoId} the account name. For example "/s/{udid}/{p4pssoId}" with hash
                    // "h1" and account "a9" gives "/s/h1/a9". A null value throws here, and the
                    // catch ends the check silently.
                    String endPoint = baseUrl + logoutPath.replace("{udid}", deviceHash).replace("{p4pssoId}", accountName);
                    RequestHelper.Response<String> result = RequestHelper.get(endPoint);
                    if (result.isSuccessful()) {
                        JSONObject json = new JSONObject(result.getBody());
                        String appId = json.optString("appId");
                        String ssoId = json.optString("p4pssoId");
                        // optString turns a JSON null into the text "null" and a missing field
                        // into an empty string. So the account is dropped only when the server
                        // sends both fields as null.
                        if (appId.equals("null") && ssoId.equals("null"))
                            AppSettings.getInstance().setAccountName(null);
                        // The sync runs on this background thread. The state event is posted
                        // whether or not the account was dropped.
                        final ServerApi.ServerResult r =  App.get().syncWithServer(true);
                        EventBus.post("evSsoStateChanged", SsoManager.this);
                        // A server message is shown only after a sync without error that carries
                        // one, on the UI thread of the current activity, or directly when no
                        // activity is current.
                        if (r != null && r.error == null && r.hasMessage) {
                            if (App.get().getCurrentActivity() != null) {
                                App.get().getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.get().showMessage(r.message);
                                    }
                                });
                            }
                            else
                                App.get().showMessage(r.message);
                        }
                    }
                }
                catch (Throwable th) {
                    //nothin...
                }
            }
        });
    }


    public boolean handleRedirect(String url) {
        try {
            // Only a page of the login server itself hands over the account.
            final Uri from = Uri.parse(url), sso = Uri.parse(baseUrl);
            final boolean fromSso = sso.getScheme().equalsIgnoreCase(from.getScheme()) && sso.getHost().equalsIgnoreCase(from.getHost()) && sso.getPort() == from.getPort();
            // pos stays -1 for any other server, so its URLs are never read for account data; the
            // marker may stand anywhere after the start of the URL.
            final int pos = fromSso ? url.indexOf("webview/") : -1;
            if (pos > 0) {
                // The text after the marker is split on "/": "…/webview/17/anna/tk" gives customer
                // "17", account "anna" and token "tk". Only "17" makes data[1] throw, the catch
                // returns false, and the web view loads the URL normally. A trailing slash adds no
                // empty token, because split drops trailing empty parts, and parts after the third
                // are ignored.
                final StringBuffer sb = new StringBuffer(url.substring(pos + "webview/".length()));
                String[] data = sb.toString().split("/");
                final String customerId = data[0];
                final String accountName = data[1];
                if (data.length > 2) {
                    String token = data[2];
                    AppSettings.getInstance().setDeviceToken(token);
                }
                // Stored before the login screen closes: closing checks the session of this account.
                AppSettings.getInstance().setCustomerId(customerId);
                AppSettings.getInstance().setAccountName(accountName);
                // Initialization and the event run off the UI thread. true is returned at once, so
                // the login screen closes before initialization ends.
                App.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        App.get().initApp(true);
                        EventBus.post("evSsoStateChanged", SsoManager.this);
                    }
                });

                return true;
            }
        }
        catch (Throwable th) {
            //nothin

        }

        return false;
    }

    /**
     * The event fires only on a switch between no account and some account. Replacing one account
     * name with another posts nothing.
     */
    public void setSsoId(String accountName, boolean sync) {
        String oldValue = AppSettings.getInstance().getAccountName();
        AppSettings.getInstance().setAccountName(accountName);
        if ((accountName != null && oldValue == null) || (accountName == null && oldValue != null)){
            EventBus.post("evSsoStateChanged", this);
        }
    }
}
