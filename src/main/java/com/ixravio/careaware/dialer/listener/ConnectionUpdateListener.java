/*
 * Single-method callback taking a connection status, an authentication status and a dialer
 * exception; CounterPathConnection receives one in its constructor.
 */
package com.ixravio.careaware.dialer.listener;

import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;

public interface ConnectionUpdateListener {
    void onConnectionStatusChange(ConnectionStatus status, AuthenticationStatus authenticationStatus, ConnectDialerException exception);
}
