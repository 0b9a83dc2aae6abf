/*
 * Keeps integer-keyed string settings in a map and stores them as one JSON object, with the
 * numbers as string keys, in a file that FileUtil encrypts with the given key. load replaces the
 * map from the file, setValue changes only the map, and save writes the whole map back, so a
 * change is lost unless save is called. Every access to the map is synchronized on the instance.
 */
package com.obnomex.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Numbered string settings kept in one file of the app's files folder, encrypted with the given
 * key.
 */
public class BaseSettings {

    protected final File file;
    protected final byte[] key;
    /**
     * A missing key and a null value mean the same: setValue with null removes the entry and
     * getValue then gives the default.
     */
    protected final Map<Integer, String> values = new HashMap<Integer, String>();

    public BaseSettings(Context context, String filename, byte[] key) {
        this.file = new File(context.getFilesDir(), filename);
        this.key = key;
    }

    /** True when stored settings exist for this file. */
    public synchronized boolean isReady() {
        return file.exists();
    }

    public synchronized void load() {
        // Cleared first, so when reading fails load leaves no settings at all, unlike readSettings
        // on its own.
        values.clear();
        readSettings();
    }

    /** Reads the stored values; an unreadable file leaves them as they are. */
    protected synchronized void readSettings() {
        // The whole file is decrypted into memory and decoded as UTF-8 before it is parsed.
        try (InputStream in = FileUtil.openRead(file, key)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            initFrom(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            Logger.logError("BaseSettings", "cannot read " + file.getName(), e);
        }
    }

    /** Takes the values of data (setting number to value); false when there is none. */
    protected synchronized boolean initFrom(JSONObject data) {
        if (data == null) {
            return false;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Keys are parsed as numbers; when one fails, the values taken before it stay in the
            // map.
            values.put(Integer.valueOf(k), data.optString(k, null));
        }
        return true;
    }

    public synchronized String getValue(int id, String defaultValue) {
        String v = values.get(id);
        return v != null ? v : defaultValue;
    }

    public String getValue(int id) {
        return getValue(id, null);
    }

    public synchronized boolean hasValue(int id) {
        return values.get(id) != null;
    }

    public synchronized void setValue(int id, String value) {
        if (value == null) {
            values.remove(id);
        } else {
            values.put(id, value);
        }
    }

    /**
     * Writes every entry over the whole previous file; values are never null here, because
     * setValue removes those.
     */
    public synchronized void save() {
        try (OutputStream out = FileUtil.openWrite(file, key)) {
            JSONObject data = new JSONObject();
            for (Map.Entry<Integer, String> e : values.entrySet()) {
                data.put(String.valueOf(e.getKey()), e.getValue());
            }
            // Written as UTF-8 through the cipher stream, matching what readSettings decodes.
            out.write(data.toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            Logger.logError("BaseSettings", "cannot write " + file.getName(), e);
        }
    }
}
