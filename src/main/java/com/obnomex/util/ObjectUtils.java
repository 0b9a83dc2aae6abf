/*
 * Wraps null-safe equality and the Arrays hash functions so value classes can build equals and
 * hashCode from their fields.
 */
package com.obnomex.util;

import java.util.Arrays;

/**
 * Null-safe equality and hash codes for value classes.
 */
public class ObjectUtils {

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A hash over the values in order; null counts as 0. */
    public static int hash(Object... values) {
        // The varargs array is hashed by content in order, so hash(a, b) and hash(b, a) usually
        // differ.
        return Arrays.hashCode(values);
    }

    /** A hash over the numbers in order. */
    public static int hash(long[] values) {
        return Arrays.hashCode(values);
    }
}
