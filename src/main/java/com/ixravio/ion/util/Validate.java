package com.ixravio.ion.util;

/**
 * Argument checks that throw {@link IllegalArgumentException} naming the argument.
 */
public final class Validate {

    private Validate() {
    }

    /**
     * @throws IllegalArgumentException if the object is null
     */
    public static void notNull(Object object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * @throws IllegalArgumentException if the string is null, empty or only whitespace
     */
    public static void notNullOrBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be null or blank");
        }
    }

    /**
     * @throws IllegalArgumentException if the value is zero or negative
     */
    public static void isPositive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, was " + value);
        }
    }
}
