package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.AppEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Used for logging, logs to logcat unless
 * the app runs in the live environment.
 */
@SuppressWarnings("unused")
public class Logger {
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static HashMap<String,Logger> loggers = new HashMap<String, Logger>();

	public static File logFile = null;

    /**
     * Has no effect.
     */
    public static void setEnabled(boolean enable) {
    }

    /**
     * Logs a message with the specified key.
     */
    public static void log(String key, String message) {
        // In the LIVE environment nothing is written to logcat.
        if(AppEnvironment.current == AppEnvironment.Type.LIVE) {
            return;
        }
        // Every tag carries the same "FLog-DISABLED-" prefix before the caller's key.
        Log.i("FLog-DISABLED-" + key, message);
    }

    /**
     * Logs a message with the specified key, and an error.
     */
    public static void logError(String key, String message, Throwable throwable) {
        if(AppEnvironment.current == AppEnvironment.Type.LIVE) {
            return;
        }
        // A null throwable logs only the message.
        if(throwable == null) {
            Log.i("FLog-DISABLED-" + key, message);
        }else{
            Log.i("FLog-DISABLED-" + key, message, throwable);
        }
    }
}
