package com.ixravio.careaware.dialer.connection;

import android.app.Notification;
import android.content.Context;

import com.ixravio.careaware.dialer.listener.ConnectionUpdateListener;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.ConnectUser;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * Represents the connection between the Dialer and VoIP Provider and maintains the actions contract.
 */
public abstract class Connection {
    private static final String TAG = Connection.class.getSimpleName();

    // initializing the connectionStatus to disconnected, it will be replaced with the actual connection status once it is known
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    // initializing the authenticationStatus to unauthenticated, it will be replaced with the actual authentication status once it is known
    private AuthenticationStatus authenticationStatus = AuthenticationStatus.UNAUTHENTICATED;

    /**
     * Completes once, with either a user or an exception. Resetting replaces it with a fresh
     * future, so callbacks registered on the old future never see a later user.
     */
    private SettableFuture<ConnectUser> currentUser = SettableFuture.create();

    protected final Context context;
    private final ConnectionUpdateListener connectionUpdateListener;
    /**
     * Left for subclasses to assign; it is null until they do.
     */
    protected VoiceManager voiceManager;

    /**
     * The listener may be null. Status changes are then stored but not published.
     */
    public Connection(Context context, ConnectionUpdateListener connectionUpdateListener) {

        Preconditions.checkNotNull(context, "Context cannot be null.");

        this.context = context;

        // OPTIONAL
        this.connectionUpdateListener = connectionUpdateListener;
    }

    public VoiceManager getVoiceManager() { return voiceManager; }

    /**
     * Gets the current connection state for the proxy server registration.
     *
     * @return a non null {@linkplain ConnectionStatus}
     */
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Gets the current authentication state for the proxy server registration.
     *
     * @return a non null {@linkplain AuthenticationStatus}
     */
    public AuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }

    /**
     * Updates the connectionStatus of the Dialer. If the passed in status is different than the current state, then the change is publish to any listeners added through the constructor. If the status
     * is identical to the current state, the status update call is ignored. If either status is null, a {@linkplain NullPointerException} will be thrown and no action will be taken.
     *
     * @param connectionStatus     the new connection status to set the Connection to, cannot be null
     * @param authenticationStatus the new authentication status to set the Connection to, cannot be null
     * @param e                    the exceptions that may have been thrown by underlying layers
     */
    protected synchronized void updateAndPublishStatus(ConnectionStatus connectionStatus, AuthenticationStatus authenticationStatus, ConnectDialerException e) {

        Preconditions.checkNotNull(connectionStatus);
        Preconditions.checkNotNull(authenticationStatus);

        // Both statuses are applied before the listener runs, so a combined change produces one
        // callback. The callback runs while this object's monitor is held.
        boolean shouldUpdate = false;

        if (this.authenticationStatus != authenticationStatus) {
            CLog.d(TAG, "Setting authentication status to " + authenticationStatus.name());

            this.authenticationStatus = authenticationStatus;
            shouldUpdate = true;
        } else {
            CLog.d(TAG, "Authentication status already set to " + authenticationStatus.name() + " so ignoring.");
        }

        if (this.connectionStatus != connectionStatus) {
            CLog.d(TAG, "Setting connection status to " + connectionStatus.name());

            this.connectionStatus = connectionStatus;
            shouldUpdate = true;

        } else {
            CLog.d(TAG, "Connection status already set to " + connectionStatus.name() + " so ignoring.");
        }

        if (shouldUpdate && this.connectionUpdateListener != null) {
            // Only notify the listener if there is a difference after both the connection and authentication statuses have been set.
            this.connectionUpdateListener.onConnectionStatusChange(connectionStatus, authenticationStatus, e);
        }

    }

    /**
     * Returns false if the future is already completed. An existing user is never replaced here.
     */
    protected boolean setCurrentUser(ConnectUser connectUser) {
        return this.currentUser.set(connectUser);
    }

    /**
     * resets current user for this connection
     */
    public void resetCurrentUser() {
        resetCurrentUser(null);
    }

    /**
     * resets current user for this connection
     */
    public void resetCurrentUser(ConnectDialerException connectDialerException) {
        // Without an exception, always starts a fresh future and publishes
        // DISCONNECTED/UNAUTHENTICATED.
        if(connectDialerException ==  null){
            CLog.d(TAG, "No ConnectDialerException received. Resetting current user");
            this.currentUser = SettableFuture.create();
            updateAndPublishStatus(ConnectionStatus.DISCONNECTED, AuthenticationStatus.UNAUTHENTICATED, connectDialerException);
        }else if(!this.currentUser.setException(connectDialerException)){
            CLog.e(TAG, "Received a ConnectDialerException. Setting currentUser to exception");
            this.currentUser = SettableFuture.create();
            updateAndPublishStatus(ConnectionStatus.DISCONNECTED, AuthenticationStatus.UNAUTHENTICATED, connectDialerException);
        }
    }

    /**
     * gets current user future
     *
     * @return current user
     */
    public ListenableFuture<ConnectUser> getCurrentUser() {
        return currentUser;
    }


    /**
     * Logs a user into the connection configured by the connection details argument.
     *
     * @param connectionDetails the connection details to use to authenticate
     */
    public abstract void login(ConnectionDetails connectionDetails);

    /**
     * Logs out the current user.
     */
    public abstract void logout();

    /**
     * Releases the connection instance back to the platform.
     */
    public abstract void resetServerConnection();

    /**
     * Checks to see if a user is currently logged in.
     *
     * @return true if a user is currently logged in, false otherwise
     */
    public abstract boolean isUserCurrentlyLoggedIn();

    /**
     * Makes a call from the dialer to the destination.
     *
     * @param call the call to make
     */
    public abstract void makeCall(Call call);


    /**
     * Ends a call.
     *
     * @param call the call to end
     */
    public abstract void endCall(Call call);

    /**
     * Accepts a call.
     *
     * @param call the call to accept
     */
    public abstract void acceptCall(Call call);

    /**
     * Transfers a call to another call.
     *
     * @param callToTransfer The call to be transferred
     * @param targetCall The call to transfer to
     */
    public abstract void transferCall(Call callToTransfer, Call targetCall);

    /**
     * Transfers a call to a destination without consultation.
     *
     * @param callToTransfer The call to be transferred
     * @param destinationUri the URI of the destination
     */
    public abstract void blindTransferCall(Call callToTransfer, String destinationUri);

    /**
     * Puts the call on hold.
     * @param call The call that needs to be on hold for the user
     */
    public abstract void holdCall(Call call);

    /**
     * Takes a call off hold.
     * @param call The call that is having its hold removed for the user
     */
    public abstract void unHoldCall(Call call);

    public abstract void setAudioDevice(int id);

    public abstract void clearForegroundNotification();

    public abstract void updateForegroundNotification(Notification notification);

    public abstract void sendRingingResponse(Call call);

    /**
     * Enables user to switch between mute and unmute mode while in the call.
     * @param muteEnable true to mute the microphone, false to unmute it
     */
    public abstract void enableMicMute(boolean muteEnable);

    /**
     * Sends a DTMF (dial tone) to a connected call.
     * @param call call connected that wants to send dial tone to the remote party
     * @param digit value of the digit we want to send
     * @param playLocally true if the sound can be played on the local end as well as the remote end, otherwise false.
     */
    public abstract void sendDTMFTone(Call call, int digit, boolean playLocally);
}
