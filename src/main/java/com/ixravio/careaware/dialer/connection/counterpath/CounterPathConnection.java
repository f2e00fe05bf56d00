/*
 * Adapts the abstract Connection to a VoiceServiceConnection bound to CounterPathService. Login,
 * call control, audio and notification requests are checked for null and forwarded to that service
 * connection, and events coming back arrive as Message objects in handleMessage. There they become
 * VoiceManager notifications, connection-status publications and current-user updates. The
 * connection details saved by login are shared state: makeCall and the CONNECTED status handling
 * both read them, so login has to come first. Ringing responses and audio-device changes are
 * skipped when TelecomHelper reports telecom compatibility.
 */
package com.ixravio.careaware.dialer.connection.counterpath;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectProviderDialerException;
import com.ixravio.careaware.dialer.connection.Connection;
import com.ixravio.careaware.dialer.connection.ConnectionDetails;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.listener.ConnectionUpdateListener;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.ConnectUser;
import com.ixravio.careaware.dialer.service.VoiceServiceConnection;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathConstants;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathService;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.TelecomHelper;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Class to handle voice connection - login, make/receive/end/accept call
 * and expose the methods that hook the voice manager with delegates on the underlying service
 */

public class CounterPathConnection extends Connection implements Handler.Callback {
    private static final String TAG = CounterPathConnection.class.getSimpleName();
    private static final String ERROR_CALL_CANNOT_BE_NULL = "Call cannot be null";
    /**
     * Null until login stores it. makeCall refuses to dial while it is null, and the CONNECTED
     * status branch reads the username and device extension from it.
     */
    private ConnectionDetails connectionDetails;

    private final VoiceServiceConnection serviceConnection;

    public CounterPathConnection(Context context,
                                 ConnectionUpdateListener connectionUpdateListener) {
        super(context, connectionUpdateListener);
        CLog.d(TAG, "Creating instance of voice manager and Voice service connection");
        // Hands this object, a Handler.Callback, to the service connection; handleMessage below is
        // where the service's call and connection events are processed.
        serviceConnection = new VoiceServiceConnection(context, CounterPathService.class, this);

        // The VoiceManager is given this connection and receives the call notifications raised in
        // makeCall and handleMessage.
        voiceManager = new VoiceManager(this);
    }

    /**
     * Login -- store the connection details and log in through the service connection.
     */
    @Override
    public void login(ConnectionDetails connectionDetails) {
        // Checked before assignment, so a null never replaces previously stored details.
        Preconditions.checkNotNull(connectionDetails, "Connection details cannot be null.");
        this.connectionDetails = connectionDetails;
        serviceConnection.login(connectionDetails);
    }

    @Override
    public void logout() {
        // Only log out of the service once login has completed with a user.
        ListenableFuture<ConnectUser> loginShouldHaveCompleted = getCurrentUser();

        // Checking isDone first means get() below returns at once instead of blocking the caller
        // until login finishes.
        if(loginShouldHaveCompleted.isDone()) {
            try {
                // A completed login that produced a null user is treated like no login, so no
                // logout is sent.
                if(loginShouldHaveCompleted.get() != null) {
                    serviceConnection.logout();
                }

            } catch (InterruptedException | ExecutionException e) {
                // A future that completed exceptionally throws ExecutionException from get(), and
                // that failed login is taken to mean there is nothing to log out of.
                CLog.d(TAG, "Not logging out since login failed.");
            }
        } else {
            CLog.d(TAG, "Not logging out since login has not yet completed.");
        }
    }

    @Override
    public void resetServerConnection() {
        // No-op for this connection.
    }

    @Override
    public void makeCall(Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Attempting an outgoing call: " + call);

        if (connectionDetails != null) {
            // The call's status is published to the VoiceManager before dialling, and only when
            // login details exist; with no details the call is neither announced nor placed.
            voiceManager.notifyCallStatusChange(call);

            ConnectionManager connectionManager = ConnectionManager.getInstance();

            // Without an SSO user extension, call with the device's details
            if (StringUtils.isEmpty(connectionManager.getSsoUserExtension())) {
                serviceConnection.makeCall(call, connectionDetails.getDeviceDisplayName(),
                    connectionDetails.getDeviceExtension(), connectionDetails.getDeviceSipDomain());
            }
            // Otherwise call with the SSO user's details
            else {
                // All three SSO values come from the ConnectionManager singleton, while the device
                // values in the other branch come from the stored login details.
                serviceConnection.makeCall(call, connectionManager.getSsoUserDisplayName(),
                    connectionManager.getSsoUserExtension(), connectionManager.getSsoUserSipDomain());
            }
        } else {
            CLog.e(TAG, "Not able to make call since login has not yet completed.");
        }
    }

    @Override
    public void enableMicMute(boolean mute) {
        serviceConnection.enableMicMute(mute);
    }

    @Override
    public void sendRingingResponse(Call call) {
        Preconditions.checkNotNull(call);

        // On telecom-compatible devices this method sends nothing and the request is dropped
        // without a log.
        if (!TelecomHelper.isTelecomCompatible()) {
            serviceConnection.sendRingingResponse(call);
        }
    }

    @Override
    public void acceptCall(Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Accepting call: " + call);
        serviceConnection.acceptCall(call);
    }

    @Override
    public void endCall(Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Ending call : " + call);
        serviceConnection.endCall(call);
    }

    @Override
    public void transferCall(Call destinationCall, Call sourceCall) {
        Preconditions.checkNotNull(destinationCall, "Destination call cannot be null.");
        Preconditions.checkNotNull(sourceCall, "Source call cannot be null.");
        serviceConnection.transferCall(destinationCall, sourceCall);
    }

    @Override
    public void blindTransferCall(Call call, String destinationNumber) {
        serviceConnection.blindTransfer(call, destinationNumber);
    }

    @Override
    public void holdCall(Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Putting call on hold : " + call);
        serviceConnection.holdCall(call);
    }

    @Override
    public void unHoldCall(Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Unholding call : " + call);
        serviceConnection.unHoldCall(call);
    }

    @Override
    public void setAudioDevice(int audioDevice) {
        // Same telecom gate as sendRingingResponse: the audio device is forwarded to the service
        // only when telecom compatibility is absent.
        if (!TelecomHelper.isTelecomCompatible()) {
            serviceConnection.setAudioDevice(audioDevice);
        }
    }

    @Override
    public void sendDTMFTone(Call call, int keyCode, boolean playLocalDTMF) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Sending DTMF tone "
            + " for keyCode " + keyCode
            + "  for call " + call);
        serviceConnection.sendDTMFTone(call, keyCode, playLocalDTMF);
    }

    @Override
    public void updateForegroundNotification(Notification notification) {
        Preconditions.checkNotNull(notification, "Notification cannot be null.");
        serviceConnection.updateForegroundNotification(notification);
    }

    @Override
    public void clearForegroundNotification() {
        serviceConnection.clearForegroundNotification();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is cast according to msg.what: a Call for the three call events, a
        // ConnectionStatus for status and a String for the Bluetooth device. A payload of another
        // type throws ClassCastException.
        switch (msg.what) {
            case CounterPathConstants.CALL_STATUS_CHANGE: // active call status
                Call activeCall = (Call) msg.obj;
                voiceManager.notifyCallStatusChange(activeCall);
                break;
            case CounterPathConstants.ENDED_CALL: // terminated call
                Call terminatedCall = (Call) msg.obj;
                voiceManager.notifyTerminatedCall(terminatedCall);
                break;
            case CounterPathConstants.INCOMING_CALL: // incoming call
                Call incomingCall = (Call) msg.obj;
                voiceManager.notifyIncomingCall(incomingCall);
                break;
            case CounterPathConstants.CONNECTION_ERROR: // connection error
                CLog.d(TAG, "Handling CONNECTION_ERROR message from service.");
                Bundle bundle = msg.getData();
                int errorCode;

                // Bundle.getInt returns 0 for a missing key; the licensing and in-call 403 errors
                // carry their code in arg1 instead. An absent, zero or negative code falls back to 2100.
                if (bundle.getInt("authenticationErrorCode") > 0) {
                    errorCode = bundle.getInt("authenticationErrorCode");
                } else {
                    // Fall back to the code in arg1, else a default error code.
                    errorCode = msg.arg1 > 0 ? msg.arg1 : 2100;
                }
                String userMessage;

                // For example, authenticationErrorCode 2103 in the bundle selects the
                // authentication message. A bundle without that key and an arg1 of 0 give 2100,
                // which falls through to the generic message formatted with that code.
                if (errorCode == 2102) {
                    userMessage = context.getString(R.string.counterpath_connection_error);

                } else if (errorCode == 2103) {
                    userMessage = context.getString(R.string.counterpath_authentication_error);

                    // The unexpected-logout checkpoint is logged only when a session that is
                    // already authenticated gets 2103, not when the first login fails.
                    if (getAuthenticationStatus() == AuthenticationStatus.AUTHENTICATED) {
                        ConnectCheckpointHelper.logAppUnexpectedLogoutCheckpoint(bundle);
                    }

                } else if (errorCode == 2105) {
                    userMessage = context.getString(R.string.counterpath_license_key_failure);

                } else {
                    userMessage = context.getString(R.string.generic_login_error_message, errorCode);
                }

                ConnectProviderDialerException exception = new ConnectProviderDialerException(context.getString(R.string.app_name),
                    userMessage, errorCode);
                // Every connection error, whatever its code, ends here by resetting the current
                // user with the exception built above.
                resetCurrentUser(exception);
                break;

            case CounterPathConstants.CONNECTION_STATUS: // connection status
                ConnectionStatus connectionStatus = (ConnectionStatus) msg.obj;
                CLog.d(TAG, "Handling CONNECTION_STATUS message from service with status = " + connectionStatus.name());
                // Starts from the current status so that, when the upgrade below does not apply,
                // the existing authentication status is republished unchanged.
                AuthenticationStatus authenticationStatus = getAuthenticationStatus();

                // If we're connected and we're not already authenticated, publish users!!
                if (connectionStatus == ConnectionStatus.CONNECTED && getAuthenticationStatus() != AuthenticationStatus.AUTHENTICATED) {
                    // Relies on login having stored connectionDetails. The user is built from the
                    // login username and device extension, never from the SSO values.
                    setCurrentUser(new ConnectUser(connectionDetails.getUsername(), connectionDetails.getDeviceExtension()));
                    authenticationStatus = AuthenticationStatus.AUTHENTICATED;
                }

                // Status updates carry no error, so the exception argument is null.
                updateAndPublishStatus(connectionStatus, authenticationStatus, null);
                break;

            case CounterPathConstants.CONNECTED_BLUETOOTH_DEVICE: // bluetooth device connected
                String stringReceived = (String) msg.obj;
                // Stores the device string sent by the service on the PeripheralManager singleton.
                PeripheralManager.getInstance().setCurrentConnectedBluetoothDevice(stringReceived);
                break;
            default:
                CLog.d(TAG, "handleMessage(): Unhandled message type = " + msg.what);
                break;
        }
        // Every branch, the default included, returns true, so the Handler does no further
        // handling of these messages itself.
        return true;
    }

    @Override
    public boolean isUserCurrentlyLoggedIn() {
        return false;
    }
}
