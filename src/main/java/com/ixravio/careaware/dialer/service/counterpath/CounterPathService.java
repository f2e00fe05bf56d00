/*
 * Runs a bound Android service that carries out SIP calling through the SDK. Clients bind through
 * the IVoiceService stub, subscribe Messengers, and send login, call, hold, transfer, DTMF and
 * audio commands. Login must come first, because it builds the phone, account and conversation API
 * that the call commands rely on; logout tears them down. handleMessage, the Handler.Callback
 * given to the SDK handlers, receives event Messages, finds each conversation's Call through
 * callToSipCallBiMap, updates call status and forwards the result to every subscribed Messenger.
 * Outgoing and incoming calls enter the map when they are created and leave it only on ENDED_CALL.
 */
package com.ixravio.careaware.dialer.service.counterpath;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.ixravio.careaware.dialer.connection.ConnectionDetails;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.connection.SipConfigurationManager;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallDirection;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.model.VQStats;
import com.ixravio.careaware.dialer.service.IVoiceService;
import com.ixravio.careaware.dialer.service.counterpath.handler.CounterPathAccountHandler;
import com.ixravio.careaware.dialer.service.counterpath.handler.CounterPathConversationHandler;
import com.ixravio.careaware.dialer.service.counterpath.handler.CounterPathPhoneHandler;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.TelecomHelper;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipAudio;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipAudioAndroid;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.handler.SipAudioHandler;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.handler.SipPhoneHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Audio;
import com.counterpath.sdk.pb.Conversation;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implements Handler.Callback so handleMessage can serve as a Handler's callback; its return value
 * tells the Handler whether the message was handled.
 */
public class CounterPathService extends Service implements Handler.Callback {
    private static final String TAG = CounterPathService.class.getSimpleName();
    // Codec ids in preference order, highest priority first
    private static final List<Integer> PREFERRED_CODECS = Arrays.asList(
            -926302099,
            163013019,
            -1404689072,
            -1191580909,
            1236590201,
            -342527821,
            -1658977121);
    /**
     * Turns Android key codes into the tone numbers passed to startDtmfTone. Digits map to
     * themselves, star to 10 and pound to 11. A key code not in the map gets null from get, which
     * counterPathSendDTMFTone logs as invalid.
     */
    private static final Map<Integer, Integer> DTMF_MAP = ImmutableMap.<Integer, Integer>builder()
            .put(KeyEvent.KEYCODE_0, 0)
            .put(KeyEvent.KEYCODE_1, 1)
            .put(KeyEvent.KEYCODE_2, 2)
            .put(KeyEvent.KEYCODE_3, 3)
            .put(KeyEvent.KEYCODE_4, 4)
            .put(KeyEvent.KEYCODE_5, 5)
            .put(KeyEvent.KEYCODE_6, 6)
            .put(KeyEvent.KEYCODE_7, 7)
            .put(KeyEvent.KEYCODE_8, 8)
            .put(KeyEvent.KEYCODE_9, 9)
            .put(KeyEvent.KEYCODE_STAR, 10)
            .put(KeyEvent.KEYCODE_POUND, 11).build();
    private static final String ERROR_CALL_CANNOT_BE_NULL = "Call cannot be null";
    /**
     * EVENT_KEY and SIP_KEY are the keys of the Map that INCOMING_CALL messages carry in obj:
     * EVENT_KEY holds the new-conversation event and SIP_KEY holds the SipConversation.
     */
    private static final String EVENT_KEY = "EVENT_KEY";
    private static final String SIP_KEY = "SIP_KEY";
    /**
     * Passed verbatim as the session name in the conversation default settings, so the SDK
     * receives this literal string.
     */
    private static final String SESSION_NAME = "SESSION_NAME";
    /**
     * Used twice: as the account's TF timer in counterPathLogin, and as the fallback options-ping
     * interval when keepAliveInterval is not configured.
     */
    private static final int PING_INTERVAL_AND_F_TIMER_VALUE_MILLIS = 15000;
    /**
     * The custom headers are added to outgoing SIP messages in CALL_ADORNMENT.
     * MASTER_CALL_ID_HEADER is also read from the SIP message of a new incoming conversation.
     */
    private static final String SIP_DOMAIN_HEADER = "X-Ixravio-CID-SipDomain";
    private static final String DEVICE_NAME_HEADER = "X-Ixravio-CID-Name";
    private static final String EXTENSION_HEADER = "X-Ixravio-CID-Number";
    private static final String CALL_ID_HEADER = "X-Ixravio-Call-Uuid";
    private static final String MASTER_CALL_ID_HEADER = "X-Ixravio-Master-Call-Uuid";
    private static final String CALLEE_PILOT_NUMBER = "X-Ixravio-Callee-Pilot-Number";
    /**
     * Read from incoming SIP messages to become the Call's UUID; this class never adds it.
     */
    private static final String SIP_CALL_ID_HEADER = "Call-ID";
    /**
     * Fixed upper bound on the registration interval; the lower bound comes from
     * SipConfigurationManager.
     */
    private static final int MAXIMUM_REGISTRATION_INTERVAL_SECONDS = 15;
    /**
     * Broadcast action sent by the alarm that onTaskRemoved schedules.
     */
    private static final String ACTION_RESTART = "com.ixravio.careaware.dialer.ACTION_RESTART";
    /**
     * The same id is used on every startForeground call, so each update replaces the single
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 42;
    /**
     * Wait between task removal and the restart broadcast.
     */
    private static final int DELAY_MILLIS = 2000;
    private static final String LICENSE_KEY = "YOUR_COUNTERPATH_LICENSE_KEY";
    /**
     * Caller-ID values stored by makeCall and read by CALL_ADORNMENT. They are never cleared, so
     * they keep adorning later messages, including those of incoming calls, until the next
     * makeCall overwrites them.
     */
    private String callerIdName;
    private String callerIdNumber;
    private String callerIdSipDomain;
    private String calleePilotNumber;
    /**
     * Domain from the last login. constructSipAddressForCall appends it to any address that has no
     * @.
     */
    private String sipDomain;
    /**
     * Built in login and handed to SipPhoneAndroid when getPhone creates the phone, so it must be
     * set before the first getPhone call.
     */
    private String licenseAor;
    /**
     * The calls in a transfer that is under way. ENDED_CALL checks them to label the ending call,
     * then clears the matching field.
     */
    private Call sourceTransferCall;
    private Call destinationTransferCall;
    /**
     * Null until counterPathLogin builds it. Every lookup of a mapped call's conversation goes
     * through it.
     */
    private SipConversationApi sipConversationApi = null;
    /**
     * Subscribed client Messengers. A concurrent set lets sendMessageToConnection drop a dead
     * Messenger while it is iterating over the set.
     */
    private final Set<Messenger> outMessengers = Sets.newConcurrentHashSet();
    /**
     * Last status taken from a CONNECTION_STATUS or CONNECTION_ERROR message; it starts as
     * DISCONNECTED.
     */
    private final AtomicReference<ConnectionStatus> connectionStatus = new AtomicReference<>(ConnectionStatus.DISCONNECTED);
    /**
     * Set by counterPathLogin and nulled by counterPathLogout.
     */
    private SipAccount account = null;
    /**
     * Created lazily by getPhone. Logout nulls it, so the next getPhone call builds a fresh phone.
     */
    private SipPhoneAndroid phone = null;
    /**
     * Links each Call to its SDK conversation handle in both directions. Entries are added when a
     * call is made or arrives and removed when it ends. Client commands and SDK events reach it
     * on different threads, so it is synchronized.
     */
    private final BiMap<Call, Integer> callToSipCallBiMap = Maps.synchronizedBiMap(HashBiMap.create());
    /**
     * Non-null only when the last login asked for recording. handleMessage starts and stops
     * recordings through it.
     */
    private CallRecordingManager recordManager;
    /**
     * Fetched at login and nulled at logout. getPhone, the account and conversation builders and
     * the audio settings all read it, so they depend on a login having set it.
     */
    private SipConfigurationManager sipConfigurationManagerInstance;

    /**
     * Strips a leading "Bluetooth: " from the device's friendly name, so "Bluetooth: Headset"
     * gives "Headset". A name that lacks the prefix, or is exactly the prefix, comes back whole.
     */
    private String removeCPBluetoothPrefix(Audio.AudioDeviceInfo deviceInfo) {
        String deviceName = deviceInfo.getFriendlyName();
        if (deviceName.startsWith("Bluetooth: ") && deviceName.length() > "Bluetooth: ".length()) {
                return deviceInfo.getFriendlyName().substring("Bluetooth: ".length());
        }
        return deviceInfo.getFriendlyName();
    }

    /**
     * Client-facing interface that onBind returns. Each method forwards to a private counterPath
     * method. login sets licenseAor and builds the SDK objects that the other methods need.
     */
    private final IVoiceService.Stub binder = new IVoiceService.Stub() {
        @Override
        public void subscribe(Messenger messenger) {
            outMessengers.add(messenger);
        }

        @Override
        public void unsubscribe(Messenger messenger) {
            outMessengers.remove(messenger);
        }

        @Override
        public void login(ConnectionDetails connectionDetails) {
            // Joins the client identifier, the make and model with all whitespace removed, and a
            // device id. For example, make "A B" and model "C 1" give "<id>-ABC1-<device>". It
            // must be set before counterPathLogin, because the first getPhone call passes it to
            // the phone.
            licenseAor = connectionDetails.getClientIdentifier() + "-" + Build.MANUFACTURER.replaceAll("\\s+", "") + Build.MODEL.replaceAll("\\s+", "") + "-" + ConnectionUtils.getDeviceIdForUrl();
            counterPathLogin(connectionDetails.getUsername(), connectionDetails.getPassword(),
                    connectionDetails.getConnectionUrl(), connectionDetails.getDeviceSipDomain());
            // The recording manager is built after counterPathLogin so that getPhone returns the
            // phone just created. Turning recording off also deletes the stored recording
            // directory.
            if (connectionDetails.isShouldRecordCalls()) {
                recordManager = new CallRecordingManager(getApplicationContext(), getPhone());
            } else {
                recordManager = null;
                CallRecordingManager.deleteRecordDirectory(getApplicationContext());
            }
        }

        @Override
        public void logout() {
            counterPathLogout();
        }

        @Override
        public void updateForegroundNotification(Notification notification) {
            // Promotes the service to the foreground; calling it again with the same id updates
            // the notification.
            startForeground(NOTIFICATION_ID, notification);
        }

        @Override
        public void clearForegroundNotification() {
            stopForeground(true);
        }

        @Override
        public void makeCall(Call call, String deviceName, String extension, String sipDomain) {
            // Stored before the call starts, because CALL_ADORNMENT reads them when the SDK asks
            // to adorn the call's outgoing messages. The callee pilot number comes from the call's
            // external prefix.
            callerIdName = deviceName;
            callerIdNumber = extension;
            callerIdSipDomain = sipDomain;
            calleePilotNumber = call.getExternalPrefix();
            CLog.d(TAG, "Outgoing call caller-name set to " + callerIdName + ", caller-number set to " + callerIdNumber);

            counterPathMakeCall(call);
        }

        @Override
        public void enableMicMute(boolean isMuted) {
            counterPathMicMute(isMuted);
        }

        @Override
        public void sendRingingResponse(Call call) {
            counterPathSendRingingResponse(call);
        }

        @Override
        public void acceptCall(Call call) {
            counterPathAcceptCall(call);
        }

        @Override
        public void endCall(Call call) {
            counterPathEndCall(call);
        }

        @Override
        public void holdCall(Call call) {
            counterPathHoldCall(call);
        }

        @Override
        public void unHoldCall(Call call) {
            counterPathUnHoldCall(call);
        }

        @Override
        public void transferCall(Call destinationCall, Call sourceCall) {
            counterPathTransferCall(destinationCall, sourceCall);
        }

        @Override
        public void setAudioDevice(int audioDevice) {
            // When TelecomHelper reports telecom compatibility, the request is dropped here.
            if (!TelecomHelper.isTelecomCompatible()) {
                counterPathSetAudioDevice(audioDevice);
            }
        }

        @Override
        public void blindTransfer(Call sourceCall, String destination) {
            // Calls the String overload, which transfers the call straight to an address without a
            // second call.
            counterPathTransferCall(sourceCall, destination);
        }

        @Override
        public void sendDTMFTone(Call call, int keyValue, boolean isKeyDown) {
            counterPathSendDTMFTone(call, keyValue, isKeyDown);
        }
    };

    private final SipAccountHandler accountHandler = new CounterPathAccountHandler(this);

    private final SipPhoneHandler phoneHandler = new CounterPathPhoneHandler(this);

    private final SipConversationHandler conversationHandler = new CounterPathConversationHandler(this);

    private final SipAudioHandler audioHandler = new SipAudioHandler.SipAudioHandlerAdapter() {
        @Override
        public void onAudioCodecListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {
            CLog.d(TAG, "onAudioCodecListUpdatedEvent()");
            // Enable only the preferred codecs, prioritized by their order in PREFERRED_CODECS.
            for (Audio.AudioCodecInfo codecInfo : event.getCodecInfoList()) {
                String codecName = codecInfo.getCodecName();
                int codecId = codecInfo.getId();
                CLog.v(TAG, "onAudioCodecListUpdatedEvent() Found device supported codec: " + codecName + " Id: " + codecId);

                if (PREFERRED_CODECS.contains(codecId)) {
                    sipAudio.setCodecEnabled(codecInfo.getId(), true);
                    // Earlier list entries get higher priority. With seven codecs, index 0 gets
                    // priority 7 and index 6 gets priority 1.
                    int priority = PREFERRED_CODECS.size() - PREFERRED_CODECS.indexOf(codecId);
                    CLog.v(TAG, "onAudioCodecListUpdatedEvent() Enabling codec: " + codecName + " with priority: " + priority);
                    sipAudio.setCodecPriority(codecId, priority);
                } else {
                    CLog.v(TAG, "onAudioCodecListUpdatedEvent() Disabling codec: " + codecName);
                    sipAudio.setCodecEnabled(codecId, false);
                }
            }
        }

        @Override
        public void onAudioDeviceListUpdatedEvent(final SipAudio sipAudio, Audio.AudioEvents.AudioDeviceListUpdatedEvent args) {
            super.onAudioDeviceListUpdatedEvent(sipAudio, args);

            CLog.v(TAG, "onAudioDeviceListUpdatedEvent");
            // Stays null when no device has role 4, and subscribers then receive a null name.
            String bluetoothDeviceName = null;
            for (Audio.AudioDeviceInfo deviceInfo : args.getDeviceInfoList()) {
                CLog.v(TAG, "Name: " + deviceInfo.getFriendlyName() + " Type: " + deviceInfo.getDeviceType() + " Role: " + deviceInfo.getRole() + " ID: " + deviceInfo.getId());
                // Only the first device with role 4 is used; any later ones are ignored.
                if (deviceInfo.getRole() == 4) {
                    bluetoothDeviceName = removeCPBluetoothPrefix(deviceInfo);
                    break;
                }
            }

            Message message = new Message();
            message.what = CounterPathConstants.CONNECTED_BLUETOOTH_DEVICE;
            message.obj = bluetoothDeviceName;
            sendMessageToConnection(message);
        }

        @Override
        public void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, Audio.AudioEvents.BTHeadsetStatusEvent args) {
            super.onBTHeadsetStatusChangedEvent(sipAudio, args);
            CLog.v(TAG, "onBTHeadsetStatusChangedEvent");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CLog.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Schedules an ACTION_RESTART broadcast DELAY_MILLIS from now with an RTC_WAKEUP alarm, which
     * can wake the device. Request code 1 with FLAG_UPDATE_CURRENT gives back the same
     * PendingIntent each time, so a repeated removal replaces the pending alarm instead of adding
     * a second one.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CLog.i(TAG, "Application task removed.");
        Intent restartServiceIntent = new Intent(ACTION_RESTART);
        restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(this, 1, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY_MILLIS, restartServicePendingIntent);
        } else {
            CLog.i(TAG, "Alarm manager should not be null when removing an application task.");
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles SDK events that arrive as Messages. Most cases update call state, rewrite msg.obj
     * and then reach the forward to every subscriber at the end. CALL_STATUS_CHANGE never forwards
     * the raw message: it returns early and notifies only through
     * sendCallStatusChangeToConnection. Returns false, without forwarding, when an event's
     * conversation handle has no Call. Unlisted codes are forwarded unchanged.
     */
    @Override
    public boolean handleMessage(Message msg) {
        CLog.d(TAG, "handleMessage(): " + msg.what);

        switch (msg.what) {
            case CounterPathConstants.CONNECTION_STATUS: // connection status change
                ConnectionStatus connectionStatus = (ConnectionStatus) msg.obj;
                CLog.d(TAG, "handleMessage():Connection status change " + connectionStatus);
                this.connectionStatus.set(connectionStatus);

                // Any status other than CONNECTED ends calls that are not yet answered and marks
                // them AUTO_REJECTED. Established and held calls are left alone.
                if (connectionStatus != ConnectionStatus.CONNECTED) {
                    //hang up any new unestablished calls on disconnect
                    // A copy, taken under the map's lock, so calls added or ended meanwhile on
                    // another thread cannot break the loop.
                    for (Call call : new ArrayList<>(callToSipCallBiMap.keySet())) {
                        if (call.getCallStatus() == CallStatus.UN_ESTABLISHED || call.getCallStatus() == CallStatus.RINGING
                                || call.getCallStatus() == CallStatus.EARLY_MEDIA) {
                            SipConversation sipConversation = getSipConversation(call);
                            if (sipConversation != null) {
                                sipConversation.end();
                            }
                            call.updateCallStatus(CallStatus.AUTO_REJECTED);
                        }
                    }
                }
                break;
            case CounterPathConstants.CONNECTION_ERROR: // error: log out and mark as disconnected
                CLog.e(TAG, "handleMessage(): " + msg.what + " Arg: " + msg.arg1);
                // Logout runs before the status is set. CONNECTION_ERROR is then forwarded to
                // subscribers like the other cases.
                counterPathLogout();
                this.connectionStatus.set(ConnectionStatus.DISCONNECTED);
                break;
            case CounterPathConstants.INCOMING_CALL: // incoming call
                Map<String, Object> data = (Map<String, Object>) msg.obj;
                SipConversation sipConversation = (SipConversation) data.get(SIP_KEY);
                Conversation.ConversationEvents.NewConversationEvent event = (Conversation.ConversationEvents.NewConversationEvent) data.get(EVENT_KEY);
                // Header values come from the raw SIP message of the new conversation. A missing
                // id is replaced with a random UUID, so the Call always gets both ids.
                Map<String, String> newSipHeaders = getSIPHeaders(event.getSipMessage());
                String masterCallId = newSipHeaders.get(MASTER_CALL_ID_HEADER);
                if (StringUtils.isEmpty(masterCallId)) {
                    CLog.d(TAG, "Master Call ID not found for the incoming call in the sip-header. Hence generating it.");
                    masterCallId = UUID.randomUUID().toString();
                }
                String callUuid = newSipHeaders.get(SIP_CALL_ID_HEADER);
                if (StringUtils.isEmpty(callUuid)) {
                    CLog.d(TAG, "Call ID not found for the incoming call in the sip-header. Hence generating it.");
                    callUuid = UUID.randomUUID().toString();
                }

                String remoteAddress = event.getRemoteAddress();
                String callerId = event.getRemoteDisplayName();
                // Without a display name, the remote address is formatted as a phone number.
                // getUnchecked blocks this thread until the format future finishes.
                callerId = StringUtils.isEmpty(callerId) ? Futures.getUnchecked(KeypadUtils.formatPhoneNumber(event.getRemoteAddress())) : callerId;
                Call call = new Call.Builder(remoteAddress, callUuid.trim(), CallDirection.INCOMING, masterCallId.trim())
                        .withCallerIdDisplay(callerId).withCallStatus(CallStatus.RINGING).withCallAction(CallAction.INCOMING).build();
                // Registering the handle lets later status and end events for this conversation
                // find the Call. Subscribers receive the Call in place of the data map.
                insertToCallSipMap(call, sipConversation.handle());
                msg.obj = call;
                break;
            case CounterPathConstants.CALL_STATUS_CHANGE: // call status change
                CLog.d(TAG, "handleMessage(): CALL_STATUS_CHANGE: " + msg.arg1);
                sipConversation = (SipConversation) msg.obj;
                Call associatedCall = getCall(sipConversation.handle());
                if (associatedCall != null) {
                    // Codes 1020 and 1030 move only outgoing calls to RINGING, and notify only
                    // when updateCallStatus reports a change. Code 1050 marks outgoing calls
                    // EARLY_MEDIA. Any other code is ignored.
                    switch (msg.arg1) {
                        case 1020:
                        case 1030:
                            if (associatedCall.getCallDirection() == CallDirection.OUTGOING && associatedCall.updateCallStatus(CallStatus.RINGING)) {
                                sendCallStatusChangeToConnection(associatedCall);
                            }
                            break;
                        case 1040:
                            // 1040 sets ESTABLISHED and resets the start time only from other
                            // states. A call that is already ESTABLISHED or ON_HOLD keeps its
                            // start time and is not reported twice; counterPathUnHoldCall, for
                            // example, sets ESTABLISHED itself. Recording starts on each 1040
                            // event when a manager exists.
                            if (!(associatedCall.getCallStatus().equals(CallStatus.ON_HOLD)) && !(associatedCall.getCallStatus().equals(CallStatus.ESTABLISHED))) {
                                associatedCall.updateCallStatus(CallStatus.ESTABLISHED);
                                associatedCall.updateCallStartTimeToNow();
                                sendCallStatusChangeToConnection(associatedCall);
                            }
                            if (recordManager != null) {
                                recordManager.startRecording(associatedCall, sipConversation.handle());
                            }
                            break;
                        case 1050:
                            if (associatedCall.getCallDirection() == CallDirection.OUTGOING) {
                                associatedCall.updateCallStatus(CallStatus.EARLY_MEDIA);
                                sendCallStatusChangeToConnection(associatedCall);
                            }
                            break;
                    }
                    return true;
                } else {
                    CLog.e(TAG, "Could not find call object for sipConversation " + sipConversation + " in the callToSipMap");
                    return false;
                }
            case CounterPathConstants.CALL_ADORNMENT: // call adornment
                // arg1 is the id of the message to adorn and arg2 is the conversation handle. The
                // master call id is added for any known call and the call id only for outgoing
                // calls, followed by each non-empty caller-ID field. createAccountHeader throws
                // IllegalArgumentException if a known call's id is empty.
                int messageId = msg.arg1;
                int sipConversationHandle = msg.arg2;
                SipConversation adornedSipConversation = sipConversationApi.getConversation(sipConversationHandle);
                Collection<Account.SipHeader> headers = new ArrayList<>();
                associatedCall = getCall(sipConversationHandle);
                if (associatedCall != null) {
                    headers.add(createAccountHeader(MASTER_CALL_ID_HEADER, associatedCall.getMasterCallUuid()));
                    if (associatedCall.getCallDirection() == CallDirection.OUTGOING) {
                        headers.add(createAccountHeader(CALL_ID_HEADER, associatedCall.getCallUuid()));
                    }
                }
                if (!StringUtils.isEmpty(callerIdName)) {
                    CLog.i(TAG, "handleMessage(): CALL_ADORNMENT caller name: " + callerIdName);
                    headers.add(createAccountHeader(DEVICE_NAME_HEADER, callerIdName));
                }
                if (!StringUtils.isEmpty(callerIdNumber)) {
                    CLog.i(TAG, "handleMessage(): CALL_ADORNMENT caller extension: " + callerIdNumber);
                    headers.add(createAccountHeader(EXTENSION_HEADER, callerIdNumber));
                }
                if (!StringUtils.isEmpty(callerIdSipDomain)) {
                    CLog.i(TAG, "handleMessage(): CALL_ADORNMENT caller sip domain: " + callerIdSipDomain);
                    headers.add(createAccountHeader(SIP_DOMAIN_HEADER, callerIdSipDomain));
                }
                if (!StringUtils.isEmpty(calleePilotNumber)) {
                    CLog.i(TAG, "handleMessage(): CALL_ADORNMENT callee pilot number: " + calleePilotNumber);
                    headers.add(createAccountHeader(CALLEE_PILOT_NUMBER, calleePilotNumber));
                }

                // The collected headers, which may be none, go back to the SDK for that message.
                adornedSipConversation.adornMessage(messageId, headers);
                break;
            case CounterPathConstants.ENDED_CALL: // call end
                sipConversation = (SipConversation) msg.obj;
                associatedCall = getCall(sipConversation.handle());
                if (associatedCall == null) {
                    CLog.e(TAG, "Could not find call object for sipConversation " + sipConversation + " in the callToSipMap");
                    return false;
                }

                CallStatus callStatus = associatedCall.getCallStatus();
                // Transfer tracking takes precedence over the status check: the transfer's source
                // ends as TRANSFERRED_REMOTELY and its destination as TRANSFERRED_BY_SELF.
                // Otherwise a call that is still live ends as HANG_UP_BY_OTHER_PARTY, while a
                // status already set to something else, such as DECLINED or HANG_UP_BY_SELF, is
                // kept.
                if (associatedCall.equals(sourceTransferCall)) {
                    associatedCall.updateCallStatus(CallStatus.TRANSFERRED_REMOTELY);
                    sourceTransferCall = null;
                } else if (associatedCall.equals(destinationTransferCall)) {
                    associatedCall.updateCallStatus(CallStatus.TRANSFERRED_BY_SELF);
                    destinationTransferCall = null;
                } else if (callStatus == CallStatus.UN_ESTABLISHED || callStatus == CallStatus.RINGING || callStatus == CallStatus.EARLY_MEDIA
                        || callStatus == CallStatus.ESTABLISHED || callStatus == CallStatus.ON_HOLD) {
                    associatedCall.updateCallStatus(CallStatus.HANG_UP_BY_OTHER_PARTY);
                }
                // The Call leaves the map here, so a later event for this handle is treated as
                // unknown.
                removeCallFromCallSipMap(associatedCall);
                msg.obj = associatedCall;
                // Voice-quality stats, when the message carries them under "VQSTATS", are attached
                // before the Call is forwarded.
                VQStats vqStats = msg.getData().getParcelable("VQSTATS");
                if (vqStats != null) {
                    associatedCall.setVQStats(vqStats);
                    CLog.t(TAG, vqStats.getCodec() + " (" + vqStats.getMosLq() + ")");
                }
                if (recordManager != null) {
                    recordManager.stopRecording(associatedCall, sipConversation.handle());
                }
                break;
        }

        sendMessageToConnection(msg);

        return true;
    }

    /**
     * Accepts LF or CRLF line endings. Lines without a colon are skipped, and a repeated header
     * keeps its last value. Only the first colon splits, so "Call-ID: a:b" maps "Call-ID" to "a:b".
     * A null or empty message gives an empty map.
     */
    private Map<String, String> getSIPHeaders(String sipMessage) {
        Map<String, String> headers = Maps.newHashMap();
        String[] headerSplit;

        if (!StringUtils.isEmpty(sipMessage)) {
            String[] messageLines = sipMessage.split("\r?\n");
            for (String line : messageLines) {
                headerSplit = line.split(":", 2);
                if (headerSplit.length > 1) {
                    headers.put(headerSplit[0].trim(), headerSplit[1].trim());
                }
            }
        }
        return headers;
    }

    /**
     * Wraps a name and value in an SDK header. Both must be non-empty, or checkArgument throws
     * IllegalArgumentException.
     */
    private Account.SipHeader createAccountHeader(String header, String value) {
        checkArgument(!StringUtils.isEmpty(header));
        checkArgument(!StringUtils.isEmpty(value));

        Account.SipHeader accountHeader = new Account.SipHeader();
        accountHeader.setHeader(header);
        accountHeader.setValue(value);
        return accountHeader;
    }

    private void counterPathMakeCall(Call call) {
        // The conversation is started first, then its handle is mapped to the call so SDK events
        // can find it. This needs a prior login, since sipConversationApi is null before one.
        SipConversation sipConversation = makeSingleCall(call.getSipAddress());
        insertToCallSipMap(call, sipConversation.handle());
    }

    private void counterPathMicMute(boolean isMuted) {
        // Mute is set on the phone-level audio object, which takes no call argument.
        SipAudioAndroid audio = SipAudioAndroid.get(getPhone());
        audio.setMicMute(isMuted);
    }

    /**
     * The caller chooses how to end the call by setting its status first. HANG_UP_BY_SELF and
     * TERMINATED_BY_SELF end the conversation, DECLINED rejects with SIP_MANUAL_REJECT_CODE and
     * AUTO_REJECTED with SIP_AUTO_REJECT_CODE; any other status is only logged. The map entry
     * stays until the ENDED_CALL event removes it.
     */
    private void counterPathEndCall(Call call) {
        checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Ending call: " + call);
        SipConversation sipConversation = getSipConversation(call);
        if (sipConversation != null) {
            switch (call.getCallStatus()) {
                case HANG_UP_BY_SELF:
                case TERMINATED_BY_SELF:
                    sipConversation.end();
                    break;
                case DECLINED: {
                    CLog.d(TAG, "User rejected the call with code 603");
                    // Reject with 603 declined by user
                    sipConversation.reject(CounterPathConstants.SIP_MANUAL_REJECT_CODE);
                    break;
                }
                case AUTO_REJECTED: {
                    //Reject with 486 (user busy)
                    CLog.d(TAG, "Auto rejecting with code 486");
                    sipConversation.reject(CounterPathConstants.SIP_AUTO_REJECT_CODE);
                    break;
                }
                default:
                    CLog.d(TAG, "Call not in proper state to end: " + call.getCallStatus());
                    break;
            }
        } else {
            CLog.e(TAG, "Call cannot be ended since sipConversation object was not found for the call object " + call);
        }
    }

    private void counterPathSendRingingResponse(Call call) {
        SipConversation sipConversation = getSipConversation(call);
        if (sipConversation != null) {
            // In telecom-compatible mode the conversation is switched to telecom framework mode
            // before the ringing response is sent.
            if (TelecomHelper.isTelecomCompatible()) {
                sipConversation.setTelecomFrameworkMode();
            }
            sipConversation.sendRingingResponse();
        } else {
            CLog.e(TAG, "Cannot send ringing response since sipConversation object was not found for the call object " + call);
        }
    }

    private void counterPathAcceptCall(Call call) {
        SipConversation sipConversation = getSipConversation(call);
        if (sipConversation != null) {
            // Media type 2 is turned off before accepting, the same setting makeSingleCall applies
            // to outgoing calls.
            sipConversation.setMediaEnabled(2, false);
            sipConversation.accept();
        } else {
            CLog.e(TAG, "Call cannot be accepted since sipConversation object was not found for the call object " + call);
        }
    }

    /**
     * Sets ON_HOLD and tells subscribers right after hold() is requested, without waiting for an
     * SDK event.
     */
    private void counterPathHoldCall(Call call) {
        Message msg = new Message();
        SipConversation sipConversation = getSipConversation(call);
        if (sipConversation != null) {
            sipConversation.hold();
            call.updateCallStatus(CallStatus.ON_HOLD);
            msg.what = CounterPathConstants.CALL_STATUS_CHANGE;
            msg.obj = call;
            sendMessageToConnection(msg);
        } else {
            CLog.e(TAG, "Call cannot be put on hold since sipConversation object was not found for the call object " + call);
        }
    }

    /**
     * Sets ESTABLISHED right away, so the guard on 1040 events in handleMessage leaves the call's
     * start time alone.
     */
    private void counterPathUnHoldCall(Call call) {
        Message msg = new Message();
        SipConversation sipConversation = getSipConversation(call);
        if (sipConversation != null) {
            sipConversation.unhold();
            call.updateCallStatus(CallStatus.ESTABLISHED);
            msg.what = CounterPathConstants.CALL_STATUS_CHANGE;
            msg.obj = call;
            sendMessageToConnection(msg);
        } else {
            CLog.e(TAG, "Call cannot be resumed since sipConversation object was not found for the call object " + call);
        }
    }

    /**
     * Turns the recipient into a SIP URI, then applies the participant, media and telecom settings
     * before start().
     */
    private SipConversation makeSingleCall(String recipient) {

        String callee = constructSipAddressForCall(recipient);

        CLog.d(TAG, "Making call to: " + callee);
        SipConversation conversation = sipConversationApi.newConversation();
        conversation.addParticipant(callee);
        conversation.setMediaEnabled(2, false);
        if (TelecomHelper.isTelecomCompatible()) {
            conversation.setTelecomFrameworkMode();
        }
        conversation.start();
        return conversation;
    }

    /**
     * Attended transfer: the destination call is ended and the source conversation is transferred
     * to the destination's address. Both fields are set first so that ENDED_CALL can label each
     * call. Nothing happens when either call has no conversation.
     */
    private void counterPathTransferCall(Call destinationCall, Call sourceCall) {
        checkNotNull(destinationCall, "Destination call cannot be null.");
        checkNotNull(sourceCall, "Source call cannot be null.");
        SipConversation destinationConversation = getSipConversation(destinationCall);
        SipConversation activeConversation = getSipConversation(sourceCall);
        if (destinationConversation != null && activeConversation != null) {
            sourceTransferCall = sourceCall;
            destinationTransferCall = destinationCall;
            destinationConversation.end();
            activeConversation.transfer(constructSipAddressForCall(destinationCall.getSipAddress()));
        }
    }

    private void counterPathSetAudioDevice(int audioDevice) {
        SipAudioAndroid audio = SipAudioAndroid.get(getPhone());
        switch (audioDevice) {
            case PeripheralManager.AudioDevice.SPEAKER:
                audio.setCaptureDevice(2);
                break;
            case PeripheralManager.AudioDevice.BLUETOOTH:
                audio.setCaptureDevice(4);
                break;
            default:
                // Any value other than SPEAKER or BLUETOOTH selects capture device 1.
                audio.setCaptureDevice(1);
                break;
        }
    }

    /**
     * Blind transfer: only sourceTransferCall is set, so when the source call ends it is labelled
     * TRANSFERRED_REMOTELY.
     */
    private void counterPathTransferCall(Call sourceCall, String destinationNumber) {
        SipConversation activeConversation = getSipConversation(sourceCall);
        if (activeConversation != null) {
            this.sourceTransferCall = sourceCall;
            activeConversation.transfer(constructSipAddressForCall(destinationNumber));
        }
    }

    /**
     * Adds the scheme and domain only where they are missing. "1234" becomes "sip:1234@" followed
     * by sipDomain, while "sip:a@b" is returned unchanged. A null input throws
     * NullPointerException.
     */
    private String constructSipAddressForCall(String num) {
        String sip = num;

        if (!sip.startsWith("sip:")) {
            sip = "sip:" + sip;
        }

        if (!sip.contains("@")) {
            sip += "@" + sipDomain;
        }

        return sip;
    }

    private void counterPathSendDTMFTone(Call currentCall, int keyValue, boolean keyDown) {
        SipConversation sipConversation = getSipConversation(currentCall);
        if (sipConversation != null) {
            CLog.d(TAG, "Starting DTMF tone for keyValue " + keyValue + " for call " + currentCall);
            // The key code is looked up in DTMF_MAP. keyDown is passed straight to startDtmfTone.
            if (DTMF_MAP.get(keyValue) != null) {
                sipConversation.startDtmfTone(DTMF_MAP.get(keyValue), keyDown);
            } else {
                CLog.e(TAG, "Invalid key value " + keyValue);
            }
        } else {
            CLog.e(TAG, "DTMF tone cannot be sent since sipConversation object was not found for the call object " + currentCall);
        }
    }

    private void sendCallStatusChangeToConnection(Call call) {
        checkNotNull(call);
        Message message = new Message();
        message.what = CounterPathConstants.CALL_STATUS_CHANGE;
        message.obj = call;

        sendMessageToConnection(message);
    }

    /**
     * The same Message object goes to each subscriber in turn. A Messenger that throws
     * RemoteException is dropped, so later sends skip it; the concurrent set's iterator allows
     * removal during the loop.
     */
    private void sendMessageToConnection(Message message) {
        for (Messenger messenger : outMessengers) {
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                CLog.e(TAG, "Could not send message to messenger. This probably means that the application is no longer running.", e);
                outMessengers.remove(messenger);
            }
        }
    }

    /**
     * Order matters here. The configuration manager is fetched before anything calls getPhone,
     * which reads it. sipDomain is stored even when the early return fires, and that return checks
     * ConnectionManager rather than this service's connectionStatus. The audio settings create the
     * phone, then the account is built on it, its TF timer set and the conversation API attached,
     * and only then is the account enabled.
     */
    private void counterPathLogin(String userName, String password, String counterPathURL,
                                  String sipDomain) {
        checkArgument(!StringUtils.isEmpty(userName), "Username cannot be null or empty.");
        checkArgument(!StringUtils.isEmpty(counterPathURL), "Connection URL cannot be null or empty.");
        checkArgument(!StringUtils.isEmpty(sipDomain), "SIP Domain cannot be null or empty.");
        checkNotNull(password, "Password cannot be null.");
        if (sipConfigurationManagerInstance == null) {
            sipConfigurationManagerInstance = SipConfigurationManager.getInstance(this);
        }

        CLog.d(TAG, String.format("Logging in as %s to %s : %s.", userName, counterPathURL, sipDomain));
        this.sipDomain = sipDomain;

        if (ConnectionManager.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED) {
            CLog.w(TAG, "Already connected!");
            return;
        }

        updateAudioSettings();

        this.account = buildAccount(getPhone(), userName, password, counterPathURL, this.sipDomain, accountHandler);
        account.setTFTimerValueMs(PING_INTERVAL_AND_F_TIMER_VALUE_MILLIS);
        this.sipConversationApi = buildConversationApi(this.account, conversationHandler);
        this.account.enable();
    }

    /**
     * Updates audio settings.
     */
    private void updateAudioSettings() {
        SipAudioAndroid audio = updateGainSettings();
        // A null Boolean means the setting is not configured, and the SDK is left as it is. When
        // the value is set, both the enabled flag and the mode are applied.
        Boolean hardwareEnabled = sipConfigurationManagerInstance.getHardwareEchoCancellationEnabled();
        if (hardwareEnabled != null) {
            CLog.i(TAG, "Hardware echo cancellation enabled: " + hardwareEnabled +
                    " Device role: 1 Mode: 5");
            audio.setHardwareEchoCancellationEnabled(hardwareEnabled);
            audio.setEchoCancellationMode(1, 5);
        } else {
            CLog.i(TAG, "Hardware echo cancellation not specified");
        }

        hardwareEnabled = sipConfigurationManagerInstance.getHardwareNoiseSuppressionEnabled();
        if (hardwareEnabled != null) {
            CLog.i(TAG, "Hardware noise suppression enabled: " + hardwareEnabled +
                    " Device role: 1 Mode: 2");
            audio.setHardwareNoiseSuppressionEnabled(hardwareEnabled);
            audio.setNoiseSuppressionMode(1, 2);
        } else {
            CLog.i(TAG, "Hardware noise suppression not specified");
        }
    }

    /**
     * Builds a transmit config if any mic value is set and a receive config if a speaker mode is
     * set; a speaker mode alone yields only the receive side. Nothing reaches the SDK when neither
     * config is built. Returns the phone's audio object either way for the remaining settings.
     */
    private SipAudioAndroid updateGainSettings() {
        // update gain settings
        SipAudioAndroid audio = SipAudioAndroid.get(getPhone());
        Audio.GainSettings gainSettings = new Audio.GainSettings();
        if (sipConfigurationManagerInstance.getMicGainDecibelValue() != null
                || sipConfigurationManagerInstance.getMicGainCompressionValue() != null
                || sipConfigurationManagerInstance.getMicGainMode() != null) {
            Audio.GainSettings.GainConfig gainConfig = new Audio.GainSettings.GainConfig();
            if (sipConfigurationManagerInstance.getMicGainMode() != null) {
                gainConfig.setMode(sipConfigurationManagerInstance.getMicGainMode());
            }
            if (sipConfigurationManagerInstance.getMicGainDecibelValue() != null) {
                gainConfig.setTargetLeveldB(sipConfigurationManagerInstance.getMicGainDecibelValue());
            }
            if (sipConfigurationManagerInstance.getMicGainCompressionValue() != null) {
                gainConfig.setCompressionGaindB(sipConfigurationManagerInstance.getMicGainCompressionValue());
            }
            gainSettings.setTxConfig(gainConfig);
        }
        if (sipConfigurationManagerInstance.getSpeakerGainMode() != null) {
            Audio.GainSettings.GainConfig gainConfig = new Audio.GainSettings.GainConfig();
            gainConfig.setMode(sipConfigurationManagerInstance.getSpeakerGainMode());
            gainSettings.setRxConfig(gainConfig);
        }
        if (gainSettings.getRxConfig() != null || gainSettings.getTxConfig() != null) {
            audio.setGainSettings(gainSettings);
        }
        return audio;
    }

    /**
     * synchronized, so two concurrent logouts cannot both disable the same account. Clearing
     * sipConfigurationManagerInstance at the end makes the next login fetch it again. A second
     * logout posts a teardown with a null phone, which only logs.
     */
    private synchronized void counterPathLogout() {
        if (account != null) {
            account.removeHandler(accountHandler);
            account.disable();
            account = null;
        }

        // Tear down the phone on the main thread looper. The phone is taken off now, so a login that
        // comes before the teardown runs builds a new phone instead of reusing the one ended here.
        final SipPhoneAndroid oldPhone = phone;
        phone = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (oldPhone != null) {
                CLog.d(TAG, "Tearing down phone object");
                oldPhone.removeHandler(phoneHandler);
                oldPhone.setLoggingEnabled(false);
                oldPhone.disableNetworkChangeManager(oldPhone.handle());
                oldPhone.disableBackgroundingSupport(oldPhone.handle());
                oldPhone.end();
            } else {
                CLog.e(TAG, "Ignoring logout call because it has already been called");
            }
        });
        this.sipConfigurationManagerInstance = null;
    }

    /**
     * Builds the phone lazily, using the license AOR from login. The audio handler is added before
     * the codec and device queries, so their results reach it and the codec event can enable only
     * the preferred codecs. Needs sipConfigurationManagerInstance for the DSCP value.
     */
    private SipPhoneAndroid getPhone() {
        if (phone == null) {
            phone = new SipPhoneAndroid(getApplicationContext(), LICENSE_KEY, false, this.licenseAor);
            phone.addHandler(phoneHandler);
            phone.enableBackgroundingSupport(phone.handle());
            phone.enableNetworkChangeManager(phone.handle());
            phone.setLoggingEnabled(true);
            phone.setLogLevel(5);
            SipAudio audio = SipAudio.get(phone);
            audio.addHandler(audioHandler);
            audio.queryCodecList();
            audio.queryDeviceList();
            audio.SetAudioDscp(sipConfigurationManagerInstance.getAudioDSCP());
        }
        return phone;
    }

    private Account.AccountSettings buildAccountSettings(String userName, String password, String connectionURL, String sipDomain) {
        checkArgument(!StringUtils.isEmpty(userName), "Username cannot be null or empty.");
        checkNotNull(password, "Password cannot be null.");
        checkArgument(!StringUtils.isEmpty(connectionURL), "Connection URL cannot be null or empty.");
        checkArgument(!StringUtils.isEmpty(sipDomain), "SIP Domain cannot be null or empty.");

        // The 15000 default is passed as a string fallback. Integer.parseInt throws
        // NumberFormatException if the configured value is not numeric.
        int optionsPingInterval = Integer.parseInt(SipConfigurationManager.getVoiceConfiguration(
                "keepAliveInterval", String.valueOf(PING_INTERVAL_AND_F_TIMER_VALUE_MILLIS)));

        return new Account.AccountSettings()
                .setUsername(userName)
                .setPassword(password)
                .setOutboundProxy(connectionURL)
                .setDomain(sipDomain)
                .setUserAgent(Constants.USER_AGENT)
                .setSipQosSettings(sipConfigurationManagerInstance.getQOSSetting())
                .setUseOptionsPing(true)
                .setAutoRetryOnTransportDisconnect(true)
                .setMinSipPort(sipConfigurationManagerInstance.getMinSipPort())
                .setMaxSipPort(sipConfigurationManagerInstance.getMaxSipPort())
                //Options ping interval defaults to the same value as the TF timer.
                .setOptionsPingInterval(optionsPingInterval)
                //Do not use RPort
                .setUseRport(false)
                .setSipTransportType(sipConfigurationManagerInstance.getTransportType())
                .setStunServerSource(0)
                .setMinimumRegistrationIntervalSeconds(sipConfigurationManagerInstance.getMinRegIntervalSec())
                .setMaximumRegistrationIntervalSeconds(MAXIMUM_REGISTRATION_INTERVAL_SECONDS);
    }

    /**
     * Checks the inputs again, creates the account from its settings and attaches the handler. The
     * account is not enabled here; counterPathLogin enables it.
     */
    private SipAccount buildAccount(SipPhoneAndroid phone, String userName, String password, String connectionURL, String sipDomain, SipAccountHandler accountHandler) {
        checkNotNull(phone, "Phone cannot be null.");
        checkArgument(!StringUtils.isEmpty(userName), "Username cannot be null or empty.");
        checkNotNull(password, "Password cannot be null.");
        checkArgument(!StringUtils.isEmpty(connectionURL), "Connection URL cannot be null or empty.");
        checkArgument(!StringUtils.isEmpty(sipDomain), "SIP Domain cannot be null or empty.");
        checkNotNull(accountHandler, "Handler cannot be null.");

        Account.AccountSettings accountSettings = buildAccountSettings(userName, password, connectionURL, sipDomain);
        SipAccount account = SipAccountApi.get(phone).newAccount(accountSettings);
        account.addHandler(accountHandler);
        return account;
    }

    private SipConversationApi buildConversationApi(SipAccount account, SipConversationHandler conversationHandler) {
        checkNotNull(account, "Account cannot be null.");
        checkNotNull(conversationHandler, "Handler cannot be null.");

        // These defaults apply to conversations created later through this API, such as those from
        // makeSingleCall. The handler is added last.
        Conversation.ConversationSettings defaultSettings = new Conversation.ConversationSettings()
                .setNatTraversalMode(0)
                .setMinRtpPortAudio(sipConfigurationManagerInstance.getMinRTPPort())
                .setMaxRtpPortAudio(sipConfigurationManagerInstance.getMaxRTPPort())
                .setSessionName(SESSION_NAME);
        SipConversationApi api = SipConversationApi.get(account);
        api.resetDtmfMode();
        api.setDtmfMode(0, 1);
        api.setDefaultSettings(defaultSettings);
        api.addHandler(conversationHandler);
        return api;
    }

    /**
     * Guava's BiMap.put throws IllegalArgumentException when the handle is already bound to a
     * different Call, which keeps the mapping one-to-one.
     */
    private void insertToCallSipMap(Call call, int conversationHandle) {
        checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        callToSipCallBiMap.put(call, conversationHandle);
    }

    private Call getCall(int conversationHandle) {
        return callToSipCallBiMap.inverse().get(conversationHandle);
    }

    /**
     * Integer.MIN_VALUE marks a call with no entry, and getSipConversation turns it into null.
     */
    private int getSipConversationHandle(Call call) {
        checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        Integer handle = callToSipCallBiMap.get(call);
        return handle == null ? Integer.MIN_VALUE : handle;
    }

    private void removeCallFromCallSipMap(Call call) {
        checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        callToSipCallBiMap.remove(call);
    }

    /**
     * Returns null for an unmapped call, so each command checks for null and logs instead of
     * acting.
     */
    private SipConversation getSipConversation(Call call) {
        checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        int conversationHandle = getSipConversationHandle(call);
        return conversationHandle == Integer.MIN_VALUE ? null : sipConversationApi.getConversation(getSipConversationHandle(call));
    }
}
