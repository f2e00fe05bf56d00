package com.ixravio.careaware.dialer.activity;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.utils.CLog;

/**
 * Base of the dialer's screens. While the activity is visible it listens to the
 * {@link ConnectionManager} and hands each connection status change to
 * {@link #onConnectionStatusChange} on the main thread.
 */
public class ConnectBaseActivity extends AppCompatActivity implements ConnectionManager.ConnectionStatusUpdateListener {

    private static final String TAG = "ConnectBaseActivity";

    /**
     * Handler on the main looper, for work that must touch the views.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * ConnectionManager calls its listeners on the thread that changed the status; this one posts
     * the change to the main thread, and drops it if the activity was stopped in the meantime.
     */
    private final ConnectionManager.ConnectionStatusUpdateListener mainThreadListener =
            (connectionStatus, authenticationStatus, exception) -> handler.post(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    onConnectionStatusChange(connectionStatus, authenticationStatus, exception);
                }
            });

    @Override
    protected void onStart() {
        super.onStart();
        ConnectionManager.getInstance().addConnectionUpdateListener(mainThreadListener);
    }

    @Override
    protected void onStop() {
        ConnectionManager.getInstance().removeConnectionUpdateListener(mainThreadListener);
        super.onStop();
    }

    /**
     * Called on the main thread while the activity is visible, whenever the connection or
     * authentication status changes.
     *
     * @param connectionStatus     the new connection status
     * @param authenticationStatus the new authentication status
     * @param exception            the last login error, or null once connected
     */
    @Override
    public void onConnectionStatusChange(ConnectionStatus connectionStatus, AuthenticationStatus authenticationStatus,
                                         ConnectDialerException exception) {
        CLog.d(TAG, getClass().getSimpleName() + " connection status: " + connectionStatus + " authentication status: "
                + authenticationStatus);
    }
}
