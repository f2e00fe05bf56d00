package com.ixravio.careaware.dialer.connection;

/**
 * Defines the status of the connection of phone to backend service
 */
public enum ConnectionStatus {
    /**
     * Phone is not connected to backend service
     */
    DISCONNECTED,
    /**
     * Phone is connecting to backend service
     */
    CONNECTING,
    /**
     * Phone is connected to backend service
     */
    CONNECTED;
}
