/*
 * Two status values, ACTIVE and COMPATIBLE, for the messenger app.
 */
package com.ixravio.careaware.dialer.utils;

public enum MessengerAppStatus {
    ACTIVE,
    COMPATIBLE
}
