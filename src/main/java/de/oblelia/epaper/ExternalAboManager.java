/*
 * Checks and caches a reader's right to e-paper documents against an external account service
 * using token-based logins. verifyLogin gets or refreshes an access token from the username and
 * password or from the stored refresh token. It then fetches subscribed editions and single-item
 * tickets into volatile fields, and hasAccess reads those fields to decide each document. Tokens
 * and entitlements are saved by writeState and reloaded by readState in one versioned binary
 * layout whose field order both methods must share. Store purchases are pushed to the service by
 * PaymentSyncTask after a valid login check or on restore and purchase events, and logout revokes
 * the refresh token before clearing the local state.
 */
package de.oblelia.epaper;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.p4p.UserSession.Profile;
import com.obnomex.p4p.model.Purchase;
import com.obnomex.epaper.service.BaseAction;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.DateUtils;
import com.obnomex.util.RequestHelper;

import config.AboConstants;

import http.setup.HttpClientSetup;

import okhttp3.OkHttpClient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * External abo manager that checks the subscription against the external account service.
 */
public class ExternalAboManager extends BaseAction  implements EventReceiver {

    /**
     * Shared formatter used only by buildProductId; like the ticket ids below it formats with the
     * GERMAN locale, so the digits are ASCII whatever the device's locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);


    // Credentials & tokens
    private String username;
    /**
     * Held only in memory: readState sets it to null and writeState never writes it, so after a
     * reload verifyLogin can only use the refresh token.
     */
    private String password;
    /**
     * Used by verifyLogin and PaymentSyncTask to get a new access token, replaced by every
     * successful token response, and revoked by LogoutTask on logout.
     */
    private String refreshToken;
    private String accessToken;
    /**
     * Set to local time plus the server's expires_in seconds; null, or a value before the server
     * time, makes the next check drop the access token and fetch a new one.
     */
    private Date tokenExpiry;
    /**
     * verifyLogin drops the access token unless this scope string contains "read:entitlements".
     */
    private String tokenScope;

    // Subscription details
    private volatile List<String> subscribedEditions;
    /**
     * Filled from the server's seconds value times 1000; a missing value becomes a Date at epoch 0
     * rather than null.
     */
    private volatile Date subscriptionValidFrom;
    /**
     * hasAccess grants a subscribed edition only to documents released on or before this instant;
     * getValidTill reports it first.
     */
    private volatile Date subscriptionValidTill;
    /**
     * Temporary editions with their own end date; hasAccess checks them like subscribed editions.
     */
    private volatile List<String> tempEditions;
    /**
     * End of the temporary editions; getValidTill falls back to it when there is no subscription
     * end.
     */
    private volatile Date tempValidTill;

    // single item purchases
    private volatile List<String> ticketEditions;


    // Core utilities
    private OkHttpClient httpClient;
    /**
     * Earliest document date recorded at the last successful check; needsRecheck compares it with
     * the library's current earliest date.
     */
    private Date firstPurchaseDate;
    /**
     * Computed on first use by getCutoffDate and then kept for the life of this object.
     */
    private Date cutoffDate;

    /**
     * Stays -1 until the first request; each auth, product and tickets request overwrites it, so
     * it holds the code of the latest one, which checkLogin puts into its invalid-login dialog.
     */
    private int lastResponseCode = -1;


    /** last response code (http) */
    public int getLastResponseCode(){return lastResponseCode;}

    /**
     * Builds the HTTP client with 10 s connect and write timeouts and a 30 s read timeout, then
     * registers for the two events that make onEvent start a payment sync.
     */
    public ExternalAboManager() {
        super();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS);
        // HttpClientSetup works on the builder, so it must run before build for its settings to
        // reach the client.
        HttpClientSetup.configure( builder);
        httpClient = builder.build();
        EventBus.register("evRestoreFinished",this);
        EventBus.register("evPayLibPurchaseSuccess",this);
    }

    /**
     * Creates an external abo manager with initial credentials.
     * @param login Username
     * @param pw Password
     */
    public ExternalAboManager(String login, String pw) {
        // Unlike the no-argument constructor, it keeps the credentials in fields, so the first
        // verifyLogin uses the password grant.
        super(login, pw);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS);
        HttpClientSetup.configure( builder);
        httpClient = builder.build();
        username = login;
        password = pw;
        EventBus.register("evRestoreFinished",this);
        EventBus.register("evPayLibPurchaseSuccess",this);
    }

    /**
     * Every endpoint URL is this base with a path constant appended.
     */
    private String getBaseUrl() {
        return AboConstants.BASE_URL;
    }

    /** Device description for auth requests */
    private String getDeviceName() {
        // Result has the form "Android <release>; <model>"; it is sent as device_name with every
        // token request.
        String android_version = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        return "Android " + android_version + "; " + Build.MODEL;
    }

    /** Unique product id for a date + edition */
    private String buildProductId(Document doc){
        // A null document gives null; otherwise the id joins a fixed prefix, the publication id
        // and the release date as eight digits yyyyMMdd, separated by dots.
        if ( doc != null)
            return "MOLErasmoAbo." + doc.getPublication().getId() + "." + dateFormat.format( doc.getReleaseDate() );
        else
            return null;
    }

    /**
     * Sent with every token and revoke request, together with the client secret.
     */
    private String getClientId() {
        return AboConstants.CLIENT_ID;
    }

    private String getClientSecret() {
        return AboConstants.CLIENT_SECRET;
    }

    /** returns cutoffDate,
     * three months before the earliest document date (or today if there is none).
     * Documents released before this date need the archive edition.
     */
    private Date getCutoffDate(){
        // Computed once; later changes to the library do not move the cutoff for this object.
        if ( cutoffDate == null){
            Date firstDate = getEarliestPurchaseDate();
            if ( firstDate == null)
                firstDate = new Date();
            // Calendar.add clamps the day, so an earliest date of 31 May gives 28 or 29 February,
            // which is then truncated to the start of that day.
            Calendar cal = Calendar.getInstance();
            cal.setTime( firstDate );
            cal.add( Calendar.MONTH,-3 );
            cutoffDate = DateUtils.startOfDay( cal.getTime() );
        }
        return cutoffDate;
    }

    /** start of day of the earliest document in the library */
    private Date getEarliestPurchaseDate(){
        // Returns null when there is no issue manager, no document list or an empty one;
        // getCutoffDate then counts back from today.
        if (    App.get().getIssueManager() == null ||
                App.get().getIssueManager().getDocuments() == null ||
                App.get().getIssueManager().getDocuments().size() <= 0)
            return null;

        // Sorts a copy so the issue manager's own list keeps its order.
        final List<Document> lst = new ArrayList<>();
        lst.addAll(App.get().getIssueManager().getDocuments());
        // The code takes element 0 after sorting with RELEASE_DATE_ORDER as the earliest document.
        Collections.sort( lst,Document.RELEASE_DATE_ORDER);
        return DateUtils.startOfDay( lst.get(0).getReleaseDate() );
    }

    private String getAuthUrl() {
        return getBaseUrl() + AboConstants.AUTH_PATH;
    }

    private String getRevokeUrl() {
        return getBaseUrl() + AboConstants.REVOKE_PATH;
    }

    private String getSsoSyncUrl() {
        return getBaseUrl() + AboConstants.SSO_SYNC_PATH;
    }

    private String getProductUrl() {
        return getBaseUrl() + AboConstants.PRODUCT_PATH;
    }

    private String getTicketsUrl() {
        return getBaseUrl() + AboConstants.TICKETS_PATH;
    }


    /** sends the stored purchases to the account service */
    private void startPaymentSync(){
        // Nothing is synced without stored purchases, a refresh token or at least one purchase
        // item; the refresh token is checked because the task may need it to get an access token.
        Purchase purchase = App.get().getPurchases();
        if ( purchase == null)
            return;

        if ( refreshToken == null)
            return;
        Vector<Purchase.PurchaseItem> purchaseItems = purchase.getPurchaseItems();
        if ( purchaseItems == null || purchaseItems.size() <= 0)
            return ;
        // Runs on the app's executor with an array copy of the current items.
        new PaymentSyncTask().executeOnExecutor( App.getExecutor(), purchaseItems.toArray(new Purchase.PurchaseItem[0]));
    }


    @Override
    public LoginResult.LoginStatus checkLogin(){
        // The base class runs the actual check; a VALID result starts a payment sync, and an
        // INVALID one shows a dialog with the last HTTP code, but only when hitDaily is not set
        // and an activity is on screen.
        LoginResult.LoginStatus lgt =  super.checkLogin();
        if ( lgt == LoginResult.LoginStatus.VALID){
            startPaymentSync();
        } else if ( lgt == LoginResult.LoginStatus.INVALID ){
            if ( !hitDaily && App.get().getCurrentActivity() != null) {
                BaseApp.getInstance().getDialogFactory().newDialog(
                        BaseApp.getInstance().getString(R.string.login_invalid_auto_logged_out,lastResponseCode )).setNotCancelable(false).setPositiveButton(
                        App.get().getString(R.string.ok), null).show( App.get().getCurrentActivity());
            }
        }
        return lgt;
    }


    @Override
    protected boolean readState(final DataInput input) throws IOException  {
        // The version comes first and each block is read only when the version is high enough, so
        // a state saved by an older layout leaves the later fields as they are.
        int version = input.readInt();
        if ( version >= 1) {
            username = input.readUTF();
            // The password is not part of the saved layout.
            password = null; // the password is never stored
            // A null token was written as an empty string and comes back as one; the length checks
            // in verifyLogin and the tasks treat it as absent.
            refreshToken = input.readUTF();
            accessToken = input.readUTF();
            // Zero means no expiry was saved; tokenExpiry then stays null on a fresh object, which
            // forces a new token.
            final long expiryTime = input.readLong();

            //  tokenExpiry == null means we need to perform an auth
            if ( expiryTime > 0)
                tokenExpiry = new Date( expiryTime );

            tokenScope = input.readUTF();

            // Editions are a count followed by that many strings; a count of zero restores null,
            // not an empty list.
            final int numEditions = input.readInt();
            if ( numEditions > 0) {
                final List<String> ee = new ArrayList<>();
                for (int i = 0; i < numEditions; i++) {
                    ee.add( input.readUTF() );
                }
                subscribedEditions = ee;
            } else {
                subscribedEditions = null;
            }

            final long fromTime = input.readLong();
            if ( fromTime > 0)
                subscriptionValidFrom = new Date( fromTime );

            final long tillTime = input.readLong();
            if ( tillTime > 0)
                subscriptionValidTill = new Date( tillTime );
        }
        // Version 2 adds the temporary editions and their end date, in the same count-then-strings
        // form.
        if ( version >= 2) {
            final int numTemp = input.readInt();
            if ( numTemp > 0) {
                List<String> tempEds = new ArrayList<>();
                for (int i = 0; i < numTemp; i++) {
                    tempEds.add( input.readUTF() );
                }
                tempEditions = tempEds;
            } else {
                tempEditions = null;
            }

            final long tempTill = input.readLong();
            if (tempTill > 0)
                tempValidTill = new Date( tempTill );
        }
        // Version 3 adds the first purchase date; zero resets it to null so needsRecheck asks for
        // a check.
        if ( version >= 3) {
            final long tempTill = input.readLong();
            if ( tempTill > 0)
                firstPurchaseDate = new Date( tempTill );
            else
                firstPurchaseDate = null;
        }

        // Version 4 adds the single-item ticket ids.
        if ( version >= 4) {
            final int itemCt = input.readInt();
            if ( itemCt > 0) {
                List<String> tempEds = new ArrayList<>();
                for (int i = 0; i < itemCt; i++) {
                    tempEds.add( input.readUTF() );
                }
                ticketEditions = tempEds;
            } else {
                ticketEditions = null;
            }
        }

        return true;
    }

    @Override
    protected boolean writeState(final DataOutput out) throws IOException {
        // Always writes version 4 with every block in the order readState expects; nulls become
        // empty strings, zero counts or zero times.
        final int version = 4;
        out.writeInt( version );
        out.writeUTF( username != null ? username : "" );
        out.writeUTF( refreshToken != null ? refreshToken : "" );
        out.writeUTF( accessToken != null ? accessToken : "" );
        out.writeLong( tokenExpiry != null ? tokenExpiry.getTime() : 0);
        out.writeUTF( tokenScope != null ? tokenScope : "" );

        // Reads the volatile list once into a local, so the count and the loop see the same list
        // even if verifyLogin replaces the field meanwhile.
        List<String> vec = subscribedEditions;
        if ( vec != null && vec.size() > 0 ) {
            out.writeInt( vec.size() );
            for (String s : vec) {
                out.writeUTF( s );
            }
        }else{
            out.writeInt( 0 );
        }
        out.writeLong( subscriptionValidFrom != null ? subscriptionValidFrom.getTime() : 0);
        out.writeLong( subscriptionValidTill != null ? subscriptionValidTill.getTime() : 0);

        vec = tempEditions;
        if ( vec != null && vec.size() > 0) {
            out.writeInt( vec.size() );
            for (String s : vec) {
                out.writeUTF( s );
            }
        }else{
            out.writeInt( 0 );
        }

        out.writeLong( tempValidTill != null ? tempValidTill.getTime() : 0);
        // Part of the version 3 block, written after the version 2 temporary end date to match
        // readState.
        out.writeLong( firstPurchaseDate != null ? firstPurchaseDate.getTime() : 0);

        vec = ticketEditions;
        if ( vec != null && vec.size() > 0) {
            out.writeInt( vec.size() );
            for (String s : vec) {
                out.writeUTF( s );
            }
        }else{
            out.writeInt( 0 );
        }

        return true;
    }



    @Override
    public boolean onEvent(String id, Object data) {
        // Both event ids are matched case-insensitively and start a payment sync; every id,
        // handled or not, returns true.
        if ( id.equalsIgnoreCase("evRestoreFinished") ||
            id.equalsIgnoreCase("evPayLibPurchaseSuccess"))
            startPaymentSync();
        return true;
    }

    /**
     * Checks if user has access to a specific document
     * @param doc Document to check
     * @return True if access is granted
     */
    @Override
    public boolean hasAccess(Document doc) {
        // A matching ticket grants access before any date check, then old documents need the
        // archive edition, and other documents need a matching edition within its valid-till date.
        if (doc == null) return false;

        // check single items
        if ( ticketEditions != null && doc.getPublication() != null) {
            String[] productids = doc.getPublication().getProperties().getProductIds();
            if ( productids != null && productids.length > 0) {
                // Ticket ids have the form rz_epaper_<first product id>_<yyyyMMdd>; for product id
                // "abc" and a release date of yyyyMMdd D the id is rz_epaper_abc_D, the same form
                // PaymentSyncTask sends and verifyLogin keeps.
                String productid =  String.format("rz_epaper_%s_%s", productids[0], new SimpleDateFormat("yyyyMMdd", java.util.Locale.GERMAN).format( doc.getReleaseDate() ));
                if (ticketEditions.contains(productid))
                    return true;
            }
        }
        // Local copies keep one check on one pair of lists while verifyLogin may replace the
        // fields.
        List<String> subEdsCopy = subscribedEditions;
        List<String> subTmpCopy = tempEditions;

        // Documents before the cutoff are granted only through the archive edition, in either
        // list, with no valid-till check; their own editions are not looked at.
        if ( doc.getReleaseDate().before( getCutoffDate() )) {
            // Old document - check for the archive edition
            if ( subEdsCopy != null && subEdsCopy.contains(AboConstants.ARCHIVE_EDITION)) return true;
            if ( subTmpCopy != null && subTmpCopy.contains(AboConstants.ARCHIVE_EDITION)) return true;
            return false;
        }

        // The publication's editions are a comma-separated list, and each entry is trimmed before
        // matching. A document without publication has no editions.
        if ( doc.getPublication() == null)
            return false;
        final String eds = doc.getPublication().getProperties().getEditions();
        if ( eds == null || eds.length() <= 0)
            return false;
        // TextUtils.split returns an empty array for an empty string, and entries are trimmed
        // before matching, so "A, B" matches edition "B".
        final String[] eds2 = TextUtils.split( eds, "," );
        if ( eds2 == null || eds2.length <= 0)
            return false;

        for (String s : eds2) {
            s = s.trim();
            // The release date may equal the valid-till instant; a document released one day after
            // a subscription ends can still pass through a temporary edition that runs longer.
            if ( subEdsCopy != null && subEdsCopy.contains( s ) && subscriptionValidTill != null && !doc.getReleaseDate().after(subscriptionValidTill))
                return true;
            if ( subTmpCopy != null && subTmpCopy.contains( s ) && tempValidTill != null && !doc.getReleaseDate().after(tempValidTill))
                return true;
        }
        return false;
    }

    public String getUsername(){ return username;}

    @Override
    public String[] getAccessProductIds(final Document doc) {
        if (doc == null) return new String[0];
        if ( hasAccess(doc) ){
            return new String[] {
                    buildProductId(doc)
            };
        }
        return new String[0];
    }

    @Override
    protected Date getValidTill() {
        // The subscription end wins over the temporary end when both are set.
        if (subscriptionValidTill != null) return subscriptionValidTill;
        if (tempValidTill != null) return tempValidTill;
        return null;
    }

    @Override
    protected String getAccountInfo() {
        return null;
    }


    @Override
    public void logout() {
        // Both the revoke request and the local clearing run in LogoutTask, so logout returns
        // before either has finished.
        new LogoutTask().executeOnExecutor( App.getExecutor() );
    }


    @Override
    public boolean needsRecheck() {
        // Never having a recorded date forces a check; so does a current earliest document date
        // later than the one recorded; otherwise the base class decides.
        if (firstPurchaseDate == null) return true;
        final Date lastPurchaseDate = getEarliestPurchaseDate();
        if ( lastPurchaseDate != null && lastPurchaseDate.after(firstPurchaseDate))
            return true;
        return super.needsRecheck();
    }

    @Override
    protected LoginResult.LoginStatus verifyLogin() {
        // Any throwable from the steps below ends in FAILED_TO_CHECK through the outer catch.
        try {
            // Try to refresh token if needed
            if (tokenExpiry == null || tokenExpiry.before(AppSettings.getInstance().getServerTime())) {
                    accessToken = null;
            }

            // Check if we have required scope
            if (tokenScope == null || !tokenScope.contains("read:entitlements"))
                accessToken = null;

            HashMap<String, String> request = null;

            // A stored password takes precedence and uses the password grant; the refresh grant
            // runs only when the access token was dropped; with neither, no token request is made
            // and the existing access token is used as it is.
            if ( username != null && !username.isEmpty() && password != null && !password.isEmpty() ) {
                request = new HashMap<>();
                request.put("client_id", getClientId());
                request.put("client_secret", getClientSecret());
                request.put("grant_type", "password");
                request.put("username", username);
                request.put("password", password);
                request.put("device_id", AppSettings.getInstance().getDeviceHash());
                request.put("device_name", getDeviceName());
            }
            else if( refreshToken != null && refreshToken.length() > 0 && accessToken == null )
            {
                request = new HashMap<>();
                request.put("client_id", getClientId());
                request.put("client_secret", getClientSecret());
                request.put("grant_type", "refresh_token");
                request.put("refresh_token", refreshToken);
                request.put("device_id", AppSettings.getInstance().getDeviceHash());
                request.put("device_name", getDeviceName());
            }

            // A failed token response maps codes of 500 and above, or at or below zero, to
            // FAILED_TO_CHECK, and 423 and every other code to INVALID.
            if ( request != null ) {
                RequestHelper.Response response = RequestHelper
                        .postForm( httpClient, getAuthUrl(), request );

                Log.d("ExternalAbo", "authResponse code: " + response.getCode() );

                lastResponseCode = response.getCode();
                if ( !response.isSuccessful() ) {
                    if (response.getCode() >= 500) {
                        return LoginResult.LoginStatus.FAILED_TO_CHECK;
                    }else if( response.getCode() == 423 ){
                        return LoginResult.LoginStatus.INVALID;
                    }else if (response.getCode() <= 0) {
                        return LoginResult.LoginStatus.FAILED_TO_CHECK;
                    } else
                        return LoginResult.LoginStatus.INVALID;
                }

                // A missing key makes the JSON getters throw, which gives FAILED_TO_CHECK and
                // keeps the old token fields.
                try {
                    // Parse oauth response
                    JSONObject responseData = new JSONObject( (String) response.getBody() );

                    // Extract token info
                    int expiresIn = responseData.getInt(AboConstants.KEY_EXPIRES_IN);
                    // For expires_in 3600, the expiry is now plus 3,600,000 ms by the local clock.
                    tokenExpiry = new Date(System.currentTimeMillis() + (1000 * expiresIn));
                    accessToken = responseData.getString(AboConstants.KEY_ACCESS_TOKEN);
                    refreshToken = responseData.getString(AboConstants.KEY_REFRESH_TOKEN);
                    tokenScope = responseData.getString(AboConstants.KEY_SCOPE);
                } catch (Throwable th) {
                    return LoginResult.LoginStatus.FAILED_TO_CHECK;
                }
            }

            // With an access token the product request runs first and the tickets request second;
            // any failure in either returns before the other state is touched; without a token the
            // method ends in INVALID.
            if ( accessToken != null && accessToken.length() != 0 ) {
                // Prepare headers
                HashMap<String, String> headers = new HashMap<>();
                headers.put(AboConstants.HEADER_AUTHORIZATION, AboConstants.BEARER_PREFIX + accessToken);

                // Get product info
                {
                    RequestHelper.Response response = RequestHelper
                            .get( httpClient, getProductUrl(),headers );
                    Log.d("ExternalAbo", "productResponse code: " + response.getCode() );

                    lastResponseCode = response.getCode();
                    if ( response.isSuccessful() ) {
                        try {
                            Log.d("ExternalAbo", "productResponse content: " + response.getBody() );
                            // The editions come as one comma-separated string; empty entries are
                            // dropped, and the list is replaced even when it ends up empty.
                            JSONObject subscriptionData = new JSONObject( (String) response.getBody() );

                            String[] ids = TextUtils.split( subscriptionData.optString("abonnierte_ausgaben", ""),",");
                            List<String> eds = new ArrayList<>();
                            if ( ids != null && ids.length > 0 ){
                                for (String s : ids) {
                                    if ( s != null && s.length() > 0 )
                                        eds.add( s );
                                }
                            }
                            subscribedEditions = eds;

                            long fromTime = subscriptionData.optLong("subscription_valid_from",0);
                            // Server times are seconds; for example 1,700,000,000 becomes
                            // 1,700,000,000,000 ms.
                            subscriptionValidFrom = new Date( 1000 * fromTime );

                            long toTime = subscriptionData.optLong("subscription_valid_till",0);
                            subscriptionValidTill = new Date( 1000 * toTime );

                            ids = TextUtils.split( subscriptionData.optString("temp_ausgaben", ""),",");
                            if ( ids != null && ids.length > 0 ){
                                List<String> tmpEds = new ArrayList<>();
                                for (String s : ids) {
                                    if ( s != null && s.length() > 0 )
                                        tmpEds.add( s );
                                }
                                tempEditions = tmpEds;
                            }

                            fromTime = subscriptionData.optLong("temp_valid_till",0);
                            // A missing temp_valid_till gives epoch 0, so a temporary edition then
                            // grants no document released after that instant.
                            tempValidTill = new Date( 1000 * fromTime );

                        } catch (Throwable th) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }
                    }
                    else {
                        // Unlike the token request, a 423 here means FAILED_TO_CHECK rather than
                        // INVALID.
                        if (response.getCode() >= 500) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }else if (response.getCode() == 423) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }else if (response.getCode() <= 0) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        } else
                            return LoginResult.LoginStatus.INVALID;
                    }
                }

                // check for single item purchases
                {
                    RequestHelper.Response response = RequestHelper
                            .get( httpClient, getTicketsUrl(),headers );
                    Log.d("ExternalAbo", "ticketsResponse code: " + response.getCode() );

                    lastResponseCode = response.getCode();
                    if ( response.isSuccessful() ) {
                        try {
                            Log.d("ExternalAbo", "ticketsResponse content: " + response.getBody() );
                            List<String> ids = new ArrayList<>();

                            // The tickets body is a JSON array; entries that are not objects are
                            // skipped, and only product_uid values with the rz_epaper_ prefix are
                            // kept.
                            JSONArray rsp = new JSONArray((String) response.getBody());
                            for(int i=0;i<rsp.length();i++)  {
                                JSONObject obj = rsp.optJSONObject(i);
                                if ( obj == null) continue;
                                String ticketid = obj.optString("product_uid","");
                                if ( ticketid != null && ticketid.length() > 0 && ticketid.startsWith("rz_epaper_"))
                                    ids.add( ticketid );
                            }
                            ticketEditions = ids;
                        }
                        catch ( Throwable th ){
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }
                    }else {
                        // Same code mapping as the product request: only codes from 1 to 499 other
                        // than 423 mean INVALID.
                        if (response.getCode() >= 500) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }else if (response.getCode() == 423) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }else if (response.getCode() <= 0) {
                            return LoginResult.LoginStatus.FAILED_TO_CHECK;
                        }else {
                            return LoginResult.LoginStatus.INVALID;
                        }
                    }
                }

                // Any non-empty list counts as valid here; valid-till dates are not looked at.
                boolean validSub = false;
                if ( subscribedEditions != null && subscribedEditions.size() > 0)
                    validSub = true;
                else if ( tempEditions != null && tempEditions.size() > 0 )
                    validSub = true;
                else if ( ticketEditions != null && ticketEditions.size() > 0 )
                    validSub = true;

                try {
                    final boolean valid = validSub;
                    // The task is started from the main thread by posting to its looper; a failure
                    // there is swallowed so it cannot change the result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new SyncAboTask().execute(valid);
                        }
                    });
                }catch ( Throwable ignore){}

                // Update first purchase date as it's needed for checking
                firstPurchaseDate = getEarliestPurchaseDate();

                return validSub ? LoginResult.LoginStatus.VALID : LoginResult.LoginStatus.INVALID;
            }
        }
        catch ( Throwable ignore){
            // Covers network errors, parse errors and anything else not caught above.
            return LoginResult.LoginStatus.FAILED_TO_CHECK;
        }
        // Reached only when there is still no access token after the token step.
        return LoginResult.LoginStatus.INVALID;
    }

    @Override
    public void clearLogin() {
        // After the base class clears the login, the abo state is reported as false on the main
        // thread.
        super.clearLogin();
        new Handler( Looper.getMainLooper() ).post(new Runnable() {
            @Override
            public void run() {
                new SyncAboTask().execute(false);
            }
        });
    }

    /**
     * Builds the key MOL_<app id>_<user id>_Abo from the current profile and passes it with the
     * profile's uid and the flag to LoginResult.setAboState; errors are only printed, and the
     * result is false in every case.
     */
    static class SyncAboTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                boolean subs = params[0];
                Profile userProfile = BaseApp.getInstance().getUserSession().getProfile();
                String abos = String.format("MOL_%1$s_%2$s_Abo", BaseApp.getInstance().getAppId(), userProfile.getUserId());
                int uids[] = new int[]{
                        userProfile.getUid()
                };
                LoginResult.setAboState( uids,abos,subs);
            }catch ( Throwable ignored){
                ignored.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Inner class, so it reads and updates the manager's token fields directly; its result is true
     * only when the sync request itself succeeds.
     */
    private class PaymentSyncTask extends AsyncTask<Purchase.PurchaseItem, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Purchase.PurchaseItem... params) {
            if (params == null || params.length == 0) return false;

            // First check and refresh token if needed
            if (tokenExpiry == null || tokenExpiry.before(AppSettings.getInstance().getServerTime())) {
                    accessToken = null;
            }

            // Only the refresh grant is used here; with no refresh token and no valid access token
            // the task ends at the next check.
            if( refreshToken != null && refreshToken.length() > 0 && accessToken == null )
            {
                HashMap<String, String> request = new HashMap<>();
                request.put("client_id", getClientId());
                request.put("client_secret", getClientSecret());
                request.put("grant_type", "refresh_token");
                request.put("refresh_token", refreshToken);
                request.put("device_id", AppSettings.getInstance().getDeviceHash());
                request.put("device_name", getDeviceName());

                try {
                    RequestHelper.Response response = RequestHelper
                            .postForm( httpClient, getAuthUrl(), request );

                    Log.d("ExternalAbo", "authResponse code: " + response.getCode() );

                    // Any failure to get a token ends the task with false and keeps the old token
                    // fields.
                    if ( !response.isSuccessful() ) {
                        return false;
                    }

                    // Parse oauth response
                    JSONObject responseData = new JSONObject((String) response.getBody());

                    // Extract token info
                    int expiresIn = responseData.getInt(AboConstants.KEY_EXPIRES_IN);
                    tokenExpiry = new Date(System.currentTimeMillis() + (1000 * expiresIn));
                    accessToken = responseData.getString(AboConstants.KEY_ACCESS_TOKEN);
                    refreshToken = responseData.getString(AboConstants.KEY_REFRESH_TOKEN);
                    tokenScope = responseData.getString(AboConstants.KEY_SCOPE);
                } catch (Throwable th) {
                    return false;
                }
            }

            if ( accessToken == null || accessToken.length() == 0 )
                return false;

            try {
                // Prepare headers
                HashMap<String, String> headers = new HashMap<>();
                headers.put(AboConstants.HEADER_AUTHORIZATION, AboConstants.BEARER_PREFIX + accessToken);

                // And prepare request data
                JSONArray appStoreMeta = new JSONArray();

                // Each item becomes one JSON object with its start in seconds and its region;
                // items that are skipped or throw are left out of the array.
                for (Purchase.PurchaseItem pi : params) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put( "abo_start_day", pi.getStartDate().getTime() / 1000);
                        o.put( "region_id",  pi.getRegionId());

                        // Date-based purchases need a known document with a publication and a
                        // non-empty first product id; otherwise the item is skipped.
                        if (pi instanceof Purchase.DateBasedPurchase) {
                            // send date based purchases

                            Purchase.DateBasedPurchase dbp = (Purchase.DateBasedPurchase) pi;
                            // The document is looked up in the app's documents (index and
                            // library are one there). An item whose document is unknown is left
                            // out.
                            Document doc = null;
                            if( App.get().getIssueManager() != null )
                                doc = App.get().getIssueManager().findDocument( dbp.getDocumentId() );

                            if (doc == null) continue;

                            if (doc.getPublication() == null) continue;

                            // release date of the document
                            Date releaseDate = doc.getReleaseDate();
                            // Release date is sent in seconds.
                            o.put("release_date", releaseDate.getTime() / 1000);

                            String[] pIds = doc.getPublication().getProperties().getProductIds();
                            if ( pIds == null ) continue;
                            if ( pIds.length == 0 ) continue;
                            String pId = pIds[0];
                            if ( pId == null ) continue;
                            if ( pId.length() == 0 ) continue;

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyyMMdd", java.util.Locale.GERMAN);
                            String dateStr = simpleDateFormat.format( releaseDate );
                            // Same ticket id form that hasAccess matches, e.g.
                            // rz_epaper_abc_<yyyyMMdd> for product id "abc".
                            String id = String.format("rz_epaper_%s_%s", pId, dateStr);

                            // document id
                            o.put("product_id", id);

                            // duration
                            o.put("abo_duration", 86400L); // 1 day in seconds
                        } else {
                            // send non date based purchases
                            if( pi instanceof Purchase.ProductPurchase) {
                                // Unlimited product purchases are skipped; others send their days
                                // in seconds, e.g. 30 days gives 30 × 86400 = 2,592,000.
                                o.put("product_id", pi.getProductId());
                                Purchase.ProductPurchase pp = (Purchase.ProductPurchase)pi;
                                if ( pp.isUnlimited() ) continue;
                                o.put("abo_duration", pp.getDurationDays() * 3600L * 24L);
                            }
                        }
                        // optional
                        if (pi.getTransactionId() != null && pi.getTransactionId().length() > 0) {
                            // Transaction id, store token and original store product id are each
                            // added only when non-empty.
                            o.put("transaction_id", pi.getTransactionId());
                        }
                        if (pi.getPurchaseToken() != null && pi.getPurchaseToken().length() > 0) {
                            o.put("gp_token", pi.getPurchaseToken());
                        }
                        if (pi.getOriginalProductId() != null && pi.getOriginalProductId().length() > 0) {
                            o.put("org_store_product_id", pi.getOriginalProductId());
                        }
                        appStoreMeta.put( o );
                    } catch (Throwable th) {
                        // an item that fails is left out of the sync
                    }
                }

                // The request is sent only when at least one item was built; an empty array
                // returns false without a call.
                if ( appStoreMeta.length() > 0 ) {
                    // Make request to sync payment
                    RequestHelper.Response response = RequestHelper.postJson(httpClient, getSsoSyncUrl(), appStoreMeta, headers);

                    Log.d("ExternalAbo", "SSOPaymentSyncTask code: "+response.getCode());

                    if ( response.isSuccessful() ) {
                        Log.d("ExternalAbo", "SSOPaymentSyncTask content: " + response.getBody());
                        return true;
                    }
                    return false;
                }
                return false;

            } catch (Throwable th) {
                return false;
            }
        }
    }

    /**
     * onPreExecute runs the base logout at once on the main thread, doInBackground revokes the
     * refresh token, and onPostExecute clears and saves the local state whatever the revoke result
     * was.
     */
    class LogoutTask extends AsyncTask<Void,Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // revoke the refresh token
            try {
                // Without a refresh token there is nothing to revoke, but onPostExecute still
                // clears everything.
                if ( refreshToken == null || refreshToken.length() == 0 ) {
                    return false;
                }

                HashMap<String, String> request = new HashMap<String, String>();
                request.put("client_id", getClientId());
                request.put("client_secret", getClientSecret());
                request.put("refresh_token", refreshToken );

                RequestHelper.Response response = RequestHelper
                        .postForm( httpClient, getRevokeUrl(), request );

                // Only a successful response returns true; the result is passed to onPostExecute
                // but not used there.
                if ( response.isSuccessful() )
                    return true;
            }
            catch (Throwable th){
                // the local logout happens anyway
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Clear all stored credentials
            username = null;
            // The password is cleared in memory; it is not in the saved state anyway.
            password = null;
            refreshToken = null;
            accessToken = null;
            tokenExpiry = null;
            subscribedEditions = null;
            subscriptionValidFrom = null;
            subscriptionValidTill = null;
            tempEditions = null;
            tempValidTill = null;
            tokenScope = null;
            ticketEditions = null;

            // Saves the cleared fields, which writeState turns into empty strings and zeros, so a
            // reload does not bring the tokens back.
            persist(); // store
            // The base logout runs a second time here, after the local state has been cleared and
            // saved.
            ExternalAboManager.super.logout();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the revoke request starts.
            super.onPreExecute();
            ExternalAboManager.super.logout();
        }
    }


}
