package com.ixravio.careaware.dialer.utils;

/**
 * Checks of method arguments.
 */
public final class ArgumentChecker {

    private ArgumentChecker() {
    }

    /**
     * @throws NullPointerException if the reference is null
     */
    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    /**
     * @throws NullPointerException with the given message if the reference is null
     */
    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * @throws IllegalArgumentException with the given message if the expression is false
     */
    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
