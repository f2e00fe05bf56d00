package com.ixravio.careaware.dialer.utils;

import android.os.SystemClock;

import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;

import java.util.concurrent.TimeUnit;

/**
 * Logs the disconnected checkpoint when the connection drops, and the connected checkpoint when it
 * is made, with the seconds spent disconnected since the last drop.
 */
public class CheckpointConnectionStatusListener implements ConnectionManager.ConnectionStatusUpdateListener {

    private boolean connected;
    /**
     * {@link SystemClock#elapsedRealtime()} of the last drop; Integer.MIN_VALUE before the first one.
     */
    private long disconnectedAtMs = Integer.MIN_VALUE;

    @Override
    public synchronized void onConnectionStatusChange(ConnectionStatus connectionStatus,
            AuthenticationStatus authenticationStatus, ConnectDialerException throwable) {
        // Only changes between connected and disconnected are logged; CONNECTING and repeated
        // updates are not.
        if (connectionStatus == ConnectionStatus.CONNECTED && !connected) {
            connected = true;
            ConnectCheckpointHelper.logConnectedCheckpoint(disconnectedAtMs == Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - disconnectedAtMs));
        } else if (connectionStatus == ConnectionStatus.DISCONNECTED && connected) {
            connected = false;
            disconnectedAtMs = SystemClock.elapsedRealtime();
            ConnectCheckpointHelper.logDisconnectedCheckpoint();
        }
    }
}
