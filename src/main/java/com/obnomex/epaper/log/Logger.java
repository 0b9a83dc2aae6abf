/*
 * Singleton logger whose logInfo, logDebug and logError take a tag and a message but do nothing
 * with them.
 */
package com.obnomex.epaper.log;

public final class Logger {

    public static final Logger instance = new Logger();

    private Logger() {
    }

    public void logInfo(String tag, String message) {
        //Disabled
    }

    public void logDebug(String tag, String message) {
        //Disabled
    }

    public void logError(String tag, String message) {
        //Disabled
    }
}
