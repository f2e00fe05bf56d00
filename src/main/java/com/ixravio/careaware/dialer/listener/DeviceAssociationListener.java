/*
 * No-argument callback signalled for a device-association login.
 */
package com.ixravio.careaware.dialer.listener;

public interface DeviceAssociationListener {
    void onDeviceAssociationLogin();
}
