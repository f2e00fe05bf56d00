package com.ixravio.careaware.dialer.connection;

/**
 * Values for the display of the current connection status of the dialer. Only used for display purposes.
 */

public enum ConnectionDisplay {
    /**
     * Connected to the server.
     */
    DISPLAY_CONNECTED,

    /**
     * Not currently connected to the server.
     */
    DISPLAY_DISCONNECTED,

    /**
     * Attempting to re-connect to the server.
     * Dialer should stay in this state until either disconnected or connected.
     */
    DISPLAY_CONNECTING
}
