package com.ixravio.careaware.dialer.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.ixravio.careaware.dialer.activity.CallActivity;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.Connection;
import com.ixravio.careaware.dialer.connection.ConnectionDisplay;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.connection.NetworkManager;
import com.ixravio.careaware.dialer.listener.VoiceUpdateListener;
import com.ixravio.careaware.dialer.model.AppSwitchInfo;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallDirection;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.notification.CallNotificationManager;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.dialer.utils.ArgumentChecker;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.NewRelicEventHelper;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles making, receiving and managing voice calls.
 */
public final class VoiceManager {

    /**
     * These count as missed only for incoming calls whose previous status was RINGING.
     */
    private static final Set<CallStatus> MISSED_CALL_STATUSES = Sets.newHashSet(CallStatus.MISSED,
            CallStatus.HANG_UP_BY_OTHER_PARTY, CallStatus.AUTO_REJECTED);

    /**
     * Any status outside this set counts as ended and can be removed by clearEndedCalls.
     */
    private static final Set<CallStatus> ACTIVE_CALL_STATUSES = Sets.newHashSet(CallStatus.UN_ESTABLISHED,
        CallStatus.RINGING, CallStatus.EARLY_MEDIA, CallStatus.ESTABLISHED, CallStatus.ON_HOLD);

    private static final String TAG = "VoiceManager";

    private static final int END_CALL_BEEP_VOLUME = 100;

    private static final int CALL_RING_BACK_VOLUME = 100;

    /**
     * Listener interface to listen for incoming and data for voice calls.
     */
    private VoiceUpdateListener listener;

    /**
     * Keyed by call UUID. Ended calls remain here until cleanupTerminatedCall or clearEndedCalls
     * removes them.
     */
    private final Map<String, Call> callMap = Maps.newHashMap();

    /**
     * Both fields are reassigned only by setCallPriorities.
     */
    private Call primaryActiveCall;
    private Call secondaryActiveCall;
    /**
     * These are weak references, so the transfer pair does not keep calls alive after they leave
     * callMap. get() may then return null.
     */
    private WeakReference<Call> sourceTransferCall = new WeakReference<>(null);
    private WeakReference<Call> destinationTransferCall = new WeakReference<>(null);

    /**
     * Holds the UUID of the primary call when the transfer started. null means no transfer is in
     * progress.
     */
    private final AtomicReference<String> inTransfer = new AtomicReference<>(null);
    /**
     * Set when a second call or a blind transfer is made during a transfer. While true,
     * cancelTransferIfNecessary keeps the transfer unless forced.
     */
    private final AtomicBoolean callMadeWhenInTransfer = new AtomicBoolean(false);

    private static final int CALL_RECOVERY_DELAY = 3000;
    private final AtomicReference<CallRecoveryState> callRecoveryState =
            new AtomicReference<>(CallRecoveryState.STOPPED);
    /**
     * new Handler() binds to the Looper of the constructing thread, so a VoiceManager must be
     * created on a thread that has one, or construction throws.
     */
    private final Handler voiceStreamStatusHandler = new Handler();
    /**
     * This only records that the recovery delay elapsed. It starts no audio itself.
     */
    private final Runnable connectionLossRunnable = () -> callRecoveryState.set(CallRecoveryState.PLAYING);

    /**
     * A single thread runs the extension-key tasks serially, off the main thread. This is why
     * sendDTMFTone takes no lock on this object.
     */
    private ScheduledExecutorService dialKeysService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture dialKeysFuture = null;
    private final AtomicReference<Call> dialKeysCall = new AtomicReference<>();

    private final Connection connection;

    /**
     * Creates a VoiceManager which handles the business logic surrounding receiving, making, and
     * managing active calls.
     *
     * @param connection Connection object this VoiceManager will be connected to
     */
    public VoiceManager(Connection connection) {
        Preconditions.checkNotNull(connection);
        this.connection = connection;
        CLog.d(TAG, "Voice manager initialized");
    }

    /**
     * Sets VoiceUpdateListener.  Only 1 listener can be assigned to the VoiceManager at a time.
     *
     * @param listener a class implementing the VoiceUpdateListener
     */
    public void setVoiceUpdateListener(VoiceUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Makes a new outgoing call to the specified sipAddress and displayName.
     *
     * @param sipAddress     the address to call by
     * @param displayName    the name to display
     * @param dataServerName the name of the Caller's dataServer
     * @param callAction     the action taken to start the call
     * @param externalPrefix the externalPrefix to be prepended before the number to be dialed
     * @param appSwitchInfo    the data necessary for the SDK to appSwitch to the appropriate application and patient workflow
     * @return boolean value that indicates call began
     */
    public synchronized boolean makeCall(String sipAddress, String displayName, String dataServerName,
                                         CallAction callAction, String externalPrefix, AppSwitchInfo appSwitchInfo) {
        Preconditions.checkArgument(!StringUtils.isEmpty(sipAddress), "Sip Address cannot be empty");
        CLog.d(TAG, "make call called with number " + sipAddress + " with displayName " + displayName
                + " with call action " + callAction);

        // Only the base address is dialed. The extension digits are queued and sent after the call
        // becomes established.
        String baseSipAddress = KeypadUtils.getBaseSipAddress(sipAddress);
        Queue<String> extensionKeys = new LinkedList<>();
        extensionKeys.addAll(KeypadUtils.getExtensionKeys(sipAddress));

        if (ConnectionUtils.getConnectivityDisplayStatus(connection.getConnectionStatus(),
                connection.getAuthenticationStatus()) == ConnectionDisplay.DISPLAY_CONNECTED) {
            // Audio routing is initialized only for the first call. Later calls keep the current
            // route.
            if (getActiveCalls().isEmpty()) {
                PeripheralManager.getInstance().setAudioDevice(PeripheralManager.AudioDevice.BLUETOOTH);
                ConnectCheckpointHelper.logCallBluetoothCheckpoint(
                        PeripheralManager.getInstance().isBluetoothOn(), true);
            }

            // A call can only be made while no other call is still being set up.
            if (areAllCallsEstablished()) {
                Call call;
                String callUuid =  UUID.randomUUID().toString();

                // We are in an established transfer scenario
                Call primaryCall = getPrimaryActiveCall();
                // A call made during a transfer shares the primary call's master UUID and becomes
                // the transfer destination. appSwitchInfo is attached only outside a transfer.
                if (inTransfer.get() != null && primaryCall != null) {
                    callMadeWhenInTransfer.set(true);

                    String masterCallUuid = primaryCall.getMasterCallUuid();
                    call = new Call.Builder(baseSipAddress, callUuid, CallDirection.OUTGOING, masterCallUuid)
                            .withCallStartTime(new Date())
                            .withCallAction(callAction)
                            .withCallerIdDisplay(displayName)
                            .withDataServerName(dataServerName)
                            .withExternalPrefix(externalPrefix)
                            .withExtensionKeys(extensionKeys)
                            .build();
                    sourceTransferCall = new WeakReference<>(primaryCall);
                    destinationTransferCall = new WeakReference<>(call);
                // We are not in an established transfer scenario
                } else {
                    // Clearing both references keeps completeTransfer from acting on a pair left
                    // over from an earlier transfer.
                    sourceTransferCall = new WeakReference<>(null);
                    destinationTransferCall = new WeakReference<>(null);
                    call = new Call.Builder(baseSipAddress, callUuid, CallDirection.OUTGOING)
                            .withCallStartTime(new Date())
                            .withCallAction(callAction)
                            .withCallerIdDisplay(displayName)
                            .withDataServerName(dataServerName)
                            .withExternalPrefix(externalPrefix)
                            .withAppSwitchInfo(appSwitchInfo)
                            .withExtensionKeys(extensionKeys)
                            .build();
                }
                CLog.d(TAG, String.format("Making call inTransfer: %b, call %s", inTransfer.get(), call));
                makeCall(call);
                ConnectCheckpointHelper.logOutgoingCallInitiatedCheckpoint(call);
                return true;
            } else {
                CLog.w(TAG, "Unable to make a call since there is/are already active call present." +
                        " Number of calls: " + getActiveCalls().size());
            }
        } else {
            CLog.w(TAG, "Attempted to make a call to " + sipAddress + " when connection is not connected");
        }
        return false;
    }

    private void makeCall(Call call) {
        String displayName = call.getCallerIdDisplay();
        // With no display name, retrieveCallerInformation always takes the directory-lookup path.
        if (TextUtils.isEmpty(displayName)) {
            retrieveCallerInformation(call);
        }
        // The call is added to callMap before the connection is asked to dial, so it is already
        // counted and ranked when its status changes arrive.
        callMap.put(call.getCallUuid(), call);
        connection.makeCall(call);

        // Place background call on hold
        Call secondaryCall = getSecondaryActiveCall();
        // Only an established background call is put on hold. A ringing or already-held call is
        // left as it is.
        if (secondaryCall != null && secondaryCall.getCallStatus() == CallStatus.ESTABLISHED) {
            CLog.d(TAG, "Putting background call on hold: " + secondaryCall);
            toggleHoldCall(secondaryCall, true);
        } else {
            CLog.d(TAG, "There is either no secondary call or it isn't established: " + secondaryCall);
        }

        // Begin Tracking network connection in case of drops
        NetworkManager.getInstance().registerNetworkListener(call);

        //No need to wait for status change to establish as we will add to call history exactly what is dialed from the dialer.
        CallHistoryDAO.getInstance().addCallRecord(new CallRecord(call));

        // Log with Telecom Manager
        TelecomHelper.placeTelecomManagerCall(call);
    }

    /**
     * Each run polls one group from the queue and sends its characters as key codes built as
     * "KEYCODE_" + character, so "12" sends KEYCODE_1 then KEYCODE_2; '*' and '#' send
     * KEYCODE_STAR and KEYCODE_POUND. Runs are spaced 2 seconds apart, starting 2 seconds after
     * scheduling.
     */
    private void sendExtensionKeys(Call call) {
        // Type the outgoing digits after the initial connection.
        dialKeysFuture = dialKeysService.schedule(() -> {
            String key = call.getExtensionKeys().poll();
            if (key != null && !key.isEmpty()) {
                char[] keys = key.toCharArray();
                for (char dtmfCharacter : keys) {
                    sendDTMFTone(call, KeyEvent.keyCodeFromString(dtmfCharacter == '*' ? "KEYCODE_STAR"
                            : dtmfCharacter == '#' ? "KEYCODE_POUND" : "KEYCODE_" + dtmfCharacter), true);
                }
            }
            // The chain stops once the queue is empty (poll gives null) or the call leaves
            // ESTABLISHED. An empty group sends nothing but still schedules the next run.
            // dialKeysFuture always holds the latest run, so cancelling it stops the chain.
            if (key != null && call.getCallStatus().equals(CallStatus.ESTABLISHED)) {
                sendExtensionKeys(call);
            }
        }, 2L, TimeUnit.SECONDS);
    }

    /**
     * Accepts an incoming call.
     *
     * @param call the call that will be accepted
     * @return true if call was accepted
     */
    public synchronized boolean acceptCall(Call call) {
        ArgumentChecker.checkNotNull(call);

        if (ConnectionUtils.getConnectivityDisplayStatus(connection.getConnectionStatus(),
                connection.getAuthenticationStatus()) == ConnectionDisplay.DISPLAY_CONNECTED) {

            // Place background call on hold
            Call secondaryCall = getSecondaryActiveCall();
            if (secondaryCall != null && secondaryCall.getCallStatus() == CallStatus.ESTABLISHED) {
                CLog.d(TAG, "Putting background call on hold: " + secondaryCall);
                toggleHoldCall(secondaryCall, true);
            } else {
                CLog.d(TAG, "There is either no secondary call or its not is established state: " + secondaryCall);
                // Only launch this if the app is in the foreground
                if (ConnectApplication.getInstance().isAppInForeground()) {
                    // The flag passed to buildIntent is true when more than one call is active.
                    Intent intent = CallActivity.buildIntent(ConnectApplication.getInstance(), getActiveCalls().size() > 1);
                    ConnectApplication.getInstance().startActivity(intent);
                }
            }

            // Make sure microphone is not muted
            PeripheralManager.getInstance().setMicrophoneMute(false);
            ConnectCheckpointHelper.logCallMicrophoneMuteCheckpoint(false, true);

            CLog.d(TAG, "Accepting call: " + call);
            connection.acceptCall(call);
            ConnectCheckpointHelper.logIncomingCallAnsweredCheckpoint(call);
            return true;
        }
        CLog.w(TAG, "Attempted to accept a call when there is no connection. Call UUID: " + call.getCallUuid());
        return false;
    }

    /**
     * Ends the call specified.
     *
     * @param call the that hangs up call and sets the ending call status.
     * @param endingCallStatus   the ending call status
     */
    public synchronized void endCall(Call call, CallStatus endingCallStatus) {
        ArgumentChecker.checkNotNull(call);
        // This only logs the cancellation. The transfer state itself is cleared in
        // notifyTerminatedCall, and only for calls held in callMap.
        if (isInTransfer()) {
            // Since blind transfers can only occur from a source call, use the call provided
            // to endCall as the source call for logging.
            ConnectCheckpointHelper.logCallTransferCancelledCheckpoint(call);
        }

        // The ending status is set before the connection is told, so termination handling sees it.
        // AUTO_REJECTED, for example, is one of the missed-call statuses.
        call.updateCallStatus(endingCallStatus);
        // The UI will continue to be updated on call status change based on the call object status.
        connection.endCall(call);
        CLog.d(TAG, "Ending call " + call);
    }

    /**
     * Completes a transferred call.
     */
    public synchronized void completeTransfer() {
        Call sourceCall = sourceTransferCall.get();
        Call destinationCall = destinationTransferCall.get();
        if (sourceCall != null && destinationCall != null) {
            connection.transferCall(destinationCall, sourceCall);
            CLog.d(TAG, "Complete transfer called with destination call " + destinationCall + ", and source call " + sourceCall);
            ConnectCheckpointHelper.logCallTransferCompletedCheckpoint(sourceCall, destinationCall, sourceCall.getCallUuid());
        }
        // The transfer state ends even when one side was already gone and nothing was transferred.
        inTransfer.set(null);
    }

    /**
     * Returns the whether hold should be enabled.
     */
    public synchronized boolean shouldHoldBeEnabled() {
        // Also true when there are no active calls.
        return Iterables.all(getActiveCalls(), call -> call.getCallStatus() == CallStatus.ESTABLISHED
                || call.getCallStatus() == CallStatus.ON_HOLD);
    }

    /**
     * Places a call on hold or retrieves the call depending on the current status of the call.
     *
     * @param call   the call that will be either placed on hold or retrieved
     * @param sentFromNotification whether or not the call was sent from the notification
     */
    public synchronized void toggleHoldCall(Call call, boolean sentFromNotification) {
        Preconditions.checkNotNull(call);
        TelecomHelper.toggleHoldTelecomConnection(call);
        if (call.getCallStatus() == CallStatus.ESTABLISHED) {
            CLog.d(TAG, "Putting call on hold " + call);
            connection.holdCall(call);
            ConnectCheckpointHelper.logCallHoldCheckpoint(call, sentFromNotification);
        } else if (call.getCallStatus() == CallStatus.ON_HOLD) {
            CLog.d(TAG, "Putting call on resume " + call);
            connection.unHoldCall(call);
            ConnectCheckpointHelper.logCallHoldCheckpoint(call, sentFromNotification);
        } else {
            CLog.t(TAG,
                    "Toggle of call hold is ignored because it wasn't in the correct call status"
                            + call.getCallStatus());
        }
    }

    /**
     * Sends a specified DTMF tone to the given call.
     *
     * @param call           The call to send the digit to
     * @param keyCode        The key code of the DTMF tone to send
     * @param isDialerDigits flag passed on to the connection along with the tone
     */
    public void sendDTMFTone(Call call, int keyCode, boolean isDialerDigits) {
        Preconditions.checkNotNull(call);
        if (ConnectionUtils.getConnectivityDisplayStatus(connection.getConnectionStatus(),
                connection.getAuthenticationStatus()) == ConnectionDisplay.DISPLAY_CONNECTED) {
            CLog.d(TAG, "Sending DTMF character: " + keyCode);
            connection.sendDTMFTone(call, keyCode, isDialerDigits);
        } else {
            CLog.w(TAG, "Attempted to send a DTMF when the connection is not connected. Call UUID: "
                    + call.getCallUuid());
        }
    }

    /**
     * Gets a list of current active phone calls.
     *
     * @return a list of current pending or incomplete phone calls.
     */
    public synchronized List<Call> getActiveCalls() {
        // Returns an unmodifiable snapshot. Later changes to callMap are not reflected in it.
        Iterable<Call> calls = Iterables.filter(callMap.values(),
                call -> call != null && ACTIVE_CALL_STATUSES.contains(call.getCallStatus()));
        return Collections.unmodifiableList(Lists.newArrayList(calls));
    }

    /**
     * Gets a list of all current phone calls.
     *
     * @return a list of current phone calls.
     */
    public synchronized List<Call> getCallList() {
        return Collections.unmodifiableList(Lists.newArrayList(callMap.values()));
    }

    /**
     * Gets the Primary Call in the call screen.
     */
    public Call getPrimaryActiveCall() {
        return primaryActiveCall;
    }

    /**
     * Gets the Secondary Call in the call screen.
     */
    public Call getSecondaryActiveCall() {
        return secondaryActiveCall;
    }

    /**
     * Determines if all current active calls have been established.
     *
     * @return true if current calls have been answer, false if any of the calls are still ringing
     */
    private synchronized boolean areAllCallsEstablished() {
        for (Call call : getActiveCalls()) {
            switch (call.getCallStatus()) {
                case UN_ESTABLISHED:
                case RINGING:
                case EARLY_MEDIA:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns the call associated with the specified call UUID, if possible.
     *
     * @param callUuid the callUuid identifying the call
     * @return the call if found, or null if not found
     */
    public synchronized Call getCurrentActiveCallById(String callUuid) {
        // Returns null when the UUID matches only an ended call.
        return Iterables.tryFind(getActiveCalls(), call -> call != null && call.getCallUuid().equals(callUuid)).orNull();
    }

    /**
     * Sets the VoIP call as incoming.
     *
     * @param incomingCall The sent over VoIP information necessary to make a call
     */
    public synchronized void notifyIncomingCall(Call incomingCall) {
        // Initialize audio routing when this is the first active call.
        if (getActiveCalls().isEmpty()) {
            PeripheralManager.getInstance().setAudioDevice(PeripheralManager.AudioDevice.BLUETOOTH);
            ConnectCheckpointHelper.logCallBluetoothCheckpoint(
                    PeripheralManager.getInstance().isBluetoothOn(), true);
        }

        retrieveCallerInformation(incomingCall);

        // The record is added before the accept-or-reject decision, so auto-rejected calls also
        // appear in history.
        CallHistoryDAO.getInstance().addCallRecord(new CallRecord(incomingCall));

        ConnectCheckpointHelper.logIncomingCallReceivedCheckpoint(incomingCall);

        // If a call has already existed and ended, remove it.
        clearEndedCalls();
        // If another call is in progress (other than the incoming call), reject the incoming call
        // and make it look like a missed call
        if (!getActiveCalls().isEmpty() && (getActiveCalls().size() >= 2 || !areAllCallsEstablished())) {
            CLog.w(TAG, "There are 2 active calls in progress or there is an unestablished call.  Rejecting this incoming call from: "
                + incomingCall.getSipAddress());
            // The rejected call never enters callMap, but it is still registered for network
            // tracking below.
            endCall(incomingCall, CallStatus.AUTO_REJECTED);
        // If neither of the previous conditions for automatic rejection are met, accept
        // call and handle it
        } else {
            // Any incoming call that is accepted cancels a pending transfer.
            setInTransfer(false);
            CLog.d(TAG, "Incoming call: " + incomingCall);
            // The call must be in callMap before setCallPriorities, or it cannot be ranked.
            callMap.put(incomingCall.getCallUuid(), incomingCall);
            CallNotificationManager.getInstance().playCallRingAndVibrate();
            CallNotificationManager.getInstance().createOrUpdateCallNotification(incomingCall);
            setCallPriorities();
            if (listener != null) {
                listener.onIncomingCall(incomingCall);
            }

            // It is not recommended to launch an activity from the background, so this is here exclusively for older devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Intent intent = CallActivity.buildIntent(ConnectApplication.getInstance(), getActiveCalls().size() > 1);
                ConnectApplication.getInstance().startActivity(intent);
            }
            connection.sendRingingResponse(incomingCall);

            TelecomHelper.addCallToTelecomManager();
        }

        // Begin Tracking network connection in case of drops
        NetworkManager.getInstance().registerNetworkListener(incomingCall);
    }

    /**
     * Removes the call as terminated.
     *
     * @param call The sent over VoIP information necessary to make a call
     */
    public synchronized void notifyTerminatedCall(Call call) {
        CLog.d(TAG, "Terminating call: " + call);
        Preconditions.checkNotNull(call);

        // Only calls this manager tracks can end the transfer state.
        if (callMap.containsKey(call.getCallUuid())) {
            inTransfer.set(null);
        }

        CallHistoryDAO.getInstance().updateCallRecord(new CallRecord(call));

        // A call is at most one side of the transfer, so only one reference is cleared.
        if (call.equals(sourceTransferCall.get())) {
            sourceTransferCall = new WeakReference<>(null);
        } else if (call.equals(destinationTransferCall.get())) {
            destinationTransferCall = new WeakReference<>(null);
        }

        if (getCallList().contains(call)) {
            CallNotificationManager.getInstance().stopCallRingAndVibrate();
            stopCallRecoveryMedia();
            if (listener != null) {
                listener.onActiveCallStatusChange(call);
            }
            Handler handler = new Handler(Looper.getMainLooper());

            // Wait 1 second so late notifications can be processed correctly.
            handler.postDelayed(() -> cleanupTerminatedCall(call), 1000);
        }

        // An incoming call counts as missed only when it ends in a missed-call status straight
        // after RINGING. For example, a ringing call the caller hangs up.
        if (call.getCallDirection() == CallDirection.INCOMING && MISSED_CALL_STATUSES.contains(call.getCallStatus())
                && call.getPreviousCallStatus() == CallStatus.RINGING) {
            CallNotificationManager.getInstance().createMissedCallNotification(call);
            // Beep in the remaining call when a call was missed during it
            if (!getActiveCalls().isEmpty()) {
                PeripheralManager.getInstance()
                        .playFiniteTone(AudioManager.STREAM_VOICE_CALL, END_CALL_BEEP_VOLUME, ToneGenerator.TONE_CDMA_PIP);
            }
        } else {
            // Stop the ringback clicks if they are playing
            PeripheralManager.getInstance().stopFiniteTone();
            PeripheralManager.getInstance()
                    .playTone(AudioManager.STREAM_VOICE_CALL, END_CALL_BEEP_VOLUME, ToneGenerator.TONE_PROP_BEEP2, false);
        }
        NetworkManager.getInstance().unregisterNetworkListener(call);

        ConnectCheckpointHelper.logCallEndedCheckpoint(call);
        NewRelicEventHelper.recordCallEndedEvent(call);
    }

    /**
     * Runs on the main looper after the delay, so the Handler created below is bound to the main
     * thread.
     */
    private synchronized void cleanupTerminatedCall(Call call) {
        CLog.d(TAG, "Removing call with UUID: " + call.getCallUuid());
        callMap.remove(call.getCallUuid());
        TelecomHelper.removeCallFromTelecomManager(call);
        cancelDialingKeys();

        setCallPriorities();
        // Resume the primary call if it is on hold after this call was hung up by the user
        if (call.getCallStatus() == CallStatus.HANG_UP_BY_SELF) {
            if (primaryActiveCall != null && primaryActiveCall.getCallStatus() == CallStatus.ON_HOLD) {
                toggleHoldCall(primaryActiveCall, true);
            }
        }

        if (listener != null) {
            listener.onCallTermination(call);
        }

        // With no calls left, audio route, mute and notification are reset, and the defaults are
        // logged.
        if (getActiveCalls().isEmpty()) {
            PeripheralManager.getInstance().setAudioDevice(PeripheralManager.AudioDevice.BLUETOOTH);
            PeripheralManager.getInstance().setMicrophoneMute(false);

            // We can assume we reverted to the default state when this call is no longer present
            ConnectCheckpointHelper.logCallBluetoothCheckpoint(
                    PeripheralManager.getInstance().isBluetoothOn(), true);
            ConnectCheckpointHelper.logCallSpeakerphoneCheckpoint(false, true);
            ConnectCheckpointHelper.logCallMicrophoneMuteCheckpoint(false, true);
            CallNotificationManager.getInstance().removeCallNotification();
        } else if (getActiveCalls().size() == 1) {
            // Since there is only 1 call, we can assume that the current scenario has
            // either resolved an incoming call scenario or a v2 scenario.
            Call activeCall = getActiveCalls().get(0);

            // In the case where there are 2 ringing calls present, we want to make sure
            // the ringing is running on the existing call for a few secs.
            if (activeCall.getCallStatus() == CallStatus.RINGING && activeCall.getCallDirection() == CallDirection.INCOMING) {
                CLog.d(TAG, "Scheduling the ringing for 2sec, since there is still an active ringing call.");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The state is checked again after 2000 ms, because the remaining call may
                        // have been answered or ended meanwhile.
                        if (getActiveCalls().size() == 1) {
                            Call activeCall = getActiveCalls().get(0);
                            if (activeCall.getCallStatus() == CallStatus.RINGING && activeCall.getCallDirection() == CallDirection.INCOMING) {
                                CLog.d(TAG, "Running the ringing since there is still an active ringing call.");
                                CallNotificationManager.getInstance().playCallRingAndVibrate();
                            } else {
                                CallNotificationManager.getInstance().createOrUpdateCallNotification(activeCall);
                            }
                        }
                    }
                }, 2000L);
                // The notification is updated right away, while the ringing resumes only after the
                // delay.
                CallNotificationManager.getInstance().createOrUpdateCallNotification(activeCall);
            } else {
                CallNotificationManager.getInstance().createOrUpdateCallNotification(activeCall);
            }
        }

        PeripheralManager.getInstance().wakeScreen();
    }

    private void cancelDialingKeys() {
        if (dialKeysFuture != null) {
            dialKeysFuture.cancel(true);
            // Clearing the call lets the next call that becomes established send its own extension
            // keys.
            dialKeysCall.set(null);
        }
    }

    /**
     * Removes every entry whose status is not active, including calls still waiting for their
     * delayed cleanup. That later removal then finds nothing.
     */
    private void clearEndedCalls() {
        CLog.d(TAG, "Removing ended calls to make room for incoming call");
        Iterables.removeIf(callMap.entrySet(), entry -> entry != null
                && !ACTIVE_CALL_STATUSES.contains(entry.getValue().getCallStatus()));
    }


    /**
     * Handles a status change of a call.
     *
     * @param call The changed call
     */
    public synchronized void notifyCallStatusChange(Call call) {
        CLog.d(TAG, "Status change for call: " + call);
        Preconditions.checkNotNull(call);

        // Priorities are recomputed first, so the notification below reflects the new status.
        setCallPriorities();
        CallHistoryDAO.getInstance().updateCallRecord(new CallRecord(call));

        CallNotificationManager.getInstance().stopCallRingAndVibrate();

        Call activeCall = getPrimaryActiveCall();
        if (activeCall != null) {
            CallNotificationManager.getInstance().createOrUpdateCallNotification(activeCall);
            // This is the transition from ringing or early media into an established call.
            if ((call.getPreviousCallStatus() == CallStatus.RINGING
                    || call.getPreviousCallStatus() == CallStatus.EARLY_MEDIA)
                    && call.getCallStatus() == CallStatus.ESTABLISHED) {

                if (call.getCallDirection() == CallDirection.INCOMING) {
                    PeripheralManager.getInstance().setMicrophoneMute(false);
                    ConnectCheckpointHelper.logCallMicrophoneMuteCheckpoint(false, true);
                } else {
                    ConnectCheckpointHelper.logOutgoingCallAnsweredCheckpoint(call);
                }
            }

            // Force launch the call screen when an outgoing call is in the un-established state
            if (call.getCallStatus() == CallStatus.UN_ESTABLISHED && call.getCallDirection() == CallDirection.OUTGOING) {
                Intent intent = CallActivity.buildIntent(ConnectApplication.getInstance(), getActiveCalls().size() > 1);
                ConnectApplication.getInstance().startActivity(intent);
            }

            // If making an outbound call, play ringback tone
            if (call.getCallDirection() == CallDirection.OUTGOING && (call.getCallStatus() == CallStatus.RINGING)) {
                PeripheralManager.getInstance()
                        .playTone(AudioManager.STREAM_VOICE_CALL, CALL_RING_BACK_VOLUME, ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
            } else {
                // Stop the ringback clicks if they are playing
                PeripheralManager.getInstance().stopTone(AudioManager.STREAM_VOICE_CALL);
            }

            if (listener != null) {
                listener.onActiveCallStatusChange(call);
            }
        } else {
            CLog.w(TAG, "Primary call is null here.");
            CallNotificationManager.getInstance().createOrUpdateCallNotification(call);
        }
    }

    /**
     * Prioritizes active calls and assigns them to currentActiveCall and secondaryCall.
     */
    private void setCallPriorities() {
        Call currentActiveCall = null;
        Call secondaryCall = null;

        for (Call call : callMap.values()) {
            CLog.d(TAG, "Processing Call: " + call);
            switch (call.getCallStatus()) {
                case UN_ESTABLISHED:
                case RINGING:
                case EARLY_MEDIA:
                    if (secondaryCall == null) {
                        secondaryCall = currentActiveCall;
                    } else if (currentActiveCall != null) {
                        secondaryCall = currentActiveCall;
                    }
                    currentActiveCall = call;
                    break;
                case ESTABLISHED:
                    // If Existing Current call is not in Established state, then no need to compare.
                    if (currentActiveCall == null) {
                        CLog.d(TAG, "currentActiveCall is null. Assigning Established call to currentActiveCall");
                        currentActiveCall = call;
                        TelecomHelper.setTelecomConnectionActive(call.getTelecomConnection());
                        // The call whose extension keys were started is kept, so each established
                        // call starts sending its own keys once. It is cleared by
                        // cancelDialingKeys, which runs on every call cleanup.
                        if (!call.equals(dialKeysCall.getAndSet(call))) {
                            sendExtensionKeys(call);
                        }
                        break;
                    } else if (currentActiveCall.getCallStatus() != CallStatus.RINGING &&
                            currentActiveCall.getCallStatus() != CallStatus.EARLY_MEDIA &&
                            currentActiveCall.getCallStatus() != CallStatus.UN_ESTABLISHED) {
                        // We compare the Established calls here to pick one of them as current active and other as secondary
                        if (call.getCallStartTime().getTime() >= currentActiveCall.getCallStartTime().getTime()) {
                            CLog.d(TAG, "call's start time is higher that currentActiveCall's start time");
                            secondaryCall = currentActiveCall; // secondary call to carry other established call
                            currentActiveCall = call;
                        } else {
                            secondaryCall = call;
                        }
                    } else {
                        secondaryCall = call;
                    }
                    break;
                case ON_HOLD:
                    // callMap.size() also counts ended calls still waiting for their delayed
                    // cleanup, so a single held call can land in the secondary slot while such an
                    // entry remains.
                    if (callMap.size() > 1) {
                        if (secondaryCall == null) {
                            secondaryCall = call;
                        } else {
                            if (call.getCallStartTime().getTime() >= secondaryCall.getCallStartTime().getTime()) {
                                currentActiveCall = call;
                            } else {
                                currentActiveCall = secondaryCall;
                                secondaryCall = call;
                            }
                        }
                    } else {
                        // When there is only one on hold call from the beginning, that will become the current active call
                        currentActiveCall = call;
                    }
                    break;
                // Calls that were transferred or hung up remotely still take the primary slot, so
                // a call in one of these states stays primary until cleanupTerminatedCall removes
                // it from callMap.
                case TRANSFERRED_BY_SELF:
                case TRANSFERRED_REMOTELY:
                case HANG_UP_BY_OTHER_PARTY:
                    currentActiveCall = call;
                    break;
                default:
                    CLog.d(TAG, "setCallPriorities:: Unknown call status: " + call.getCallStatus());
                    break;
            }
        }

        // HashSet accepts null and ignores order. If both calls are on hold and the pair is
        // unchanged, swapped roles are discarded and the previous order is kept.
        Set<Call> oldPrimaryCalls = Sets.newHashSet(primaryActiveCall, secondaryActiveCall);
        Set<Call> newPrimaryCalls = Sets.newHashSet(currentActiveCall, secondaryCall);

        // If we're Holding a call from v2 and a new call comes in, that new call will become the currentActiveCall
        // and the previous v2 call will become the secondaryCall. In this case we do NOT want to change the ordering
        // until one of those 2 calls is resumed.
        if (currentActiveCall != null && secondaryCall != null
                && currentActiveCall.getCallStatus() == CallStatus.ON_HOLD && secondaryCall.getCallStatus() == CallStatus.ON_HOLD
                && oldPrimaryCalls.equals(newPrimaryCalls)) {
            CLog.d(TAG, "Both calls are on hold, not resetting primary and secondary calls.");
        } else {
            CLog.d(TAG, "currentActiveCall: " + currentActiveCall + " \n secondaryCall: " + secondaryCall);
            primaryActiveCall = currentActiveCall;
            secondaryActiveCall = secondaryCall;
        }
    }

    /**
     * Toggles the speakerphone.
     */
    public synchronized void toggleSpeakerphone() {
        // Without an active call nothing is toggled.
        if (!getActiveCalls().isEmpty()) {
            CLog.d(TAG, "Active call present. Toggling speaker");
            PeripheralManager.getInstance().toggleSpeaker();
            ConnectCheckpointHelper.logCallSpeakerphoneCheckpoint(
                    PeripheralManager.getInstance().isSpeakerOn(), false);
        } else {
            CLog.d(TAG, "No active call. Ignoring call to toggle speaker.");
        }
    }

    /**
     * Toggles bluetooth.
     */
    public synchronized void toggleBluetooth() {
        if (!getActiveCalls().isEmpty()) {
            CLog.d(TAG, "Active call present. Toggling bluetooth");
            PeripheralManager.getInstance().toggleBluetooth();
            ConnectCheckpointHelper.logCallBluetoothCheckpoint(
                    PeripheralManager.getInstance().isBluetoothOn(), false);
        } else {
            CLog.d(TAG, "No active call. Ignoring call to toggle bluetooth.");
        }
    }


    /**
     * Sets the microphone to mute, retaining current call state.
     *
     * @param isMuted whether or not microphone should be muted
     * @return if microphone mute was successfully set
     */
    public synchronized boolean setMicrophoneMute(boolean isMuted) {
        // false tells the caller the mute state was not changed.
        if (!getActiveCalls().isEmpty()) {
            CLog.d(TAG, "Active call present.  Setting microphone to mute");
            PeripheralManager.getInstance().setMicrophoneMute(isMuted);
            ConnectCheckpointHelper.logCallMicrophoneMuteCheckpoint(isMuted, false);
            return true;
        } else {
            CLog.d(TAG, "No active call. Ignoring call to set microphone to mute.");
            return false;
        }
    }

    /**
     * @return true if overlay service is in the middle of a transfer, false otherwise
     */
    public synchronized boolean isInTransfer() {
        return inTransfer.get() != null;
    }

    /**
     * @return true if the call made during transfer action should be retrieved, false otherwise
     */
    public synchronized boolean canRetrieveCallDuringTransfer() {
        return callMadeWhenInTransfer.get();
    }

    /*
     * Performs a blind transfer to the specified sip address.
     *
     * @param sipAddress the sip address for a successful blind transfer
     *
     * @return boolean value that indicates whether a call can be made
     */
    public boolean blindTransfer(String sipAddress) {
        // Requires a connected state, no call still being set up, and a non-empty address.
        if (StringUtils.isEmpty(sipAddress) || !areAllCallsEstablished()
                || ConnectionUtils.getConnectivityDisplayStatus(connection.getConnectionStatus(),
                connection.getAuthenticationStatus()) != ConnectionDisplay.DISPLAY_CONNECTED) {
            CLog.w(TAG, "Attempted to make a call to " + sipAddress + " when connection is not connected");
            return false;
        }

        Call call = getPrimaryActiveCall();
        CLog.d(TAG, "blind transfer from call " + call + " called to sipAddress " + sipAddress);
        // A blind transfer needs a transfer already started by setInTransfer and a primary call.
        if (inTransfer.get() != null && call != null) {
            callMadeWhenInTransfer.set(true);
            connection.blindTransferCall(primaryActiveCall, sipAddress);
            ConnectCheckpointHelper.logCallBlindTransferCompletedCheckpoint(call,
                    sipAddress, call.getCallUuid());
            return true;
        }
        return false;
    }

    /**
     * Sets the current state of the transfer operation to be in-transfer.
     * The transfer button is active when the transfer is not in-progress or if
     * a call has been made during the transfer procedure.
     *
     * @param inTransfer the current state of whether the overlay service is in-transfer
     */
    synchronized void setInTransfer(boolean inTransfer) {
        Call call;
        // A transfer can start only from an existing primary call. Otherwise the request leaves
        // the transfer off.
        if (inTransfer && (call = primaryActiveCall) != null) {
            this.inTransfer.set(call.getCallUuid());
            ConnectCheckpointHelper.logCallTransferPressedCheckpoint(call);
        } else {
            this.inTransfer.set(null);
        }

        // There must be a second call present if there is an in-progress transfer.
        callMadeWhenInTransfer.set(inTransfer && getActiveCalls().size() > 1);
    }

    public synchronized void cancelTransferIfNecessary(boolean force) {
        // Without force, a transfer that already has a second call is kept.
        if (!callMadeWhenInTransfer.get() || force) {
            // This should reset the transfer button to inactive without resetting transfer status of an active transfer.
            setInTransfer(false);
        }
    }

    public synchronized void initiateCallTransfer(Context context) {
        Preconditions.checkNotNull(context);
        Call currentCall = getPrimaryActiveCall();
        CLog.d(TAG, "Transfer button pressed when on single active call");
        if (currentCall != null) {
            // Only an established call is put on hold. Toggling a held call would resume it.
            if (currentCall.getCallStatus() == CallStatus.ESTABLISHED) {
                toggleHoldCall(currentCall, true);
            }
            setInTransfer(true);
            context.startActivity(DialerActivity.buildIntent(context));
        }
    }

    /**
     * Marks the call recovery mediaPlayer to play after a predetermined delay
     */
    synchronized void playCallRecoveryMedia() {
        // The state check means repeated calls during the 3000 ms delay, or after PLAYING is
        // reached, post nothing more.
        if (callRecoveryState.get() == CallRecoveryState.STOPPED) {
            callRecoveryState.set(CallRecoveryState.POSTED);
            voiceStreamStatusHandler.postDelayed(connectionLossRunnable, CALL_RECOVERY_DELAY);
        }
    }

    /**
     * Stops the call recovery mediaPlayer from playing if it is in the Queue
     */
    synchronized void stopCallRecoveryMedia() {
        // Going back to STOPPED and removing the pending runnable means the next
        // playCallRecoveryMedia starts a fresh full delay.
        callRecoveryState.set(CallRecoveryState.STOPPED);
        voiceStreamStatusHandler.removeCallbacks(connectionLossRunnable);
        PeripheralManager.getInstance().stopMedia(AudioManager.STREAM_VOICE_CALL);
    }

    private void retrieveCallerInformation(Call call) {
        // Same sip domain as the logged in user and a known display name: no lookup needed
        if (CommonUtils.isSameAsLoggedInUserSipDomain(call.getSipDomain())
                && !StringUtils.isEmpty(call.getCallerIdDisplay())) {
            updateCallInformation(call);
            return;
        }

        // Otherwise look the caller up in the directory.
        ListenableFuture<DirectorySearchResponse> userAttributesFuture = RequestCache.getUserInfo(
            new SipAddress(call.getSipAddress()));
        // The callback runs on the main executor, after this method has returned.
        Futures.addCallback(userAttributesFuture, new FutureCallback<DirectorySearchResponse>() {
            @Override
            public void onSuccess(DirectorySearchResponse directorySearchResponse) {
                // A null response leaves the call's name unchanged.
                if (directorySearchResponse != null) {
                    call.updateCallerNameAndDataServerName(directorySearchResponse);
                    CLog.d(TAG, "Updated call object with name and data server name: " + call);
                    updateCallInformation(call);
                } else {
                    CLog.d(TAG, "No contact name found for sipAddress " + call.getSipAddress() +
                            ". Setting text to an empty string");
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, "Contact name failed to set. Error: " + throwable);
            }
        }, ContextCompat.getMainExecutor(ConnectApplication.getInstance()));
    }

    /**
     * History is always updated. The UI and listener are updated only while the call is still
     * active.
     */
    private void updateCallInformation(Call call) {
        CallHistoryDAO.getInstance().updateCallRecord(new CallRecord(call));
        if (getActiveCalls().contains(call)) {
            Call primaryCall = getPrimaryActiveCall();
            if (primaryCall != null) {
                CallNotificationManager.getInstance().createOrUpdateCallNotification(primaryCall);
                if (listener != null) {
                    listener.onActiveCallStatusChange(call);
                }
            } else {
                CLog.w(TAG, "Primary call is null here.");
                CallNotificationManager.getInstance().createOrUpdateCallNotification(call);
            }
        }
    }

    /**
     * STOPPED moves to POSTED when the delay is queued, then to PLAYING when it elapses.
     * stopCallRecoveryMedia returns any state to STOPPED.
     */
    enum CallRecoveryState {
        STOPPED, POSTED, PLAYING
    }
}
