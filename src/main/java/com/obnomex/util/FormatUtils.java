/*
 * Picks a unit by comparing against powers of 1024 and prints one decimal in the German number
 * format.
 */
package com.obnomex.util;

import java.util.Locale;

/**
 * Formats values for display.
 */
public class FormatUtils {

    /** "512 B", "12,3 KB", "4,5 MB" (German decimal comma). */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // E.g. 12595 bytes give "12,3 KB", while 1048575 bytes round up to "1024,0 KB".
        if (bytes < 1024 * 1024) return String.format(Locale.GERMANY, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.GERMANY, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
