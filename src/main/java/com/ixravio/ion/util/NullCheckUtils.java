package com.ixravio.ion.util;

/**
 * Null and emptiness checks.
 */
public final class NullCheckUtils {

    private NullCheckUtils() {
    }

    /**
     * @param value the string to check
     * @return true if the string is null or has no characters
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
