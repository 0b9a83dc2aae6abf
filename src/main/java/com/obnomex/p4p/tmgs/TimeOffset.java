/*
 * Parses span codes made of a number and an optional unit letter, and moves dates by whole units
 * from the start of their day. getFromLimit and getToLimit apply the span backward from a range's
 * end or forward from its start, so callers can keep the two ends of a range within the span.
 * Calendar arithmetic makes months and years follow the calendar rather than a fixed count of
 * days.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A span of days, weeks, months or years written as "3d", "2w", "1m" or "1y" (a bare number is
 * days). It limits how far apart the two ends of a date range may be.
 */
public class TimeOffset {

    /**
     * Digits, optional spaces, then at most one unit letter; matches() needs the whole trimmed
     * text to fit, so "2 w" passes and "2weeks" does not.
     */
    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\s*([dwmy]?)");

    protected final int amount;
    protected final char unit;

    public TimeOffset(int amount, char unit) {
        this.amount = amount;
        this.unit = unit;
    }

    /** The offset of text, or null for null, "", "0" (no limit) and text of another form. */
    public static TimeOffset parse(String text) {
        if (text == null) {
            return null;
        }
        // Lowercasing lets "2W" match; Locale.ROOT keeps that independent of the device language.
        String s = text.trim().toLowerCase(Locale.ROOT);
        Matcher m = FORMAT.matcher(s);
        if (!m.matches()) {
            return null;
        }
        int amount;
        try {
            // \d+ can still be too long for an int, as in "99999999999", which then gives null.
            amount = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        String unit = m.group(2);
        if (unit.isEmpty()) {
            // Only a bare 0 means no limit; "0d" or "0w" with a unit give an offset of zero.
            return amount == 0 ? null : new TimeOffset(amount, 'd');
        }
        return new TimeOffset(amount, unit.charAt(0));
    }

    public int getAmount() {
        return amount;
    }

    /** 'd', 'w', 'm' or 'y'. */
    public char getUnit() {
        return unit;
    }

    /** The earliest from-date a range ending at to may have: to minus this offset. */
    public Date getFromLimit(Date from, Date to) {
        return shift(to, -amount);
    }

    /** The latest to-date a range starting at from may have: from plus this offset. */
    public Date getToLimit(Date from, Date to) {
        return shift(from, amount);
    }

    /** The day of date moved by n units. */
    public Date shift(Date date, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.startOfDay(date));
        switch (unit) {
            case 'w':
                // A week is seven calendar days.
                c.add(Calendar.DAY_OF_MONTH, 7 * n);
                break;
            case 'm':
                // Calendar clamps month ends: one month back from the 31st of March gives the last
                // day of February.
                c.add(Calendar.MONTH, n);
                break;
            case 'y':
                c.add(Calendar.YEAR, n);
                break;
            case 'd':
            default:
                c.add(Calendar.DAY_OF_MONTH, n);
                break;
        }
        return c.getTime();
    }
}
