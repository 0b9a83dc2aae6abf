/*
 * Turns a date into the first or the last millisecond of its calendar day with
 * Calendar.getInstance, so days follow the default time zone. Null passes through as null, and
 * isSameDay compares the two day starts.
 */
package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic in the device's time zone.
 */
public class DateUtils {

    /**
     * Only the time fields are set and the date fields stay, so the calendar points at midnight of
     * the same day.
     */
    public static void resetTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static Date startOfDay(Date d) {
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        resetTime(c);
        return c.getTime();
    }

    public static Date endOfDay(Date d) {
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(startOfDay(d));
        // One day forward and one millisecond back gives 23:59:59.999 of the same day: the 3rd at
        // 14:00 gives the 3rd at 23:59:59.999.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public static boolean isSameDay(Date a, Date b) {
        // Null never matches, not even null with null.
        if (a == null || b == null) return false;
        return startOfDay(a).equals(startOfDay(b));
    }

    /** The day of d, without its time; null stays null. */
    public static Date normalize(Date d) {
        return startOfDay(d);
    }
}
