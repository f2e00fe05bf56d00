package com.ixravio.ion.util;

/**
 * Fixes for the platform's pseudo-random number generator.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * Applies the fixes that the running platform needs.
     */
    public static void apply() {
        // The PRNG flaws affect API 16 to 18 only, below the lowest level this app runs on: nothing to do.
    }
}
