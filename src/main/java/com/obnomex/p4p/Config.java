/*
 * Holds one shared set of server URLs and a salt, read from app resources. reset() can reload
 * them, and createKey turns a seed into a fixed-length key with that salt.
 */
package com.obnomex.p4p;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.oblelia.epaper.R;

/**
 * Defaults that ship with the app (res/values/settings.xml). The system property
 * "p4p.serverUrl" points the app at another server.
 */
public class Config {

    /**
     * Built when the class is first used; if App does not exist yet, the fields stay null until
     * reset() is called again.
     */
    public static final Config defaults = new Config();

    public String primaryServerUrl;
    public String secondaryServerUrl;
    public String hashSalt;

    private Config() {
        reset();
    }

    /** Reads the defaults from the app's settings again. */
    public void reset() {
        Context context = App.get();
        if (context == null) {
            return;
        }
        // The same system property overrides both URLs, so once it is set both point at one
        // server.
        primaryServerUrl = System.getProperty("p4p.serverUrl", context.getString(R.string.setting_server_url));
        secondaryServerUrl = System.getProperty("p4p.serverUrl", context.getString(R.string.setting_server_url_secondary));
        hashSalt = context.getString(R.string.setting_hash_salt);
    }

    /** A 32-byte key derived from the seed and the salt. */
    public byte[] createKey(String seed) {
        try {
            // SHA-256 always yields 32 bytes, and the same seed with the same salt always gives
            // the same key.
            return MessageDigest.getInstance("SHA-256").digest((seed + hashSalt).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
