package com.ixravio.careaware.dialer.connection;

/**
 * Values for the authentication status of the dialer.
 */

public enum AuthenticationStatus {
    /**
     * The initial state of every Connection. Resetting the current user returns to it.
     */
    UNAUTHENTICATED,
    AUTHENTICATED
}
