package com.ixravio.careaware.dialer.voice;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.service.TelecomConnection;
import com.ixravio.careaware.dialer.service.TelecomConnectionService;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.PeripheralManager;

/**
 * Used to interact with native Android Telecom API.
 */
public final class TelecomHelper {

    private static final String TAG = TelecomHelper.class.getSimpleName();
    /**
     * This value serves as both the account handle id and the account label.
     */
    private static final String TELECOM_ID = "ConnectVoice";
    /**
     * Together with the package name, this forms the ComponentName of the ConnectionService that
     * backs the account.
     */
    private static final String TELECOM_SERVICE = TelecomConnectionService.class.getCanonicalName();

    /**
     * Private constructor to prevent instantiation.
     */
    private TelecomHelper() {}

    /**
     * Try to register a new PhoneAccount for the current package.
     *
     * @return the registered PhoneAccount, or null if it couldn't be registered.
     */
    public static PhoneAccount registerPhoneAccount() {
        PhoneAccount phoneAccount = null;
        TelecomManager telecomManager = (TelecomManager) ConnectApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);

        // Self-managed phone accounts require API 26. On older systems, or when no TelecomManager
        // is available, nothing is registered and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telecomManager != null) {

            ComponentName componentName = new ComponentName(ConnectApplication.getInstance().getPackageName(), TELECOM_SERVICE);

            PhoneAccountHandle handle = new PhoneAccountHandle(componentName, TELECOM_ID);
            phoneAccount = new PhoneAccount.Builder(handle, TELECOM_ID)
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build();
            telecomManager.registerPhoneAccount(phoneAccount);
            CLog.i(TAG, "Native Telecom Service is registered. Bluetooth headset button press is supported.");
            ConnectCheckpointHelper.logCallBluetoothTelecomCheckpoint(true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CLog.i(TAG, "Native Telecom Service is disabled because device OS isn't compatible. Bluetooth headset button press will be ignored.");
        } else {
            CLog.e(TAG, "Native Telecom Service is not available. Bluetooth headset button press will be ignored.");
        }
        return phoneAccount;
    }

    /**
     * Inform the TelecomManager native API to place an outgoing call.
     *
     * @param call The Call to place.
     */
    public static void placeTelecomManagerCall(Call call) {
        if (isTelecomCompatible()) {

            TelecomManager telecomManager = (TelecomManager) ConnectApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
            Bundle callInfo = new Bundle();
            // getPhoneAccount() is non-null here because isTelecomCompatible() checked it.
            callInfo.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, ConnectApplication.getInstance().getPhoneAccount().getAccountHandle());
            Bundle extra = new Bundle();
            callInfo.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extra);

            // If Telecom does not permit an outgoing call on this account, the call is not placed
            // through Telecom and nothing is logged.
            if (telecomManager != null && telecomManager.isOutgoingCallPermitted(ConnectApplication.getInstance().getPhoneAccount().getAccountHandle())) {
                // The dialled number is taken out of the SIP address and passed as a tel: URI.
                telecomManager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, KeypadUtils.extractNumberFromSipAddress(call.getSipAddress()), null), callInfo);
                CLog.d(TAG, "Placing call via TelecomManager");
            }
        }
    }

    /**
     * Inform the TelecomManager native API that we accepted a new incoming call.
     */
    public static synchronized void addCallToTelecomManager() {
        if (isTelecomCompatible()) {

            TelecomManager telecomManager = (TelecomManager) ConnectApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
            PhoneAccount phoneAccount = ConnectApplication.getInstance().getPhoneAccount();

            if (telecomManager != null && phoneAccount != null) {
                Bundle callInfo = new Bundle();
                // The extras bundle is empty. Telecom then asks the ConnectionService to create
                // the incoming connection.
                telecomManager.addNewIncomingCall(phoneAccount.getAccountHandle(), callInfo);
                CLog.d(TAG, "Adding call to TelecomManager");
            }
        }
    }

    /**
     * Disconnects and destroys the TelecomConnection of the given Connect Call.
     *
     * @param call The Call whose TelecomConnection is removed
     */
    public static void removeCallFromTelecomManager(Call call) {
        // call must be non-null because it is dereferenced before any check.
        TelecomConnection connection = call.getTelecomConnection();

        if (isTelecomCompatible() && connection != null) {
            // The disconnect cause is reported before destroy() releases the connection.
            connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            connection.destroy();
            CLog.d(TAG, "TelecomConnection was destroyed for call: " + call);
        }
    }

    /**
     * Toggle the telecom connection hold state based on current state.
     *
     * @param call The Call to toggle the hold state
     */
    public static synchronized void toggleHoldTelecomConnection(Call call) {

        // call must be non-null because it is dereferenced before any check.
        TelecomConnection connection = call.getTelecomConnection();

        if (isTelecomCompatible() && connection != null) {

            CLog.i(TAG, "Toggle Hold requested for call " + call.toString() + " with state: " + call.getTelecomConnection().getState());

            StringBuilder statusBuilder = new StringBuilder();
            statusBuilder.append("Current calls with their Telecom status: ");

            // This is for diagnostics only. It lists each active call's Telecom state, showing
            // NULL for calls that have no connection.
            for (Call existingCall : ConnectApplication.getInstance().getVoiceManager().getActiveCalls()) {
                statusBuilder.append("\nCall ");
                statusBuilder.append(existingCall.getMasterCallUuid());
                statusBuilder.append(':').append(existingCall.getCallUuid());
                statusBuilder.append(" status: ");
                statusBuilder.append(existingCall.getTelecomConnection() == null ? "NULL" : existingCall.getTelecomConnection().getState());
            }

            CLog.i(TAG, statusBuilder.toString());

            // Only holding and active states are toggled. Any other state, such as dialing or
            // ringing, leaves the connection untouched.
            if (connection.getState() == Connection.STATE_HOLDING) {
                connection.setActive();
                CLog.d(TAG, "TelecomConnection was set active for call: " + call);
            } else if (connection.getState() == Connection.STATE_ACTIVE) {
                connection.setOnHold();
                CLog.d(TAG, "TelecomConnection was set on hold for call: " + call);
            } else {
                CLog.d(TAG, "Toggling TelecomConnection hold was ignored because its state isn't active nor on hold.");
            }
        }
    }

    /**
     * Sets the corresponding TelecomConnection from the Connect Call to ACTIVE, unless it already is.
     *
     * @param telecomConnection The Connect Call's corresponding TelecomConnection to set to ACTIVE
     */
    public static synchronized void setTelecomConnectionActive(TelecomConnection telecomConnection) {

        if (isTelecomCompatible() && telecomConnection != null) {
            // Nothing to do when the connection is already active
            if (telecomConnection.getState() != Connection.STATE_ACTIVE) {
                telecomConnection.setActive();
                CLog.d(TAG, "TelecomConnection was set active for call: " + telecomConnection.getCall());
            }
        }

    }

    /**
     * Set's the TelecomConnection's audio route to match the PeripheralManager route.
     *
     * @param telecomConnection The Connect Call's corresponding TelecomConnection
     */
    public static synchronized void routeTelecomConnectionAudio(Connection telecomConnection) {
        // Earpiece is the default. Any audio device value other than 1 or 2 routes to the
        // earpiece.
        int audioRoute = CallAudioState.ROUTE_EARPIECE;
        switch (PeripheralManager.getInstance().getCurrentAudioDevice()) {
            case PeripheralManager.AudioDevice.SPEAKER:
                audioRoute = CallAudioState.ROUTE_SPEAKER;
                break;
            case PeripheralManager.AudioDevice.BLUETOOTH:
                audioRoute = CallAudioState.ROUTE_BLUETOOTH;
                break;
        }
        // No compatibility check is made here. Callers must pass a non-null connection and run on
        // API 26 or later, where Connection.setAudioRoute exists.
        telecomConnection.setAudioRoute(audioRoute);
        CLog.d(TAG, "TelecomConnection audio route was updated to the current audio device");
    }

    /**
     * Updates specified TelecomConnection audio state with the selected route.
     *
     * @param call           The Call used to get the TelecomConnection to be updated
     * @param selectedAudioRoute The new CallAudioState route
     */
    public static void updateTelecomAudio(Call call, int selectedAudioRoute) {
        if (isTelecomCompatible() && call != null && call.getTelecomConnection() != null) {
            // This invokes the connection's own callback rather than asking Telecom to change
            // route. The state is reported unmuted, with the selected route as the only supported
            // route.
            call.getTelecomConnection().onCallAudioStateChanged(new CallAudioState(false, selectedAudioRoute,
                    selectedAudioRoute));
        }
    }

    /**
     * Checks whether Build Version is API 26 or above (required for the Telecom API to be enabled), if the Bluetooth
     * config is enabled and if the phone account has been registered.
     *
     * @return The decision of whether or not Telecom is enabled and ready to be used.
     */
    public static boolean isTelecomCompatible() {
        // All three conditions must hold. The phone account stays null whenever
        // registerPhoneAccount() skipped registration.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                PeripheralManager.getInstance().isBluetoothConfigEnabled() &&
                ConnectApplication.getInstance().getPhoneAccount() != null;
    }
}
