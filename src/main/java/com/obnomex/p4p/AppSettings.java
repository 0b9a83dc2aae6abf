/*
 * Holds one static per-user settings store, built on BaseSettings with a key, and derives device
 * identifiers from it. activateUser must run before getInstance returns anything: it builds the
 * instance from a file name and key derived from the user id and Android id, then opens the
 * matching cache store. Identifiers are salted MD5 hashes: getDeviceHash hashes the user id or the
 * Android id, and getMacHash hashes a Wi-Fi address. That address comes from WifiManager, the
 * wlan0 sysfs file or the network interfaces, with its letter case picked to match an existing
 * settings file. The static fields wifiMac, macHash, ready and logBuffer are shared across
 * instances.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.data.CacheStore;
import com.obnomex.p4p.model.Profile;
import com.obnomex.util.BaseSettings;
import com.obnomex.util.RequestHelper;
import shared.accounts.core.AccountManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSettings extends BaseSettings {
    /**
     * Language codes getDeviceLanguage accepts; setSupportedLanguages replaces this static array
     * for every caller.
     */
    private static String supportedLanguages[] = {
        "de",
        "en",
        "fr",
        "cs",
        "es",
        "pl",
        "tr"
    };
    private static String fallbackLanguage = "de";
    /**
     * Starts true; runRequest sets it false, then its retry policy sets it to the outcome of each
     * attempt.
     */
    private static AtomicBoolean ready = new AtomicBoolean(true);
    private static AppSettings instance;
    /**
     * Address cached by resolveMacAddress; once non-null, later lookups return it without asking
     * the system again.
     */
    private static String wifiMac = null;
    /**
     * Written by resolveMacCase and resolveMacAddress with the salted hash of the chosen address
     * in the opposite letter case.
     */
    private static String macHash = null;
    /**
     * Diagnostic text, one line per log() call; isNetworkAvailable clears it and writes it anew
     * each time.
     */
    private static StringBuffer logBuffer = new StringBuffer();

    public static String defaultLocale = "de_DE";
    public static String defaultLanguage = "de";

    private String lastUserId;
    private String userId;
    private String wifiAddress;
    private String language = "de";
    private String cachedDeviceHash = null;
    private String baseUrl = Config.defaults.primaryServerUrl;

    private Calendar calendar = Calendar.getInstance();

    /**
     * Stored settings are read only when isReady succeeds, which may first initialize from the
     * session's settings data.
     */
    private AppSettings(String filename, byte[] key) {
        super(App.get().getApplicationContext(), filename, key);

        if (isReady()) {
            readSettings();
        }
    }

    /**
     * Yields 32 lowercase hex characters. Each byte is masked with 0xFF so negative bytes print as
     * 80 to ff, and single digits are zero-padded, e.g. 0x0A becomes "0a". Returns null only if
     * MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length()<2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static void clearLog() {
        logBuffer.setLength(0);
    }

    public static String cacheFileName(String userId, String deviceHash) {
        // The second argument works as a tag (activateUser passes "settings" and "p4pcache"), so
        // one user gets a distinct name per tag on each device.
        String toHash = userId + currentAndroidId() + deviceHash;
        return md5(toHash);
    }

    /**
     * resolveMacCase passes a MAC address as deviceId, to test whether a settings file of that
     * name exists.
     */
    private static String settingsFileName(String userId, String deviceId) {
        String toHash = userId + deviceId + ".settings";
        return md5(toHash);
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public String getCustomerId() {
        return getValue(11, null);
    }

    public String getCountry(){
        // Key 1 holds the country code, falling back to defaultLanguage "de".
        return getValue(1, defaultLanguage);
    }

    public String getLocale() {
        String country = getCountry();

        // Any country not listed here, e.g. "fr", falls back to defaultLocale "de_DE".
        if (country.equals("de")) {
            return "de_DE";
        } else if (country.equals("ch")) {
            return "de_CH";
        } else if (country.equals("at")) {
            return "de_AT";
        } else if (country.equals("cz")) {
            return "cs_CZ";
        } else if (country.equals("es")) {
            return "es_ES";
        } else if (country.equals("pl")) {
            return "pl_PL";
        } else if (country.equals("tr")) {
            return "tr_TR";
        }

        return defaultLocale;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty name rather than null.
            version = "";
            e.printStackTrace();
        }
        return version;
    }

    public static int getAppVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int versionCode;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a missing package.
            versionCode = -1;
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * An empty language becomes "de", and Catalan "ca" is mapped to "es" before the check.
     * Anything not in supportedLanguages, e.g. "it", also returns "de".
     */
    public static String getDeviceLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (language == null || language.length()==0) {
            language = fallbackLanguage;
        }
        if (language.equals("ca")) {
            language = "es";
        }
        for (int i = 0; i< supportedLanguages.length; i++) {
            if (supportedLanguages[i].equals(language)) {
                return language;
            }
        }
        return fallbackLanguage;
    }

    /**
     * Profiles whose country is "ch" in any case try the secondary server first; all others,
     * including a null country code, try the primary first.
     */
    public String[] getEndpointOrder(Profile profile) {
        String country = profile.getRegion().getCountryCode();
        if (country != null && country.equalsIgnoreCase("ch")) {
            return new String[] {
                Config.defaults.secondaryServerUrl,
                Config.defaults.primaryServerUrl
            };
        } else {
            return new String[] {
                Config.defaults.primaryServerUrl,
                Config.defaults.secondaryServerUrl
            };
        }
    }

    public Date getServerTime() {
        return App.get().getServerTime();
    }

    public static String currentAndroidId() {
        return getAndroidId(App.get());
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Both branches share cachedDeviceHash. In account mode the hash follows userId and is
     * recomputed only when userId differs from the last hashed value, so userId must be set, as
     * activateUser does. Otherwise the Android id hash is computed once and kept.
     */
    public String getDeviceHash() {
        if (App.get().usesAccountDeviceId()) {
            if (!userId.equals(lastUserId)) {
                lastUserId = userId;
                cachedDeviceHash = md5(lastUserId + Config.defaults.hashSalt);
            }
            return cachedDeviceHash;
        } else {
            if (cachedDeviceHash == null) {
                cachedDeviceHash = md5(getAndroidId(App.get().getApplicationContext()) + Config.defaults.hashSalt);
            }
            return cachedDeviceHash;
        }
    }

    public String getMacHash() {
        // Returns null in account device-id mode.
        if (App.get().usesAccountDeviceId()) return null;

        // Key 17 holds a previously saved MAC hash, which is reused without touching the Wi-Fi
        // stack.
        if (hasValue(17)) {
            return getValue(17);
        } else {
            String mac = getWifiMac();
            if (mac != null) {
                String macHash = md5(mac + Config.defaults.hashSalt);
                // The placeholder address 02:00:00:00:00:00 yields null and is never stored, so a
                // later call can still save a real one.
                if (!mac.equalsIgnoreCase("02:00:00:00:00:00")) {
                    setValue(17, macHash);
                    save();
                    return macHash;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    public String getUserAgent() {
        String deviceHash = getDeviceHash();
        String macHash = getMacHash();
        if (macHash != null) {
            String mac = getWifiMac();
            if (mac != null) {
                // Format example: "D ( M; H )", where D is the device hash, M the salted MAC hash
                // and H the unsalted MD5 of the address.
                return deviceHash + " ( " + macHash + "; " + md5(mac) + " )";
            } else {
                return deviceHash + " ( " + macHash + " )";
            }
        } else {
            return getDeviceHash();
        }
    }

    /**
     * Returns the system or cached address first. If there is none, it enables Wi-Fi and polls,
     * then restores the previous Wi-Fi state. If enabling fails, it returns the null result as is,
     * and any Throwable also yields null.
     */
    public static String getWifiMacAddress(Context context) {
        try {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            String result = resolveMacAddress(manager);
            if (result != null) {
                return result;
            }

            boolean previousWifiState = manager.isWifiEnabled();

            // Temporarily switch wifi on to read the address, then restore the previous state
            if (manager.setWifiEnabled(true)) {
                // 50 sleeps of 50 ms bound the wait at about 2.5 seconds plus lookup time.
                int tries = 50;
                do {
                    tries--;
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }

                    result = resolveMacAddress(manager);
                } while (result == null && tries > 0);

                manager.setWifiEnabled(previousWifiState);
                return result;
            } else {
                return result;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Finds wlan0 and formats its hardware address as lowercase colon-separated hex. Six bytes
     * give "AA:BB:CC:DD:EE:FF:", 18 characters; the trailing colon is dropped and the result
     * lowercased to 17. A shorter address throws in substring, which is caught, so null is
     * returned, as it is when wlan0 or its address is absent.
     */
    public static String getWlanMacFromInterfaces() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return null;
                StringBuilder buf = new StringBuilder();
                // %02X on a Byte prints its unsigned value, so (byte) 0xAA gives "AA" rather than
                // a sign-extended form.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString().toLowerCase().substring(0, 17);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Keeps the first 17 characters of the file's first line; a missing file or read error returns
     * null.
     */
    public static String readWlanMacFromSys() {
        String mac = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));

            mac = br.readLine();
            mac = mac.substring(0, 17);

            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * Tries the lowercase form first, then the uppercase one, and returns whichever names an
     * existing settings file for the current account's uid. Without a current account the uid is
     * the literal "NULL_ACCOUNT_UID". Example: if the file exists for "aa:bb:cc:dd:ee:ff", that
     * string is returned and macHash becomes md5("AA:BB:CC:DD:EE:FF" + salt). Returns null when
     * neither file exists.
     */
    public static String resolveMacCase(String originalAddress) {
        String uid;
        if (AccountManager.getCurrent() == null) {
            uid = "NULL_ACCOUNT_UID";
        } else {
            uid = AccountManager.getCurrent().getUid();
        }

        String mac;

        try {
            mac = originalAddress.toLowerCase();
            String filename = settingsFileName(uid, mac);
            FileInputStream fis = App.get().openFileInput(filename);
            fis.close();
            // A settings file exists for the lowercase address, use lowercase
            macHash = md5(mac.toUpperCase() + Config.defaults.hashSalt);
            return mac;
        } catch (Throwable e) {
            try {
                mac = originalAddress.toUpperCase();
                String filename = settingsFileName(uid, mac);
                FileInputStream fis = App.get().openFileInput(filename);
                fis.close();
                // A settings file exists for the uppercase address, use uppercase
                macHash = md5(mac.toLowerCase() + Config.defaults.hashSalt);
                return mac;
            } catch (Throwable e2) {
                // No settings file for either case
                return null;
            }
        }
    }

    /**
     * Applies above API 22 (Lollipop MR1), or when the system reports the placeholder. It then
     * prefers the sysfs address if its case matches a settings file, next the interface address
     * with its matched case, and last the raw address forced to uppercase on Samsung devices and
     * lowercase elsewhere. On API 22 and below a null system address throws in equalsIgnoreCase
     * and ends in null through the catch.
     */
    private static String resolveMacAddress(WifiManager manager) {
        if (wifiMac != null) {
            return wifiMac;
        }
        try {
            String mac = manager.getConnectionInfo().getMacAddress();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 || mac.equalsIgnoreCase("02:00:00:00:00:00")) {
                // The system does not report the real address, read it from the wlan0 interface
                String rawAddress = readWlanMacFromSys();
                String resolved = null;
                if (rawAddress != null) {
                    resolved = resolveMacCase(rawAddress);
                }

                // The address matches an existing settings file
                if (resolved != null) {
                    wifiMac = resolved;
                    return resolved;
                }

                String interfaceAddress = getWlanMacFromInterfaces();
                mac = null;
                if (interfaceAddress != null) {
                    mac = resolveMacCase(interfaceAddress);
                    // rawAddress now holds the interface address, so the case fallback below uses
                    // it instead of the sysfs value.
                    rawAddress = interfaceAddress;
                }

                // No case matched a file, so the case is chosen by manufacturer; macHash again
                // takes the hash of the opposite case.
                if (mac == null && rawAddress != null) {
                    if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                        mac = rawAddress.toUpperCase();
                        macHash = md5(mac.toLowerCase() + Config.defaults.hashSalt);
                    } else {
                        mac = rawAddress.toLowerCase();
                        macHash = md5(mac.toUpperCase() + Config.defaults.hashSalt);
                    }
                }
            }
            // Null results are stored too, but only non-null values short-circuit later calls.
            wifiMac = mac;
            return mac;
        } catch (Exception e) {
            return null;
        }
    }

    public String getWifiMac() {
        return getWifiMacAddress(App.get().getApplicationContext());
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        AppSettings.clearLog();
        AppSettings.log("NI: " + ((activeNetworkInfo == null) ? "NULL" : "OK"));
        if (activeNetworkInfo != null) AppSettings.log("Available: " + activeNetworkInfo.isAvailable());
        if (activeNetworkInfo != null) AppSettings.log("isConnected: " + activeNetworkInfo.isConnected());
        if (activeNetworkInfo != null) AppSettings.log("isConnecting: " + activeNetworkInfo.isConnectedOrConnecting());

        // Requires an active network that is both connected and available.
        boolean netResult = (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable());
        AppSettings.log("netResult: " + netResult);
        return netResult;
    }

    /**
     * Returns false and keeps the instance when the same user is active and the address is
     * unknown, was never recorded, or is unchanged. Otherwise it builds a new instance and returns
     * true. On Android 11 and later a missing address becomes the placeholder, so for the same
     * user a rebuild happens only if a different address was recorded.
     */
    public static boolean activateUser(Context context, String newUserId) {
        String wifiMacAddress = getWifiMacAddress(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wifiMacAddress==null){
            wifiMacAddress = "02:00:00:00:00:00";
        }

        String androidId = currentAndroidId();

        // Same user: keep the current instance unless the wifi address has changed
        if (instance != null && instance.userId.equals(newUserId)) {
            if (wifiMacAddress == null) {
                return false;
            }

            if (instance.wifiAddress == null || instance.wifiAddress.equals(wifiMacAddress)) {
                return false;
            }
        }

        // Defaults are reset before the file name, key and cache store are derived.
        Config.defaults.reset();

        String filename = cacheFileName(newUserId, "settings");

        instance = new AppSettings(filename, Config.defaults.createKey(newUserId + androidId));
        instance.userId = newUserId;
        instance.wifiAddress = wifiMacAddress;
        // Key 201 records the address this instance was built for.
        instance.setValue(201, wifiMacAddress);

        CacheStore.open(cacheFileName(newUserId, "p4pcache"), defaultLanguage, Config.defaults.createKey(newUserId + androidId));
        return true;
    }

    public String getAccountName() {
        // Key 15 holds the account name.
        return getValue(15, null);
    }

    @Override
    public synchronized boolean isReady() {
        // When the base store is not ready, it tries to initialize from the session's settings
        // data; synchronized, as load is.
        if (super.isReady()) return true;

        return initFrom(AppSession.getInstance().getSettingsData());
    }

    @Override
    public synchronized void load() {
        // A ten-character customer id read before super.load() is written back afterwards, so the
        // reload does not replace it.
        String customerId = getValue(11, null);

        super.load();

        // Converted customerIds
        if (customerId!=null && customerId.length()==10) {
            setValue(11, customerId);
        }
    }

    /**
     * Saves first, then notifies when the new id is non-null and either the old one was null or
     * differs ignoring case. For example "abc" to "ABC" does not notify, and clearing to null
     * never does.
     */
    public void setCustomerId(String customerId) {
        String oldCustomerId = getCustomerId();
        setValue(11, customerId);
        save();

        if ((customerId != null && oldCustomerId != null && !oldCustomerId.equalsIgnoreCase(customerId)) || (customerId != null && oldCustomerId == null)) {
            App.get().onCustomerIdChanged(customerId, oldCustomerId);
        }
    }

    public void setAccountName(String newName) {
        String oldName = getAccountName();
        setValue(15, newName);
        save();

        // Notifies on any case-sensitive change, including clearing a name to null; equal names or
        // two nulls do not.
        if ((newName != null || oldName != null) && (newName == null  || !newName.equals(oldName))) {
            App.get().onAccountNameChanged(newName);
        }
    }

    public void setDeviceToken(String token) {
        // Key 16 holds the device token, saved at once.
        setValue(16, token);
        save();
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static void runRequest(String url) {
        // ready stays false until an attempt succeeds; the policy returns -1 after success and a
        // delay of 10000 after each failure.
        ready.set(false);
        RequestHelper.request(url, true, new RequestHelper.RetryPolicy() {
            @Override
            public int nextRetryDelay(boolean success, int numberOfTry) {
                ready.set(success);
                return success ? -1 : 10000;
            }
        });
    }

    public static void log(String s) {
        logBuffer.append(s);
        logBuffer.append('\n');
    }

    public void setSupportedLanguages(String[] languages) {
        // Replaces the static list used by getDeviceLanguage for every caller, not only this
        // instance.
        supportedLanguages = languages;
    }

    public String getLanguage() {
        return language;
    }

    /** The local edition the user reads (the chosen region), or null. */
    public String getRessort() {
        return App.getPrefs().getString("selectedRegionCode", null);
    }
}
