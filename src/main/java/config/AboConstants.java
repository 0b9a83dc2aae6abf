/*
 * Reads the subscription service's address, client credentials, paths and archive edition from the
 * app's string resources when the class is first initialized. BASE_URL is the app server address,
 * given a trailing slash if it lacks one, followed by the service path.
 */
package config;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Config;

import de.oblelia.epaper.R;

/**
 * Addresses, client credentials and protocol names of the subscription service (the external
 * account service ExternalAboManager logs in to). The values ship with the app
 * (res/values/settings_abo.xml); the service lives under the app server's address.
 */
public class AboConstants {

    /** Address of the service, ending with "/"; the paths below are relative to it. */
    public static final String BASE_URL;
    /**
     * Like the other values read in the static block, this needs App.get() and Config.defaults to
     * exist when the class is first used.
     */
    public static final String CLIENT_ID;
    public static final String CLIENT_SECRET;

    /** Token grants (password, refresh_token). */
    public static final String AUTH_PATH;
    /** Revokes a refresh token. */
    public static final String REVOKE_PATH;
    /** Store purchases of this device, as a JSON array. */
    public static final String SSO_SYNC_PATH;
    /** The subscribed editions and their validity. */
    public static final String PRODUCT_PATH;
    /** The single issues bought (tickets). */
    public static final String TICKETS_PATH;

    /** The edition that grants the issues older than the cutoff. */
    public static final String ARCHIVE_EDITION;

    /** Keys of the token reply. */
    public static final String KEY_EXPIRES_IN = "expires_in";
    /**
     * The key and header names are compile-time constants, so reading them does not run the static
     * block.
     */
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_SCOPE = "scope";

    /** The header that carries the access token, and the prefix of its value. */
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String BEARER_PREFIX = "Bearer ";

    static {
        App app = App.get();
        String server = Config.defaults.primaryServerUrl;
        // Guarantees exactly one separator between the server address and the service path.
        if (!server.endsWith("/")) {
            server = server + "/";
        }
        // For example, a server "x" and a path "y" give "x/y".
        BASE_URL = server + app.getString(R.string.setting_abo_path);
        CLIENT_ID = app.getString(R.string.setting_abo_client_id);
        CLIENT_SECRET = app.getString(R.string.setting_abo_client_secret);
        AUTH_PATH = app.getString(R.string.setting_abo_auth_path);
        REVOKE_PATH = app.getString(R.string.setting_abo_revoke_path);
        SSO_SYNC_PATH = app.getString(R.string.setting_abo_sync_path);
        PRODUCT_PATH = app.getString(R.string.setting_abo_product_path);
        TICKETS_PATH = app.getString(R.string.setting_abo_tickets_path);
        ARCHIVE_EDITION = app.getString(R.string.setting_abo_archive_edition);
    }
}
