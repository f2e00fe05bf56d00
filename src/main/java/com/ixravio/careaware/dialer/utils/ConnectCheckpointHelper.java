/*
 * Builds JSON metadata for analytics checkpoints about app and SSO login and logout, network
 * connection changes, call events, audio routing, battery and power state, in-app updates and
 * device lookups. Each public method reads current state from app singletons such as
 * ConnectionManager, NetworkManager, PeripheralManager, the VoiceManager and the SIP
 * configuration. It then hands a checkpoint name and metadata to one shared
 * ConnectCheckpointLogger. Login and SSO start checkpoints are not logged when they happen: they
 * are held until the matching stop or fail call, which logs them first. The fail methods skip a
 * repeat of the last error code until a stop resets it.
 */
package com.ixravio.careaware.dialer.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.connection.NetworkManager;
import com.ixravio.careaware.dialer.connection.SipConfigurationManager;
import com.ixravio.careaware.dialer.model.AppSwitchInfo;
import com.ixravio.careaware.dialer.model.BSSIDRecord;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.model.CallerIdStorage;
import com.ixravio.careaware.dialer.model.VQStats;
import com.ixravio.careaware.dialer.notification.CallNotificationManager;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.ixravio.careaware.sso.common.SSOAuth;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Provides helper functions for performing analytics checkpoint logging.
 */
@SuppressWarnings("checkstyle:RedundantModifier")
public final class ConnectCheckpointHelper {
    /**
     * Public metadata keys for voice quality statistics. In this class only METADATA_VQ_STATS is
     * written, as a nested JSON tree built by Gson from a VQStats object in
     * logCallEndedCheckpoint.
     */
    public static final String METADATA_VQ_STATS = "VQ_STATS";
    public static final String METADATA_VQ_STATS_AVERAGE_JITTER_MS = "AVERAGE_JITTER_MS";
    public static final String METADATA_VQ_STATS_BURST_DENSITY = "BURST_DENSITY";
    public static final String METADATA_VQ_STATS_BURST_DURATION = "BURST_DURATION";
    public static final String METADATA_VQ_STATS_CODEC = "CODEC";
    public static final String METADATA_VQ_STATS_DISCARDED_PACKETS = "DISCARDED_PACKETS";
    public static final String METADATA_VQ_STATS_DISCARD_RATE = "DISCARD_RATE";
    public static final String METADATA_VQ_STATS_END_SYSTEM_DELAY = "END_SYSTEM_DELAY";
    public static final String METADATA_VQ_STATS_EXT_R_FACTOR = "EXT_R_FACTOR";
    public static final String METADATA_VQ_STATS_GAP_DENSITY = "GAP_DENSITY";
    public static final String METADATA_VQ_STATS_GAP_DURATION = "GAP_DURATION";
    public static final String METADATA_VQ_STATS_G_MIN = "G_MIN";
    public static final String METADATA_VQ_STATS_JB_ABS_MAX = "JB_ABS_MAX";
    public static final String METADATA_VQ_STATS_JB_MAX = "JB_MAX";
    public static final String METADATA_VQ_STATS_JB_NOMINAL = "JB_NOMINAL";
    public static final String METADATA_VQ_STATS_LOSS_RATE = "LOSS_RATE";
    public static final String METADATA_VQ_STATS_MAX_JITTER_MS = "MAX_JITTER_MS";
    public static final String METADATA_VQ_STATS_MOSCQ = "MOSCQ";
    public static final String METADATA_VQ_STATS_MOSLQ = "MOSLQ";
    public static final String METADATA_VQ_STATS_NOISE_LEVEL = "NOISE_LEVEL";
    public static final String METADATA_VQ_STATS_RERL = "RERL";
    public static final String METADATA_VQ_STATS_ROUND_TRIP_DELAY = "ROUND_TRIP_DELAY";
    public static final String METADATA_VQ_STATS_RX_CONFIG = "RX_CONFIG";
    public static final String METADATA_VQ_STATS_R_FACTOR = "R_FACTOR";
    public static final String METADATA_VQ_STATS_SIGNAL_LEVEL = "SIGNAL_LEVEL";

    /**
     * Tag for the CLog calls here: the getprop and patch-version failures in
     * logStartApplicationCheckpoint, the battery diagnostics, and an unset record-calls future.
     */
    private static final String TAG = ConnectCheckpointHelper.class.getSimpleName();
    /**
     * One logger instance shared by every method in this class. Each call passes the application
     * instance, a checkpoint name and, in most overloads, a metadata object or a prebuilt
     * ConnectCheckpoint.
     */
    private static final ConnectCheckpointLogger CHECKPOINT_LOGGER = new ConnectCheckpointLogger();

    /**
     * Holds a JSON array built by getActiveCallMasterCallUUID, where each element is an object
     * with a single MASTER_CALL_ID entry.
     */
    private static final String METADATA_ACTIVE_CALLS_MASTER_UUID = "ACTIVE_CALLS_MASTER_IDS";
    /**
     * Uses the same key string as METADATA_MASTER_CALL_ID, so the primary active call's master ID
     * is written under MASTER_CALL_ID. The methods that use this key do not write a per-call
     * MASTER_CALL_ID of their own, so the two never meet in one object.
     */
    private static final String METADATA_PRIMARY_ACTIVE_CALL_MASTER_UUID = "MASTER_CALL_ID";
    private static final String METADATA_MASTER_CALL_ID = "MASTER_CALL_ID";
    private static final String METADATA_CALL_ID = "CALL_ID";
    private static final String METADATA_TO_NUMBER = "TO_NUMBER";
    private static final String METADATA_TO_DISPLAY = "TO_DISPLAY";
    private static final String METADATA_FROM_NUMBER = "FROM_NUMBER";
    private static final String METADATA_FROM_DISPLAY = "FROM_DISPLAY";
    private static final String METADATA_STATUS = "STATUS";
    private static final String METADATA_TRANSFEREE_CALL_ID = "TRANSFEREE_CALL_ID";
    private static final String METADATA_TRANSFER_RECIPIENT_CALL_ID = "TRANSFER_RECIPIENT_CALL_ID";
    private static final String METADATA_CALL_START_TIME = "CALL_START_TIME";
    private static final String METADATA_CALL_END_TIME = "CALL_END_TIME";
    private static final String METADATA_REASON = "REASON";
    private static final String METADATA_REASON_CODE = "REASON_CODE";
    private static final String METADATA_SIGNALLING_STATUS_CODE = "SIGNALLING_STATUS_CODE";
    private static final String METADATA_SIGNALLING_RESPONSE_TEXT = "SIGNALLING_RESPONSE_TEXT";
    private static final String METADATA_ACCOUNT_STATUS = "ACCOUNT_STATUS";
    private static final String METADATA_ACCOUNT_REASON = "ACCOUNT_REASON";
    private static final String METADATA_DEVICE_EXTENSION = "DEVICE_EXTENSION";
    private static final String METADATA_DEVICE_USERNAME = "DEVICE_USERNAME";

    /**
     * Keys for network history; BSSID_HISTORY holds an array of objects, each with BSSID and
     * CHANGE_DATE, built by getBSSIDHistoryAsJson.
     */
    private static final String METADATA_BSSID_HISTORY = "BSSID_HISTORY";
    private static final String METADATA_BSSID = "BSSID";
    private static final String METADATA_LAST_SUCCESSFUL_BSSID = "LAST_SUCCESSFUL_BSSID";
    private static final String METADATA_CHANGE_DATE = "CHANGE_DATE";
    /**
     * Written by logConnectedCheckpoint only when the caller passes a real duration rather than
     * the Integer.MIN_VALUE sentinel.
     */
    private static final String METADATA_DISCONNECTED_DURATION_SEC = "DISCONNECTED_DURATION_SEC";
    private static final String METADATA_CONNECTED = "CONNECTED";
    private static final String METADATA_NOTIFICATION_VOLUME = "NOTIFICATION_VOLUME";
    private static final String METADATA_SIP_CONFIG = "SIP_CONFIG";
    private static final String METADATA_MEDIA_VOLUME = "MEDIA_VOLUME";
    private static final String METADATA_SSID = "SSID";

    /**
     * Party keys for transfers and ended calls. The DEVICE variants describe the registered device
     * from ConnectionUtils, while the USER variants describe the SSO user from ConnectionManager.
     */
    private static final String METADATA_TRANSFEROR_DEVICE_NUMBER = "TRANSFEROR_DEVICE_NUMBER";
    private static final String METADATA_TRANSFEROR_DEVICE_DISPLAY = "TRANSFEROR_DEVICE_DISPLAY";
    private static final String METADATA_TRANSFEROR_USER_NUMBER = "TRANSFEROR_USER_NUMBER";
    private static final String METADATA_TRANSFEROR_USER_DISPLAY = "TRANSFEROR_USER_DISPLAY";
    private static final String METADATA_TRANSFEREE_NUMBER = "TRANSFEREE_NUMBER";
    private static final String METADATA_TRANSFEREE_DISPLAY = "TRANSFEREE_DISPLAY";
    private static final String METADATA_TRANSFER_RECIPIENT_NUMBER = "TRANSFER_RECIPIENT_NUMBER";
    private static final String METADATA_TRANSFER_RECIPIENT_DISPLAY = "TRANSFER_RECIPIENT_DISPLAY";
    private static final String METADATA_FROM_DEVICE_NUMBER = "FROM_DEVICE_NUMBER";
    private static final String METADATA_FROM_DEVICE_DISPLAY = "FROM_DEVICE_DISPLAY";
    private static final String METADATA_FROM_USER_NUMBER = "FROM_USER_NUMBER";
    private static final String METADATA_FROM_USER_DISPLAY = "FROM_USER_DISPLAY";
    private static final String METADATA_TO_DEVICE_NUMBER = "TO_DEVICE_NUMBER";
    private static final String METADATA_TO_DEVICE_DISPLAY = "TO_DEVICE_DISPLAY";
    private static final String METADATA_TO_USER_NUMBER = "TO_USER_NUMBER";
    private static final String METADATA_TO_USER_DISPLAY = "TO_USER_DISPLAY";
    private static final String METADATA_CALL_DIRECTION = "CALL_DIRECTION";
    private static final String METADATA_INITIATED_FROM_BLUETOOTH = "INITIATED_FROM_BLUETOOTH";
    /**
     * Size of the VoiceManager's active call list at the moment an incoming call is received or
     * answered.
     */
    private static final String METADATA_NUMBER_ACTIVE_CALLS = "NUMBER_ACTIVE_CALLS";
    private static final String METADATA_RINGER_MODE = "RINGER_MODE";
    private static final String METADATA_RINGER_VOLUME = "RINGER_VOLUME";
    private static final String METADATA_CACHED_PROVISIONING = "CACHED_PROVISIONING";
    private static final String METADATA_NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";
    private static final String METADATA_NOTIFICATIONS_IMPORTANCE = "NOTIFICATIONS_IMPORTANCE";
    private static final String METADATA_NOTIFICATIONS_PAUSED = "NOTIFICATIONS_PAUSED";
    private static final String METADATA_NOTIFICATION_INTERRUPTION_SETTINGS = "NOTIFICATION_INTERRUPTION_SETTINGS";
    private static final String METADATA_FROM_ACTION = "FROM_ACTION";
    private static final String METADATA_LOGIN_RETRY_DELAY = "LOGIN_RETRY_DELAY";
    private static final String METADATA_RECORD_CALLS = "RECORD_CALLS";
    private static final String METADATA_LOSS_OF_CONNECTIVITY_SOUND_DISABLED = "LOSS_OF_CONNECTIVITY_SOUND_DISABLED";
    private static final String METADATA_APP_SWITCH_APP_NAME = "APP_SWITCH_APP_NAME";
    private static final String METADATA_APP_SWITCH_CONTEXT = "APP_SWITCH_CONTEXT";
    private static final String METADATA_VOICE_CONFIGURATIONS = "VOICE_CONFIGURATIONS";
    private static final String METADATA_BLIND_TRANSFER_ENABLED = "BLIND_TRANSFER_ENABLED";
    private static final String METADATA_IN_APP_UPDATES_ENABLED = "IN_APP_UPDATES_ENABLED";
    private static final String METADATA_USER_NUMBER = "USER_NUMBER";
    private static final String METADATA_USER_DISPLAY = "USER_DISPLAY";
    private static final String METADATA_CALL_DURATION_SEC = "CALL_DURATION_SEC";
    private static final String METADATA_BATTERY_PERCENT = "BATTERY_PERCENT";
    /**
     * Holds a formatted string in degrees Celsius, derived from the battery intent's temperature
     * extra, which Android reports in tenths of a degree.
     */
    private static final String METADATA_BATTERY_TEMPERATURE = "BATTERY_TEMPERATURE_C";
    private static final String METADATA_AUTHENTICATED_USERNAME = "AUTHENTICATED_USERNAME";
    private static final String METADATA_PERSONNEL_CONTACT_ID = "PERSONNEL_CONTACT_ID";
    private static final String METADATA_DEVICE_CONTACT_ID = "DEVICE_CONTACT_ID";
    private static final String METADATA_TENANT_ID = "TENANT_ID";
    /**
     * The two values that logBatteryStateChangeCheckpoint can write under NEW_STATE.
     */
    private static final String POWER_CONNECTED = "POWER_CONNECTED";
    private static final String POWER_DISCONNECTED = "POWER_DISCONNECTED";
    private static final String AUDIO_SOURCE = "AUDIO_SOURCE";
    private static final String NEW_STATE = "NEW_STATE";
    /**
     * The key string differs from the constant name. It holds the SSOAuth app version in the SSO
     * login start and stop checkpoints.
     */
    private static final String METADATA_MESSENGER_APP_VERSION = "AUTHENTICATED_APP_VERSION";
    private static final String METADATA_BUILD_DISPLAY = "BUILD_DISPLAY";
    private static final String METADATA_PATCH_VER = "PATCH_VER";
    private static final String METADATA_APP_IGNORING_BATTERY_OPTIMIZATION = "APP_IGNORING_BATTERY_OPTIMIZATION";
    private static final String METADATA_ACTIVE = "ACTIVE";
    private static final String SNACKBAR_UPDATE_STATUS = "SNACKBAR_UPDATE_STATUS";
    private static final String USER_INVOKED_SNACKBAR_RESTART_ACTION = "USER_INVOKED_SNACKBAR_RESTART_ACTION";
    private static final String IN_APP_UPDATE_AVAILABLE = "IN_APP_UPDATE_AVAILABLE";
    private static final String AVAILABLE_VERSION_CODE = "AVAILABLE_VERSION_CODE";
    private static final String CURRENT_VERSION_CODE = "CURRENT_VERSION_CODE";
    private static final String IS_TRIGGERED_MANUALLY = "IS_TRIGGERED_MANUALLY";
    private static final String FAILURE_MESSAGE = "FAILURE_MESSAGE";

    /**
     * Checkpoint names; most use the CAC_COMM. prefix, while the debug-level ones declared further
     * down use CAC_COMM_DEBUG.
     */
    private static final String CHECKPOINT_CAC_COMM_APP_UNEXPECTED_LOGOUT =
            "CAC_COMM.APP_UNEXPECTED_LOGOUT";
    private static final String CHECKPOINT_CAC_COMM_CONNECTED = "CAC_COMM.CONNECTED";
    private static final String CHECKPOINT_CAC_COMM_DISCONNECTED = "CAC_COMM.DISCONNECTED";
    private static final String CHECKPOINT_CAC_COMM_CALL_OUTGOING_INITIATED =
            "CAC_COMM.CALL_OUTGOING_INITIATED";
    private static final String CHECKPOINT_CAC_COMM_CALL_OUTGOING_ANSWERED =
            "CAC_COMM.CALL_OUTGOING_ANSWERED";
    private static final String CHECKPOINT_CAC_COMM_CALL_INCOMING_ANSWERED =
            "CAC_COMM.CALL_INCOMING_ANSWERED";
    private static final String CHECKPOINT_CAC_COMM_CALL_END_INITIATED =
            "CAC_COMM.CALL_END_INITIATED";
    private static final String CHECKPOINT_CAC_COMM_CALL_HOLD_PRESS = "CAC_COMM.CALL_HOLD_PRESS";
    private static final String CHECKPOINT_CAC_COMM_AUTO_CALL_HOLD = "CAC_COMM.AUTO_CALL_HOLD";
    private static final String CHECKPOINT_CAC_COMM_CALL_TRANSFER_PRESS =
            "CAC_COMM.CALL_TRANSFER_PRESS";
    private static final String CHECKPOINT_CAC_COMM_CALL_TRANSFER_CANCELED =
            "CAC_COMM.CALL_TRANSFER_CANCELED";
    private static final String CHECKPOINT_CAC_COMM_CALL_TRANSFER_COMPLETED =
            "CAC_COMM.CALL_TRANSFER_COMPLETED";
    private static final String CHECKPOINT_CAC_COMM_CALL_BLIND_TRANSFER_COMPLETED =
            "CAC_COMM.CALL_BLIND_TRANSFER_COMPLETED";
    private static final String CHECKPOINT_CAC_COMM_CALL_BLIND_TRANSFER_CANCELED =
            "CAC_COMM.CALL_BLIND_TRANSFER_CANCELED";
    private static final String CHECKPOINT_CAC_COMM_CALL_SWITCH_BACKGROUND =
            "CAC_COMM.CALL_SWITCH_BACKGROUND";
    private static final String CHECKPOINT_CAC_COMM_CALL_SWITCH_FOREGROUND =
            "CAC_COMM.CALL_SWITCH_FOREGROUND";
    private static final String CHECKPOINT_CAC_COMM_CALL_SPEAKER_PRESS =
            "CAC_COMM.CALL_SPEAKER_PRESS";
    private static final String CHECKPOINT_CAC_COMM_CALL_BLUETOOTH_PRESS =
            "CAC_COMM.CALL_BLUETOOTH_PRESS";
    private static final String CHECKPOINT_CAC_COMM_CALL_MUTE_PRESS = "CAC_COMM.CALL_MUTE_PRESS";
    private static final String CHECKPOINT_CAC_COMM_AUTO_CALL_SPEAKER = "CAC_COMM.AUTO_CALL_SPEAKER";
    private static final String CHECKPOINT_CAC_COMM_AUTO_CALL_BLUETOOTH = "CAC_COMM.AUTO_CALL_BLUETOOTH";
    private static final String CHECKPOINT_CAC_COMM_AUTO_CALL_MUTE = "CAC_COMM.AUTO_CALL_MUTE";
    private static final String CHECKPOINT_CAC_COMM_CALL_INCOMING_RECEIVED = "CAC_COMM.CALL_INCOMING_RECEIVED";
    private static final String CHECKPOINT_CAC_COMM_APP_LOGIN_START = "CAC_COMM.APP_LOGIN_START";
    private static final String CHECKPOINT_CAC_COMM_APP_LOGIN_STOP = "CAC_COMM.APP_LOGIN_STOP";
    private static final String CHECKPOINT_CAC_COMM_APP_LOGIN_FAIL = "CAC_COMM.APP_LOGIN_FAIL";
    private static final String CHECKPOINT_CAC_COMM_BOOT_COMPLETED = "CAC_COMM.BOOT_COMPLETED";
    private static final String CHECKPOINT_CAC_COMM_SSO_LOGIN_START = "CAC_COMM.SSO_LOGIN_START";
    private static final String CHECKPOINT_CAC_COMM_SSO_LOGIN_STOP = "CAC_COMM.SSO_LOGIN_STOP";
    private static final String CHECKPOINT_CAC_COMM_SSO_LOGIN_FAIL = "CAC_COMM.SSO_LOGIN_FAIL";
    private static final String CHECKPOINT_CAC_COMM_SSO_LOGOUT_START = "CAC_COMM.SSO_LOGOUT_START";
    private static final String CHECKPOINT_CAC_COMM_SSO_LOGOUT_STOP = "CAC_COMM.SSO_LOGOUT_STOP";
    private static final String CHECKPOINT_CAC_COMM_SSO_LOGOUT_FAIL = "CAC_COMM.SSO_LOGOUT_FAIL";
    private static final String CHECKPOINT_CAC_COMM_VOICE_LOGIN_BUTTON_PRESS = "CAC_COMM.VOICE_LOGIN_BUTTON_PRESS";
    private static final String CHECKPOINT_CAC_COMM_VOICE_LOGOUT_BUTTON_PRESS = "CAC_COMM.VOICE_LOGOUT_BUTTON_PRESS";

    /**
     * Joins an extension and a SIP domain into one number string; for example, extension "ext" and
     * domain "dom" become "ext@dom".
     */
    private static final String EXTENSION_AND_DOMAIN_SEPARATOR = "@";
    /**
     * Debug-level checkpoint names, logged for Bluetooth changes, telecom configuration, in-app
     * updates, device detail lookups and custom voice configuration.
     */
    private static final String CHECKPOINT_CAC_COMM_BLUETOOTH_DEVICE_CHANGE = "CAC_COMM_DEBUG.BLUETOOTH_DEVICE_CHANGE";
    private static final String CHECKPOINT_CAC_COMM_BLUETOOTH_DEVICES_UNPAIRED = "CAC_COMM_DEBUG.BLUETOOTH_DEVICES_UNPAIRED";
    private static final String CHECKPOINT_CAC_COMM_DEBUG_BLUETOOTH_TELECOM_CONFIGURATION = "CAC_COMM_DEBUG.BLUETOOTH_TELECOM_CONFIGURATION";
    private static final String CHECKPOINT_CAC_COMM_CURRENT_BATTERY_STATE = "CAC_COMM.CURRENT_BATTERY_STATE";
    private static final String CHECKPOINT_CAC_COMM_LOW_BATTERY = "CAC_COMM.LOW_BATTERY";
    private static final String CHECKPOINT_CAC_COMM_APP_BATTERY_STATE_CHANGED = "CAC_COMM.APP_BATTERY_STATE_CHANGED";
    private static final String CHECKPOINT_CAC_COMM_START_APPLICATION = "CAC_COMM.START_APPLICATION";
    private static final String CHECKPOINT_CAC_COMM_APP_BATTERY_OPTIMIZATION_REQUEST_SHOWN = "CAC_COMM.APP_BATTERY_OPTIMIZATION_REQUEST_SHOWN";
    private static final String CHECKPOINT_CAC_COMM_USER_INITIATED_LOGIN_RETRY = "CAC_COMM.USER_INITIATED_LOGIN_RETRY";
    private static final String CHECKPOINT_CAC_COMM_DEVICE_IDLE_MODE = "CAC_COMM.DEVICE_IDLE_MODE_STATUS";
    private static final String CHECKPOINT_CAC_COMM_DEVICE_POWER_SAVE_MODE = "CAC_COMM.DEVICE_POWER_SAVE_MODE_STATUS";
    private static final String CHECKPOINT_CAC_COMM_IN_APP_UPDATE_TRIGGERED = "CAC_COMM_DEBUG.IN_APP_UPDATE_TRIGGERED";
    private static final String CHECKPOINT_CAC_COMM_IN_APP_UPDATE_AVAILABILITY = "CAC_COMM_DEBUG.IN_APP_UPDATE_AVAILABILITY";
    private static final String CHECKPOINT_CAC_COMM_IN_APP_UPDATE_SNACKBAR_DISPLAYED = "CAC_COMM_DEBUG.IN_APP_UPDATE_SNACKBAR_DISPLAYED";
    private static final String CHECKPOINT_CAC_COMM_DEBUG_RETRIEVE_DEVICE_DETAILS = "CAC_COMM_DEBUG.RETRIEVE_DEVICE_DETAILS";
    /**
     * Metadata keys for the SSO fail checkpoints and the device detail lookup checkpoints.
     */
    private static final String HTTP_ERROR_CODE = "HTTP_ERROR_CODE";
    private static final String HTTP_SUB_ERROR_CODE = "HTTP_SUB_ERROR_CODE";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_DESCRIPTION = "RESPONSE_DESCRIPTION";
    private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    private static final String URL_DEVICE_ID = "URL_DEVICE_ID";
    private static final String LAST_USED_DEVICE_ID = "LAST_USED_DEVICE_ID";
    private static final String VERSION = "VERSION";
    private static final String CHECKPOINT_CAC_COMM_DEBUG_CUSTOM_VOICE_CONFIGURATION = "CAC_COMM_DEBUG.CUSTOM_VOICE_CONFIGURATION";

    /**
     * Pending start checkpoints, one per flow. A start method stores one here, and the matching
     * stop or fail method removes it with getAndSet(null) and logs it. Each stored start is
     * therefore logged at most once, even if stop and fail race.
     */
    private static final AtomicReference<ConnectCheckpoint> LOGIN_START_CHECKPOINT = new AtomicReference<>(null);
    private static final AtomicReference<ConnectCheckpoint> SSO_LOGIN_START_CHECKPOINT = new AtomicReference<>(null);
    private static final AtomicReference<ConnectCheckpoint> SSO_LOGOUT_START_CHECKPOINT = new AtomicReference<>(null);
    /**
     * Last error code logged by each fail method, used to skip repeats. Integer.MIN_VALUE means no
     * failure has been logged since the last stop. The login one is reset in
     * logAppLoginStopCheckpoint and the SSO ones in their stop methods.
     */
    private static int loginFailErrorCode = Integer.MIN_VALUE;
    private static int previousSSOLoginErrorCode = Integer.MIN_VALUE;
    private static int previousSSOLogoutErrorCode = Integer.MIN_VALUE;

    /**
     * Utility class should only declare static members and not be instantiable.
     */
    private ConnectCheckpointHelper() {
    }

    /**
     * Logs app login start checkpoint
     */
    public static void logAppLoginStartCheckpoint() {
        // Start metadata carries only the SSID, captured now so it reflects the network at the
        // moment the login began.
        JsonObject metadata = new JsonObject();
        addSSID(metadata);

        // Not logged here. The checkpoint waits until logAppLoginStopCheckpoint or
        // logAppLoginFailCheckpoint logs it, so it shows up just before its outcome. A second
        // start before either call replaces the first, which is then never logged.
        LOGIN_START_CHECKPOINT.set(new ConnectCheckpoint(CHECKPOINT_CAC_COMM_APP_LOGIN_START, null, metadata));
    }

    /**
     * Logs app login stop checkpoint
     *
     * @param extensionNumber the extension number of the device
     * @param username        the username of the device
     */
    public static void logAppLoginStopCheckpoint(String extensionNumber, String username) {
        // Takes and clears the pending start, so a later stop or fail cannot log it again.
        ConnectCheckpoint checkpoint = LOGIN_START_CHECKPOINT.getAndSet(null);
        // The SIP configuration may be null, in which case SIP_CONFIG is left out of the metadata
        // below.
        JsonElement jsonConfig = SipConfigurationManager.getInstance(ConnectApplication.getInstance().getApplicationContext()).getSipConfigJson();
        // The future is obtained before the other lookups. Its value is read later with
        // Futures.getUnchecked, which waits for it to complete.
        SettableFuture<Boolean> shouldRecordCalls = ConnectionUtils.shouldRecordCalls();

        // The start is logged before the stop checkpoint so the two appear in order. If no start
        // was pending, only the stop is logged.
        if (checkpoint != null) {
            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), checkpoint);
        }
        // Clearing the last failure code lets the next failure be logged even if it has the same
        // code as a failure before this successful login.
        loginFailErrorCode = Integer.MIN_VALUE;

        JsonObject metadata = new JsonObject();
        metadata.addProperty(METADATA_DEVICE_EXTENSION, extensionNumber);
        metadata.addProperty(METADATA_DEVICE_USERNAME, username);
        // Records whether this login used cached provisioning data rather than fresh provisioning.
        metadata.addProperty(METADATA_CACHED_PROVISIONING, ConnectionUtils.isUsingCachedProvisioning());
        addSSID(metadata);

        if (jsonConfig != null) {
            metadata.add(METADATA_SIP_CONFIG, jsonConfig);
        }

        // The current login retry delay, as reported by ConnectionManager.
        metadata.addProperty(METADATA_LOGIN_RETRY_DELAY, ConnectionManager.getInstance().getLoginRetryDelay());
        // Blocks until the future completes. If the future fails, Guava throws an unchecked
        // exception, and the stop checkpoint is not logged. A null result is stored as JSON null.
        Boolean shouldRecordCallsValue = Futures.getUnchecked(shouldRecordCalls);
        metadata.addProperty(METADATA_RECORD_CALLS, shouldRecordCallsValue);

        metadata.addProperty(METADATA_LOSS_OF_CONNECTIVITY_SOUND_DISABLED, ConnectionUtils.isLossOfConnectivitySoundDisabled());

        metadata.addProperty(METADATA_BLIND_TRANSFER_ENABLED, ConnectionUtils.isBlindTransfer());

        // Only the stop checkpoint records the in-app update setting; the fail checkpoint below
        // leaves it out.
        metadata.addProperty(METADATA_IN_APP_UPDATES_ENABLED, ConnectionUtils.areInAppUpdatesEnabled());

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_APP_LOGIN_STOP, null, metadata);
    }

    /**
     * Logs app login fail checkpoint
     *
     * @param errorCode the error code returned
     */
    public static void logAppLoginFailCheckpoint(final int errorCode) {
        // The pending start is taken even when this failure turns out to be a repeat. In that case
        // it is dropped without ever being logged.
        ConnectCheckpoint checkpoint = LOGIN_START_CHECKPOINT.getAndSet(null);
        JsonElement jsonConfig = SipConfigurationManager.getInstance(ConnectApplication.getInstance().getApplicationContext()).getSipConfigJson();
        final ListenableFuture<Boolean> shouldRecordCalls = ConnectionUtils.shouldRecordCalls();

        // Ensure we are not duplicating failures
        if (errorCode != loginFailErrorCode) {
            // Stored before logging, so a repeat arriving during this call is already seen as a
            // duplicate.
            loginFailErrorCode = errorCode;
            if (checkpoint != null) {
                CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), checkpoint);
            }

            JsonObject metadata = new JsonObject();
            metadata.addProperty(METADATA_REASON_CODE, errorCode);
            addSSID(metadata);

            if (jsonConfig != null) {
                metadata.add(METADATA_SIP_CONFIG, jsonConfig);
            }

            metadata.addProperty(METADATA_LOGIN_RETRY_DELAY, ConnectionManager.getInstance().getLoginRetryDelay());

            // Unlike the stop path, this never waits. If the future has not completed yet,
            // RECORD_CALLS is simply left out.
            if (shouldRecordCalls.isDone()) {
                try {
                    metadata.addProperty(METADATA_RECORD_CALLS, shouldRecordCalls.get());
                } catch (InterruptedException | ExecutionException | CancellationException ex) {
                    // Reached when the completed future failed or was cancelled; the metadata is
                    // logged without RECORD_CALLS.
                    CLog.d(TAG, "Should record calls future not set. Future value will be ignored.");
                }
            }

            metadata.addProperty(METADATA_LOSS_OF_CONNECTIVITY_SOUND_DISABLED, ConnectionUtils.isLossOfConnectivitySoundDisabled());

            metadata.addProperty(METADATA_BLIND_TRANSFER_ENABLED, ConnectionUtils.isBlindTransfer());

            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_APP_LOGIN_FAIL, null, metadata);
        }
    }

    /**
     * Logs app unexpected logout checkpoint
     *
     * @param errorDetails parameters containing the error details
     */
    public static void logAppUnexpectedLogoutCheckpoint(Bundle errorDetails) {
        JsonObject metadata = new JsonObject();

        // Bundle.getInt returns 0 for a missing key and getString returns null, so absent details
        // show up as 0 or JSON null. A null Bundle throws NullPointerException before anything is
        // logged.
        metadata.addProperty(METADATA_REASON_CODE, errorDetails.getInt("authenticationErrorCode"));
        metadata.addProperty(METADATA_SIGNALLING_STATUS_CODE, errorDetails.getInt("signalingStatusCode"));
        metadata.addProperty(METADATA_ACCOUNT_STATUS, errorDetails.getInt("accountStatus"));
        metadata.addProperty(METADATA_ACCOUNT_REASON, errorDetails.getInt("accountReason"));
        metadata.addProperty(METADATA_SIGNALLING_RESPONSE_TEXT, errorDetails.getString("signalingResponseText"));

        // Adds the master IDs of the calls active when the logout happened, if there are any.
        addMasterCallUUIDMetadata(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_APP_UNEXPECTED_LOGOUT, null, metadata);
    }

    /**
     * Logs connected checkpoint
     *
     * @param currentDisconnectionTimeframe the latest disconnection timeframe (in seconds) to add to metadata
     */
    public static void logConnectedCheckpoint(long currentDisconnectionTimeframe) {
        JsonObject metadata = new JsonObject();

        // The whole BSSID history is written, in list order, on every connect.
        metadata.add(METADATA_BSSID_HISTORY, getBSSIDHistoryAsJson(NetworkManager.getInstance().getBSSIDHistory()));
        addSSID(metadata);

        // The long parameter is compared with the int sentinel widened to long. For example,
        // -2147483648 means no duration is known, while 42 writes DISCONNECTED_DURATION_SEC = 42.
        if (currentDisconnectionTimeframe != Integer.MIN_VALUE) {
            metadata.addProperty(METADATA_DISCONNECTED_DURATION_SEC, currentDisconnectionTimeframe);
        }

        addMasterCallUUIDMetadata(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CONNECTED, null, metadata);
    }

    /**
     * Logs disconnected checkpoint
     */
    public static void logDisconnectedCheckpoint() {
        JsonObject metadata = new JsonObject();
        // The history is read once and used for both the full list and the last-successful lookup,
        // so both come from the same list.
        List<BSSIDRecord> bssidHistory = NetworkManager.getInstance().getBSSIDHistory();

        metadata.add(METADATA_BSSID_HISTORY, getBSSIDHistoryAsJson(bssidHistory));
        addSSID(metadata);

        // Notification stream volume at the time of disconnection, read through PeripheralManager.
        metadata.addProperty(METADATA_NOTIFICATION_VOLUME, PeripheralManager.getInstance().getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Only looked up for a non-empty history. The result can still be null when every entry is
        // a disconnected marker, and it is then stored as JSON null.
        if (!bssidHistory.isEmpty()) {
            metadata.addProperty(METADATA_LAST_SUCCESSFUL_BSSID, getLastSuccessfulBSSID(bssidHistory));
        }

        // Ties the disconnection to any calls that were active at that moment.
        addMasterCallUUIDMetadata(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DISCONNECTED, null, metadata);
    }

    /**
     * Logs outgoing call initiated checkpoint
     *
     * @param call The call to add to metadata
     */
    public static void logOutgoingCallInitiatedCheckpoint(Call call) {
        JsonObject metadata = new JsonObject();

        // Call action and direction are dereferenced directly, so a call with no action throws
        // NullPointerException here.
        metadata.addProperty(METADATA_FROM_ACTION, call.getCallAction().name());
        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());
        metadata.addProperty(METADATA_TO_NUMBER, call.getSipAddress());
        metadata.addProperty(METADATA_TO_DISPLAY, call.getCallerIdDisplay());

        // The FROM side is recorded twice: the device registration from ConnectionUtils and, on
        // the next lines, the SSO user from ConnectionManager.
        metadata.addProperty(METADATA_FROM_DEVICE_NUMBER, ConnectionUtils.getExtensionNumber());
        metadata.addProperty(METADATA_FROM_DEVICE_DISPLAY, ConnectionUtils.getDeviceName());

        metadata.addProperty(METADATA_FROM_USER_NUMBER, ConnectionManager.getInstance().getSsoUserExtension());
        metadata.addProperty(METADATA_FROM_USER_DISPLAY, ConnectionManager.getInstance().getSsoUserDisplayName());

        // Voice-call stream volume when the outgoing call starts.
        metadata.addProperty(METADATA_MEDIA_VOLUME, PeripheralManager.getInstance().getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // App-switch details are written only for APP_SWITCH calls that carry an AppSwitchInfo
        // object.
        if (call.getCallAction() == CallAction.APP_SWITCH) {
            AppSwitchInfo appSwitchInfo = call.getAppSwitchInfo();
            if (appSwitchInfo != null) {
                metadata.addProperty(METADATA_APP_SWITCH_APP_NAME, appSwitchInfo.getAppSwitchAppName());
                metadata.addProperty(METADATA_APP_SWITCH_CONTEXT, appSwitchInfo.getAppSwitchContext());
            }
        }

        // On API 26 and above, reads the telecom connection's initiated-from-telecom flag and then
        // clears it. Only the first checkpoint after the flag is set reports true; later
        // checkpoints for the same connection report false unless the flag is set again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && call.getTelecomConnection() != null) {
            metadata.addProperty(METADATA_INITIATED_FROM_BLUETOOTH, call.getTelecomConnection().getInitiatedFromTelecom());
            call.getTelecomConnection().setInitiatedFromTelecom(false);
        }

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_OUTGOING_INITIATED, null, metadata);
    }

    /**
     * Logs outgoing call answered checkpoint
     *
     * @param call The call to add to metadata
     */
    public static void logOutgoingCallAnsweredCheckpoint(Call call) {
        JsonObject metadata = new JsonObject();

        // The answered checkpoint repeats the call and party identifiers so it can be matched with
        // the initiated checkpoint for the same call.
        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());
        metadata.addProperty(METADATA_TO_NUMBER, call.getSipAddress());
        metadata.addProperty(METADATA_TO_DISPLAY, call.getCallerIdDisplay());

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_OUTGOING_ANSWERED, null, metadata);
    }

    /**
     * Logs incoming call received checkpoint
     *
     * @param call The call to add to metadata
     */
    public static void logIncomingCallReceivedCheckpoint(Call call) {
        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());
        metadata.addProperty(METADATA_FROM_NUMBER, call.getSipAddress());
        metadata.addProperty(METADATA_FROM_DISPLAY, call.getCallerIdDisplay());
        // Counts the VoiceManager's active calls when the incoming call is received.
        metadata.addProperty(METADATA_NUMBER_ACTIVE_CALLS, ConnectApplication.getInstance().getVoiceManager().getActiveCalls().size());

        metadata.addProperty(METADATA_MEDIA_VOLUME, PeripheralManager.getInstance().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        metadata.addProperty(METADATA_RINGER_VOLUME, PeripheralManager.getInstance().getStreamVolume(AudioManager.STREAM_RING));
        // Ringer mode is reduced to three labels: silent becomes SILENT, vibrate becomes VIBRATE,
        // and any other mode becomes NORMAL.
        int ringerMode = PeripheralManager.getInstance().getRingerMode();
        String dndMode = (ringerMode == AudioManager.RINGER_MODE_SILENT) ? "SILENT" : ((ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                ? "VIBRATE" : "NORMAL");
        metadata.addProperty(METADATA_RINGER_MODE, dndMode);

        // Notification checks need API 24 or above. The importance check needs API 26 and the
        // paused check needs API 29, so older devices log fewer of these keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager)
                    ConnectApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            metadata.addProperty(METADATA_NOTIFICATIONS_ENABLED, notificationManager.areNotificationsEnabled());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Looks up the incoming-call notification channel by the ID that
                // CallNotificationManager exposes.
                NotificationChannel incomingCallNotificationChannel
                        = notificationManager.getNotificationChannel(CallNotificationManager.INCOMING_CALL_NOTIFICATION_CHANNEL_ID);

                // Defaults to LOW when the channel does not exist. Only IMPORTANCE_HIGH maps to
                // HIGH; default, low and other levels all map to LOW.
                String notificationsImportance = "LOW";
                if (incomingCallNotificationChannel != null) {
                    notificationsImportance = (incomingCallNotificationChannel.getImportance() == NotificationManager.IMPORTANCE_HIGH)
                            ? "HIGH" : "LOW";
                }
                metadata.addProperty(METADATA_NOTIFICATIONS_IMPORTANCE, notificationsImportance);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                metadata.addProperty(METADATA_NOTIFICATIONS_PAUSED, notificationManager.areNotificationsPaused());
            }

            // The interruption filter is recorded only while notifications are enabled for the
            // app.
            if (notificationManager.areNotificationsEnabled()) {
                int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                String notificationInterruptionSettings;
                // Maps the Do Not Disturb filter to a readable label. For example,
                // INTERRUPTION_FILTER_PRIORITY becomes PRIORITY_ONLY.
                switch (interruptionFilter) {
                    case NotificationManager.INTERRUPTION_FILTER_ALL:
                        notificationInterruptionSettings = "ALL_SHOWN";
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_NONE:
                        notificationInterruptionSettings = "ALL_SUPPRESSED";
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                        notificationInterruptionSettings = "ALARMS_ONLY";
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                        notificationInterruptionSettings = "PRIORITY_ONLY";
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                        notificationInterruptionSettings = "UNKNOWN_STATUS";
                        break;
                    // Any filter value not listed above is logged as NOT_RETRIEVABLE.
                    default:
                        notificationInterruptionSettings = "NOT_RETRIEVABLE";
                        break;
                }
                metadata.addProperty(METADATA_NOTIFICATION_INTERRUPTION_SETTINGS, notificationInterruptionSettings);
            }
        }

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_INCOMING_RECEIVED, null, metadata);
    }

    /**
     * Logs incoming call answered checkpoint
     *
     * @param call The call to add to metadata
     */
    public static void logIncomingCallAnsweredCheckpoint(Call call) {
        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());
        metadata.addProperty(METADATA_FROM_NUMBER, call.getSipAddress());
        metadata.addProperty(METADATA_FROM_DISPLAY, call.getCallerIdDisplay());
        metadata.addProperty(METADATA_NUMBER_ACTIVE_CALLS, ConnectApplication.getInstance().getVoiceManager().getActiveCalls().size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && call.getTelecomConnection() != null) {
            metadata.addProperty(METADATA_INITIATED_FROM_BLUETOOTH, call.getTelecomConnection().getInitiatedFromTelecom());
            call.getTelecomConnection().setInitiatedFromTelecom(false);
        }

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_INCOMING_ANSWERED, null, metadata);
    }

    /**
     * Logs blind transfer completed checkpoint
     *
     * @param transferee the call to add to metadata
     * @param number     entered by the transferor
     * @param transferIn resulting transfer call
     */
    public static void logCallBlindTransferCompletedCheckpoint(Call transferee, String number, String transferIn) {
        // Device details may be null. In that case the TRANSFEROR_DEVICE entries are left out.
        CallerIdStorage device = ConnectionUtils.getDeviceUserDetails();

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        String ssoExtension = connectionManager.getSsoUserExtension();
        String ssoDomain = connectionManager.getSsoUserSipDomain();

        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_TRANSFEREE_NUMBER, transferee.getSipAddress());
        metadata.addProperty(METADATA_TRANSFEREE_DISPLAY, transferee.getCallerIdDisplay());

        if (device != null) {
            // Built by string concatenation, so a null extension or domain appears as the text
            // "null" in the value.
            metadata.addProperty(METADATA_TRANSFEROR_DEVICE_NUMBER, device.getExtensionNumber() + EXTENSION_AND_DOMAIN_SEPARATOR + device.getSipDomain());
            metadata.addProperty(METADATA_TRANSFEROR_DEVICE_DISPLAY, device.getDeviceName());
        }

        // The user number is written only when both the SSO extension and the SSO domain are
        // known.
        if (ssoExtension != null && ssoDomain != null) {
            metadata.addProperty(METADATA_TRANSFEROR_USER_NUMBER, ssoExtension + EXTENSION_AND_DOMAIN_SEPARATOR + ssoDomain);
        }

        // Written even when the display name is null, and stored as JSON null in that case.
        metadata.addProperty(METADATA_TRANSFEROR_USER_DISPLAY, connectionManager.getSsoUserDisplayName());

        // The recipient is the number the transferor typed; a blind transfer has no recipient Call
        // object to read details from.
        metadata.addProperty(METADATA_TRANSFER_RECIPIENT_NUMBER, number);

        // The transferee's own ID goes under TRANSFEREE_CALL_ID. The master ID is also the
        // transferee's, and CALL_ID holds the resulting transfer call passed in.
        metadata.addProperty(METADATA_TRANSFEREE_CALL_ID, transferee.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, transferee.getMasterCallUuid());
        metadata.addProperty(METADATA_CALL_ID, transferIn);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_BLIND_TRANSFER_COMPLETED, null, metadata);
    }

    /**
     * Logs call transfer completed checkpoint
     *
     * @param transferee        the call to add to metadata
     * @param transferRecipient the recipient of the transfer
     * @param transferIn        resulting transfer call
     */
    public static void logCallTransferCompletedCheckpoint(Call transferee, Call transferRecipient, String transferIn) {
        // Device and SSO user lookups follow the same pattern as the blind transfer checkpoint
        // above.
        CallerIdStorage device = ConnectionUtils.getDeviceUserDetails();

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        String ssoExtension = connectionManager.getSsoUserExtension();
        String ssoDomain = connectionManager.getSsoUserSipDomain();

        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_TRANSFEREE_NUMBER, transferee.getSipAddress());
        metadata.addProperty(METADATA_TRANSFEREE_DISPLAY, transferee.getCallerIdDisplay());

        if (device != null) {
            metadata.addProperty(METADATA_TRANSFEROR_DEVICE_NUMBER, device.getExtensionNumber() + EXTENSION_AND_DOMAIN_SEPARATOR + device.getSipDomain());
            metadata.addProperty(METADATA_TRANSFEROR_DEVICE_DISPLAY, device.getDeviceName());
        }

        if (ssoExtension != null && ssoDomain != null) {
            metadata.addProperty(METADATA_TRANSFEROR_USER_NUMBER, ssoExtension + EXTENSION_AND_DOMAIN_SEPARATOR + ssoDomain);
        }

        metadata.addProperty(METADATA_TRANSFEROR_USER_DISPLAY, connectionManager.getSsoUserDisplayName());

        // An attended transfer has a recipient Call, so both its number and its display are
        // recorded.
        metadata.addProperty(METADATA_TRANSFER_RECIPIENT_NUMBER, transferRecipient.getSipAddress());
        metadata.addProperty(METADATA_TRANSFER_RECIPIENT_DISPLAY, transferRecipient.getCallerIdDisplay());

        metadata.addProperty(METADATA_TRANSFEREE_CALL_ID, transferee.getCallUuid());
        metadata.addProperty(METADATA_TRANSFER_RECIPIENT_CALL_ID, transferRecipient.getCallUuid());
        // Here the master ID comes from the recipient call, whereas the blind transfer uses the
        // transferee's.
        metadata.addProperty(METADATA_MASTER_CALL_ID, transferRecipient.getMasterCallUuid());
        metadata.addProperty(METADATA_CALL_ID, transferIn);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_TRANSFER_COMPLETED, null, metadata);
    }

    /**
     * Logs call transfer cancelled checkpoint
     *
     * @param transferee the call to add to metadata
     */
    public static void logCallTransferCancelledCheckpoint(Call transferee)

    {
        // The same metadata is used for both cancellation checkpoint names.
        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_CALL_ID, transferee.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, transferee.getMasterCallUuid());

        // The checkpoint name depends on the blind-transfer setting at the moment of cancelling,
        // read from ConnectionUtils, and not on anything stored in the call.
        if(ConnectionUtils.isBlindTransfer()) {
            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_BLIND_TRANSFER_CANCELED, null, metadata);
        }
        else {
            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_TRANSFER_CANCELED, null, metadata);
        }
    }

    /**
     * Logs call ended checkpoint
     *
     * @param call The call to add to metadata
     */
    public static void logCallEndedCheckpoint(Call call) {
        JsonObject metadata = new JsonObject();

        // The call action is dereferenced directly, so it must be set on any call passed to this
        // method.
        metadata.addProperty(METADATA_FROM_ACTION, call.getCallAction().name());
        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());

        metadata.addProperty(METADATA_CALL_START_TIME, CommonUtils.toISODateString(call.getCallStartTime()));

        // End time may still be null when the end is only being initiated. CALL_END_TIME, and the
        // duration added by addCallStatusDetails, are then left out.
        Date callEndTime = call.getCallEndTime();
        if (callEndTime != null)
        {
            metadata.addProperty(METADATA_CALL_END_TIME, CommonUtils.toISODateString(callEndTime));
        }

        // REASON is the name of the call's current status.
        metadata.addProperty(METADATA_REASON, call.getCallStatus().name());

        VQStats stats = call.getVqStats();
        if (stats != null) {
            // Gson serializes the VQStats fields into a nested JSON object that is added as one
            // entry.
            JsonElement vqStats = new Gson().toJsonTree(stats, VQStats.class);

            metadata.add(METADATA_VQ_STATS, vqStats);
        }

        // BSSIDs seen during this call; the key is left out when the call's list is empty.
        if (!call.getBSSIDs().isEmpty()) {
            metadata.add(METADATA_BSSID_HISTORY, getBSSIDHistoryAsJson(call.getBSSIDs()));
        }

        // YES or NO depending on whether the connection status equals CONNECTED when the call
        // ends.
        boolean connected = ConnectionManager.getInstance().getConnectionStatus().equals(ConnectionStatus.CONNECTED);

        // BooleanUtils.toStringYesNo produces lower-case "yes" or "no".
        metadata.addProperty(METADATA_CONNECTED, BooleanUtils.toStringYesNo(connected));

        // Adds the duration, the direction and the FROM and TO party details that depend on
        // direction.
        addCallStatusDetails(call, metadata);

        if (call.getCallAction() == CallAction.APP_SWITCH) {
            AppSwitchInfo appSwitchInfo = call.getAppSwitchInfo();
            if (appSwitchInfo != null) {
                metadata.addProperty(METADATA_APP_SWITCH_APP_NAME, appSwitchInfo.getAppSwitchAppName());
                metadata.addProperty(METADATA_APP_SWITCH_CONTEXT, appSwitchInfo.getAppSwitchContext());
            }
        }

        // Same read-then-clear handling of the initiated-from-telecom flag as at call start and
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && call.getTelecomConnection() != null) {
            metadata.addProperty(METADATA_INITIATED_FROM_BLUETOOTH, call.getTelecomConnection().getInitiatedFromTelecom());
            call.getTelecomConnection().setInitiatedFromTelecom(false);
        }

        int currentAudioSource = PeripheralManager.getInstance().getCurrentAudioDevice();
        String audioSource;

        // Any device other than the speaker or bluetooth is the earpiece
        switch (currentAudioSource) {
            case PeripheralManager.AudioDevice.SPEAKER:
                audioSource = "Speaker";
                break;
            case PeripheralManager.AudioDevice.BLUETOOTH:
                audioSource = "Bluetooth";
                break;
            default:
                audioSource = "Earpiece";
                break;
        }
        metadata.addProperty(AUDIO_SOURCE, audioSource);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_END_INITIATED, null, metadata);
    }

    /**
     * Logs call hold checkpoint
     *
     * @param call        The call to add to metadata
     * @param isAutomatic Indicates whether hold was pressed by the user or performed automatically
     */
    public static void logCallHoldCheckpoint(Call call, boolean isAutomatic) {
        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());
        // "ON" when the call is now ON_HOLD and "OFF" otherwise. Called after a resume, this logs
        // OFF.
        metadata.addProperty(METADATA_STATUS, BooleanUtils.toStringOnOff(call.getCallStatus() == CallStatus.ON_HOLD).toUpperCase(Locale.getDefault()));

        // Same read-then-clear handling of the telecom flag as in the call checkpoints above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && call.getTelecomConnection() != null) {
            metadata.addProperty(METADATA_INITIATED_FROM_BLUETOOTH, call.getTelecomConnection().getInitiatedFromTelecom());
            call.getTelecomConnection().setInitiatedFromTelecom(false);
        }

        // One method serves both user presses and automatic holds; only the checkpoint name
        // differs.
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), isAutomatic ? CHECKPOINT_CAC_COMM_AUTO_CALL_HOLD : CHECKPOINT_CAC_COMM_CALL_HOLD_PRESS, null, metadata);
    }

    /**
     * Logs call transfer press checkpoint
     *
     * @param call The call to add to metadata
     */
    public static void logCallTransferPressedCheckpoint(Call call) {
        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_CALL_ID, call.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_TRANSFER_PRESS, null, metadata);
    }

    /**
     * Logs call switch checkpoints.
     * A background checkpoint, with the master call IDs of both calls, is logged only if a background call is given.
     * A foreground checkpoint for the foreground call is always logged.
     *
     * @param backgroundCall to add to metadata
     * @param foregroundCall to add to metadata
     */
    public static void logCallSwitchCheckpoint(Call backgroundCall, Call foregroundCall) {
        // The background checkpoint is optional. When no call is being moved to the background,
        // only the foreground checkpoint below is logged.
        if (backgroundCall != null) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty(METADATA_CALL_ID, backgroundCall.getCallUuid());
            metadata.addProperty(METADATA_MASTER_CALL_ID, backgroundCall.getMasterCallUuid());
            // The array lists the background call's master ID first and the foreground call's
            // second, taken from the two arguments rather than from the VoiceManager.
            metadata.add(METADATA_ACTIVE_CALLS_MASTER_UUID, getActiveCallMasterCallUUID(Lists.newArrayList(backgroundCall, foregroundCall)));

            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_SWITCH_BACKGROUND, null, metadata);
        }

        // foregroundCall is dereferenced without a check, so it must never be null.
        JsonObject metadata = new JsonObject();
        metadata.addProperty(METADATA_CALL_ID, foregroundCall.getCallUuid());
        metadata.addProperty(METADATA_MASTER_CALL_ID, foregroundCall.getMasterCallUuid());

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CALL_SWITCH_FOREGROUND, null, metadata);
    }

    /**
     * Logs call speakerphone checkpoint
     *
     * @param isOn        Whether the speakerphone is turned on
     * @param isAutomatic Indicates whether the speakerphone was pressed by the user or performed automatically
     */
    public static void logCallSpeakerphoneCheckpoint(boolean isOn, boolean isAutomatic) {
        JsonObject metadata = new JsonObject();

        // Written as "ON" or "OFF"; automatic changes and user presses get different checkpoint
        // names.
        metadata.addProperty(METADATA_STATUS, BooleanUtils.toStringOnOff(isOn).toUpperCase(Locale.getDefault()));

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), isAutomatic ? CHECKPOINT_CAC_COMM_AUTO_CALL_SPEAKER : CHECKPOINT_CAC_COMM_CALL_SPEAKER_PRESS, null, metadata);
    }

    /**
     * Logs call bluetooth checkpoint
     *
     * @param isOn        Whether the bluetooth is turned on
     * @param isAutomatic Indicates whether the bluetooth was pressed by the user or performed automatically
     */
    public static void logCallBluetoothCheckpoint(boolean isOn, boolean isAutomatic) {
        JsonObject metadata = new JsonObject();

        // Same ON/OFF encoding and automatic-versus-press naming as the speakerphone checkpoint.
        metadata.addProperty(METADATA_STATUS, BooleanUtils.toStringOnOff(isOn).toUpperCase(Locale.getDefault()));

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), isAutomatic ? CHECKPOINT_CAC_COMM_AUTO_CALL_BLUETOOTH : CHECKPOINT_CAC_COMM_CALL_BLUETOOTH_PRESS, null, metadata);
    }

    /**
     * Logs call bluetooth device changed checkpoint
     */
    public static void logCallBluetoothDeviceChangedCheckpoint() {
        // Logged with an empty metadata object, unlike the boot checkpoint below, which uses the
        // overload without metadata.
        JsonObject metadata = new JsonObject();

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_BLUETOOTH_DEVICE_CHANGE, null, metadata);
    }

    /**
     * Logs call bluetooth devices unpaired checkpoint
     */
    public static void logCallBluetoothDevicesUnpairedCheckpoint() {
        JsonObject metadata = new JsonObject();

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_BLUETOOTH_DEVICES_UNPAIRED, null, metadata);
    }

    /**
     * Logs bluetooth telecom checkpoint
     *
     * @param isEnabled Whether the bluetooth telecom is enabled
     */
    public static void logCallBluetoothTelecomCheckpoint(boolean isEnabled) {
        JsonObject metadata = new JsonObject();

        // Reports the telecom Bluetooth configuration as ON or OFF under one debug checkpoint
        // name.
        metadata.addProperty(METADATA_STATUS, BooleanUtils.toStringOnOff(isEnabled).toUpperCase(Locale.getDefault()));

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DEBUG_BLUETOOTH_TELECOM_CONFIGURATION, null, metadata);
    }

    /**
     * Logs call microphone mute checkpoint
     *
     * @param isMuted     Whether the microphone is muted
     * @param isAutomatic Indicates whether the mute button was pressed by the user or performed automatically
     */
    public static void logCallMicrophoneMuteCheckpoint(boolean isMuted, boolean isAutomatic) {
        JsonObject metadata = new JsonObject();

        // Same ON/OFF encoding as the other audio checkpoints.
        metadata.addProperty(METADATA_STATUS, BooleanUtils.toStringOnOff(isMuted).toUpperCase(Locale.getDefault()));

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), isAutomatic ? CHECKPOINT_CAC_COMM_AUTO_CALL_MUTE : CHECKPOINT_CAC_COMM_CALL_MUTE_PRESS, null, metadata);
    }

    /**
     * Logs boot complete checkpoint
     */
    public static void logBootCompleteCheckpoint() {
        // Uses the overload that takes only a name, so no metadata is attached.
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_BOOT_COMPLETED);
    }

    /**
     * Logs sso login start checkpoint
     *
     * @param deviceContactId the contact id of the device
     * @param auth            the user login authentication credentials
     */
    public static void logSSOLoginStartCheckpoint(String deviceContactId, SSOAuth auth) {
        // Both arguments are required; Guava throws NullPointerException before any metadata is
        // built.
        Preconditions.checkNotNull(deviceContactId);
        Preconditions.checkNotNull(auth);

        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_DEVICE_CONTACT_ID, deviceContactId);
        metadata.addProperty(METADATA_PERSONNEL_CONTACT_ID, auth.getContactId());
        metadata.addProperty(METADATA_TENANT_ID, auth.getTenantId());
        metadata.addProperty(METADATA_USER_DISPLAY, auth.getUserName());

        // The authenticated username is optional and is left out when the auth object has none.
        if (auth.getMillenniumUsername() != null) {
            metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, auth.getMillenniumUsername());
        }

        metadata.addProperty(METADATA_MESSENGER_APP_VERSION, auth.getAppVersion());
        addSSID(metadata);

        // Stored, not logged. logSSOLoginStopCheckpoint or logSSOLoginFailCheckpoint logs it
        // later; a second start before either replaces it.
        SSO_LOGIN_START_CHECKPOINT.set(new ConnectCheckpoint(CHECKPOINT_CAC_COMM_SSO_LOGIN_START, null, metadata));
    }

    /**
     * Logs sso logout start checkpoint
     *
     * @param deviceContactId the contact id of the device
     * @param auth            the user logout authentication credentials, if available. Else, null
     */
    public static void logSSOLogoutStartCheckpoint(String deviceContactId, SSOAuth auth) {
        // Only the device contact ID is required here. The auth argument may be null, in which
        // case the username is left out.
        Preconditions.checkNotNull(deviceContactId);

        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_DEVICE_CONTACT_ID, deviceContactId);

        if (auth != null && auth.getMillenniumUsername() != null) {
            metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, auth.getMillenniumUsername());
        }

        addSSID(metadata);

        // Held for logSSOLogoutStopCheckpoint, which reads DEVICE_CONTACT_ID back out of this
        // metadata. That key is always present, because deviceContactId is checked for null above.
        SSO_LOGOUT_START_CHECKPOINT.set(new ConnectCheckpoint(CHECKPOINT_CAC_COMM_SSO_LOGOUT_START, null, metadata));
    }

    /**
     * Logs voice logout button press checkpoint
     */
    public static void logVoiceLogoutButtonPressCheckpoint() {
        JsonObject metadata = new JsonObject();

        // For voice button presses, AUTHENTICATED_USERNAME holds the SSO user extension rather
        // than an SSOAuth username.
        metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, ConnectionManager.getInstance().getSsoUserExtension());

        // Uses the overload that takes a name and metadata directly, without the null middle
        // argument used elsewhere.
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_VOICE_LOGOUT_BUTTON_PRESS, metadata);
    }

    /**
     * Logs voice login button press checkpoint
     */
    public static void logVoiceLoginButtonPressCheckpoint() {
        JsonObject metadata = new JsonObject();

        metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, ConnectionManager.getInstance().getSsoUserExtension());

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_VOICE_LOGIN_BUTTON_PRESS, metadata);
    }

    /**
     * Logs sso login stop checkpoint
     *
     * @param deviceContactId the contact id of the device
     * @param auth            the user login authentication credentials
     */
    public static void logSSOLoginStopCheckpoint(String deviceContactId, SSOAuth auth) {
        // Both arguments are required; auth is read again below for contact, tenant, name and
        // version.
        Preconditions.checkNotNull(deviceContactId);
        Preconditions.checkNotNull(auth);

        // Takes the pending start. If the start was never called, only the stop checkpoint is
        // logged.
        ConnectCheckpoint startCheckpoint = SSO_LOGIN_START_CHECKPOINT.getAndSet(null);
        String extensionNumber = ConnectionUtils.getExtensionNumber();
        String userNumber = ConnectionManager.getInstance().getSsoUserExtension();
        String username = auth.getMillenniumUsername();

        if (startCheckpoint != null) {
            // The start is logged before the stop so the pair appears in order.
            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), startCheckpoint);
        }

        JsonObject metadata = new JsonObject();

        // Each identity entry is added only when it is known, so the JSON has no null username,
        // extension or user number.
        if (username != null) {
            metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, username);
        }

        if (extensionNumber != null) {
            metadata.addProperty(METADATA_DEVICE_EXTENSION, extensionNumber);
        }

        if (userNumber != null) {
            metadata.addProperty(METADATA_USER_NUMBER, userNumber);
        }

        metadata.addProperty(METADATA_DEVICE_CONTACT_ID, deviceContactId);
        metadata.addProperty(METADATA_PERSONNEL_CONTACT_ID, auth.getContactId());
        metadata.addProperty(METADATA_TENANT_ID, auth.getTenantId());
        metadata.addProperty(METADATA_USER_DISPLAY, auth.getUserName());
        metadata.addProperty(METADATA_MESSENGER_APP_VERSION, auth.getAppVersion());
        addSSID(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_SSO_LOGIN_STOP, metadata);

        // Reset only after the stop is logged; from here on, any SSO login failure code is logged
        // again.
        previousSSOLoginErrorCode = Integer.MIN_VALUE;
    }

    /**
     * Logs sso login fail checkpoint
     *
     * @param errorCode    the error code returned
     * @param errorCodeSub the sub error code returned
     * @param auth         the user login authentication credentials
     */
    public static void logSSOLoginFailCheckpoint(String errorCode, String errorCodeSub, SSOAuth auth) {
        // A null code becomes 0 for the duplicate check. A non-numeric code throws
        // NumberFormatException here, before the pending start is taken, so the start stays
        // stored.
        int errorCodeInt = (errorCode != null) ? Integer.parseInt(errorCode) : 0;

        ConnectCheckpoint startCheckpoint = SSO_LOGIN_START_CHECKPOINT.getAndSet(null);
        // auth is dereferenced without a check, so it must not be null.
        String username = auth.getMillenniumUsername();

        // Ensure we are not duplicating failures
        if (previousSSOLoginErrorCode != errorCodeInt) {
            // For example, codes "401", "401", "500" log 401 once and then 500. A null code and
            // "0" count as the same code.
            previousSSOLoginErrorCode = errorCodeInt;
            if (startCheckpoint != null) {
                CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), startCheckpoint);
            }

            JsonObject metadata = new JsonObject();

            // The raw string is logged, not the parsed int, so a null code is written as JSON
            // null.
            metadata.addProperty(HTTP_ERROR_CODE, errorCode);
            metadata.addProperty(HTTP_SUB_ERROR_CODE, errorCodeSub);

            if (username != null) {
                metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, username);
            }

            addSSID(metadata);

            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_SSO_LOGIN_FAIL, metadata);
        }
    }

    /**
     * Logs sso logout stop checkpoint
     *
     * @param auth the user login authentication credentials, if available. Else, null
     */
    public static void logSSOLogoutStopCheckpoint(SSOAuth auth) {
        // May be null if no logout start is pending; the stop checkpoint is then logged without
        // DEVICE_CONTACT_ID.
        ConnectCheckpoint startCheckpoint = SSO_LOGOUT_START_CHECKPOINT.getAndSet(null);
        JsonObject metadata = new JsonObject();

        if (startCheckpoint != null) {
            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), startCheckpoint);
            // Reads the device contact ID back from the stored start metadata. This relies on the
            // start always holding that key as a string.
            metadata.addProperty(METADATA_DEVICE_CONTACT_ID, startCheckpoint.getJsonMetadata().get(METADATA_DEVICE_CONTACT_ID).getAsString());
        }

        if (auth != null && auth.getMillenniumUsername() != null) {
            metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, auth.getMillenniumUsername());
        }
        addSSID(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_SSO_LOGOUT_STOP, metadata);

        // From here on, any SSO logout failure code is logged again.
        previousSSOLogoutErrorCode = Integer.MIN_VALUE;
    }

    /**
     * Logs sso logout fail checkpoint
     *
     * @param errorCode    the error code returned
     * @param errorCodeSub the sub error code returned
     * @param auth         the user logout authentication credentials, if available. Else, null
     */
    public static void logSSOLogoutFailCheckpoint(String errorCode, String errorCodeSub, SSOAuth auth) {
        // Unlike the login fail path, the pending start is taken before parsing. A
        // NumberFormatException from a non-numeric code leaves it cleared and unlogged.
        ConnectCheckpoint startCheckpoint = SSO_LOGOUT_START_CHECKPOINT.getAndSet(null);
        int errorCodeInt = (errorCode != null) ? Integer.parseInt(errorCode) : 0;

        // Same repeat suppression as SSO login failures, keyed on the parsed code, with null
        // treated as 0.
        if (previousSSOLogoutErrorCode != errorCodeInt) {
            previousSSOLogoutErrorCode = errorCodeInt;
            if (startCheckpoint != null) {
                CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), startCheckpoint);
            }

            JsonObject metadata = new JsonObject();
            metadata.addProperty(HTTP_ERROR_CODE, errorCode);
            metadata.addProperty(HTTP_SUB_ERROR_CODE, errorCodeSub);

            if (auth != null && auth.getMillenniumUsername() != null) {
                metadata.addProperty(METADATA_AUTHENTICATED_USERNAME, auth.getMillenniumUsername());
            }
            addSSID(metadata);

            CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_SSO_LOGOUT_FAIL, metadata);
        }
    }

    /**
     * Logs a battery state change
     *
     * @param powerConnected : Power connected status(connected : {@code true} , disconnected : {@code false})
     */
    public static void logBatteryStateChangeCheckpoint(boolean powerConnected) {
        JsonObject metadata = new JsonObject();
        // The new state is POWER_CONNECTED for true and POWER_DISCONNECTED for false, with battery
        // details added alongside.
        metadata.addProperty(NEW_STATE, powerConnected ? POWER_CONNECTED : POWER_DISCONNECTED);
        // The return value is not needed, because the helper adds entries to the object it is
        // given.
        addCurrentBatteryDetails(metadata);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_APP_BATTERY_STATE_CHANGED, metadata);
    }

    /**
     * Logs current battery status
     */
    public static void logCurrentBatteryStatus() {
        JsonObject metadata = new JsonObject();
        addCurrentBatteryDetails(metadata);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_CURRENT_BATTERY_STATE, metadata);
    }

    /**
     * Logs low battery checkpoint
     */
    public static void logLowBatteryCheckpoint() {
        JsonObject metadata = new JsonObject();

        // Records the battery level and temperature when low battery is reported, as far as the
        // battery intent provides them.
        addCurrentBatteryDetails(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_LOW_BATTERY, metadata);
    }

    /**
     * Logs start application checkpoint
     *
     * @param ignoringBatteryOptimizations : Whether the app is ignoring battery optimizations, if known. Else, null
     */
    public static void logStartApplicationCheckpoint(final Boolean ignoringBatteryOptimizations) {
        JsonObject metadata = new JsonObject();
        // Collects the output of getprop. If the process cannot be run or read, PATCH_VER is still
        // written with whatever was read, possibly nothing.
        StringBuilder patchVersion = new StringBuilder();
        String buildDisplay = Build.DISPLAY;
        Process process = null;
        String patchLine;
        try {
            // Runs getprop as a child process to read one system property. An IOException is
            // logged and leaves process null.
            process = Runtime.getRuntime().exec("getprop persist.sys.cfe.patchver");
        } catch (IOException e) {
            CLog.w(TAG, "Error in fetching process getprop");
        }
        if (process != null) {
            BufferedReader patchVersionBufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));

            try {
                // Appends all output lines with no separator between them; getprop normally prints
                // the property value on a single line.
                while ((patchLine = patchVersionBufferedReader.readLine()) != null) {
                    patchVersion.append(patchLine);
                }
            } catch (IOException e) {
                CLog.w(TAG, "Error in reading patch version");
            } finally {
                // Closes the reader and destroys the process on both success and read failure, so
                // the child process does not outlive this method.
                FileUtils.closeStream(patchVersionBufferedReader);
                process.destroy();
            }
        }

        metadata.addProperty(METADATA_BUILD_DISPLAY, buildDisplay);
        metadata.addProperty(METADATA_PATCH_VER, patchVersion.toString());
        // Written only when the caller knows the battery optimization state; null means unknown,
        // and the key is then left out.
        if (ignoringBatteryOptimizations != null) {
            metadata.addProperty(METADATA_APP_IGNORING_BATTERY_OPTIMIZATION, ignoringBatteryOptimizations);
        }

        // Battery level and temperature are appended last, after the build and patch details.
        addCurrentBatteryDetails(metadata);

        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_START_APPLICATION, metadata);

    }

    /**
     * logs the instance when login retry is initiated by the user
     */
    public static void logUserInitiatedLoginRetry() {
        // Logged with null metadata, so this checkpoint carries no
        // metadata.
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_USER_INITIATED_LOGIN_RETRY, null);
    }

    /**
     * logs the instance when the battery optimization request is shown
     */
    public static void logBatteryOptimizationRequestCheckpoint(final Boolean ignoringBatteryOptimizations) {
        JsonObject metadata = new JsonObject();
        // Unlike the start-application checkpoint, a null value is written here as JSON null
        // instead of being left out.
        metadata.addProperty(METADATA_APP_IGNORING_BATTERY_OPTIMIZATION, ignoringBatteryOptimizations);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_APP_BATTERY_OPTIMIZATION_REQUEST_SHOWN, metadata);
    }

    /**
     * logs the device idle mode status
     */
    public static void logDeviceIdleModeCheckpoint(boolean active) {
        JsonObject metadata = new JsonObject();
        // A single ACTIVE boolean, logged under its own checkpoint name; the power save method
        // below follows the same pattern.
        metadata.addProperty(METADATA_ACTIVE, active);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DEVICE_IDLE_MODE, metadata);
    }

    /**
     * logs the device power save mode status
     */
    public static void logPowerSaveModeCheckpoint(boolean active) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty(METADATA_ACTIVE, active);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DEVICE_POWER_SAVE_MODE, metadata);
    }

    /**
     * logs the instance when in-app update is triggered
     */
    public static void logInAppUpdateTriggeredCheckpoint(boolean isTriggeredManually) {
        JsonObject metadata = new JsonObject();
        // Records whether the update was started manually or automatically.
        metadata.addProperty(IS_TRIGGERED_MANUALLY, isTriggeredManually);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_IN_APP_UPDATE_TRIGGERED, metadata);
    }

    /**
     * logs the outcome of the update availability check
     */
    public static void logInAppUpdateAvailabilityCheckpoint(int currentVersionCode, Integer availableVersionCode) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty(CURRENT_VERSION_CODE, currentVersionCode);
        // An update is available only if the available version is newer than the current version.
        metadata.addProperty(IN_APP_UPDATE_AVAILABLE, availableVersionCode != null && currentVersionCode < availableVersionCode);
        // A null available version is stored as JSON null, not left out.
        metadata.addProperty(AVAILABLE_VERSION_CODE, availableVersionCode);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_IN_APP_UPDATE_AVAILABILITY, metadata);
    }

    /**
     * logs the instance when in-app update snackbar is displayed
     */
    public static void logInAppUpdateSnackbarCheckpoint(String statusString) {
        JsonObject metadata = new JsonObject();
        // The status string is logged exactly as the caller passes it.
        metadata.addProperty(SNACKBAR_UPDATE_STATUS, statusString);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_IN_APP_UPDATE_SNACKBAR_DISPLAYED, metadata);
    }

    /**
     * logs the REST call details about the who am i call
     */
    public static void logWhoAmIRestCallDetailsCheckpoint(int responseCodeInt, String responseDescription, int whoAmICodeVersion) {
        JsonObject metadata = new JsonObject();
        // Shares its checkpoint name with the overload below, which also records an HTTP error
        // code.
        metadata.addProperty(RESPONSE_CODE, responseCodeInt);
        metadata.addProperty(RESPONSE_DESCRIPTION, responseDescription);
        metadata.addProperty(VERSION, whoAmICodeVersion);
        // Identifies the device by serial number and by the device ID used in the lookup URL.
        metadata.addProperty(SERIAL_NUMBER, CommonUtils.getSerial(ConnectApplication.getInstance()));
        metadata.addProperty(URL_DEVICE_ID, ConnectionUtils.getDeviceIdForUrl());
        // The last-used device IDs are added only when migration is enabled, converted to text
        // with String.valueOf.
        if (ConnectionUtils.isMigrationEnabled()) {
            metadata.addProperty(LAST_USED_DEVICE_ID, String.valueOf(ConnectionUtils.getLastUsedDeviceIds()));
        }
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DEBUG_RETRIEVE_DEVICE_DETAILS, metadata);
    }

    /**
     * logs the REST call details about the who am i call, including the HTTP error code
     */
    public static void logWhoAmIRestCallDetailsCheckpoint(int httpErrorCode, int responseCode, String responseDescription, int version) {
        JsonObject metadata = new JsonObject();
        // The only difference from the overload above is this extra HTTP_ERROR_CODE entry.
        metadata.addProperty(HTTP_ERROR_CODE, httpErrorCode);
        metadata.addProperty(RESPONSE_CODE, responseCode);
        metadata.addProperty(RESPONSE_DESCRIPTION, responseDescription);
        metadata.addProperty(VERSION, version);
        metadata.addProperty(SERIAL_NUMBER, CommonUtils.getSerial(ConnectApplication.getInstance()));
        metadata.addProperty(URL_DEVICE_ID, ConnectionUtils.getDeviceIdForUrl());
        if (ConnectionUtils.isMigrationEnabled()) {
            metadata.addProperty(LAST_USED_DEVICE_ID, String.valueOf(ConnectionUtils.getLastUsedDeviceIds()));
        }
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DEBUG_RETRIEVE_DEVICE_DETAILS, metadata);
    }

    /**
     * logs the custom voice configuration
     */
    public static void logCustomVoiceICommandCheckpoint(Map<String, String> configuration) {
        JsonObject metadata = new JsonObject();
        // Gson turns the map into a JSON object with one string entry for each configuration key.
        JsonElement voiceConfigs = new Gson().toJsonTree(configuration);
        metadata.add(METADATA_VOICE_CONFIGURATIONS, voiceConfigs);
        CHECKPOINT_LOGGER.logCheckPoint(ConnectApplication.getInstance(), CHECKPOINT_CAC_COMM_DEBUG_CUSTOM_VOICE_CONFIGURATION, metadata);
    }

    /**
     * Adds battery percent and temperature to the given object and returns the same object.
     */
    private static JsonObject addCurrentBatteryDetails(final JsonObject metadata) {
        Context context = ConnectApplication.getInstance();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything. It may be null, and then no battery keys are added.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        if (batteryStatus != null) {
            if (batteryStatus.hasExtra(BatteryManager.EXTRA_LEVEL)) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Scale defaults to 100 when missing. The percent is computed in integer math and
                // truncated: level 45 with scale 100 gives 45, and level 91 with scale 200 gives
                // 45.
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int currentBatteryPercent = level * 100 / scale;
                metadata.addProperty(METADATA_BATTERY_PERCENT, currentBatteryPercent);
                CLog.d(TAG, "Current battery level " + currentBatteryPercent);
            } else {
                CLog.d(TAG, "Current battery level not available");
            }
            if (batteryStatus.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
                int tempInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // The temperature extra is in tenths of a degree: 315 becomes 31.5. DecimalFormat
                // keeps at most one decimal place and uses the default locale, so the decimal
                // separator may be a comma.
                float tempFloat = (float) tempInt / 10;
                final DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(1);
                String currentBatteryTemperature = decimalFormat.format(tempFloat);
                metadata.addProperty(METADATA_BATTERY_TEMPERATURE, currentBatteryTemperature);
                CLog.d(TAG, "Current battery temperature " + currentBatteryTemperature);
            } else {
                CLog.d(TAG, "Current battery temperature not available");
            }
        } else {
            // With no sticky intent, neither BATTERY_PERCENT nor BATTERY_TEMPERATURE_C is written.
            CLog.i(TAG, "Battery intent is null, cannot record current battery details.");
        }
        return metadata;
    }

    /**
     * Turns BSSID records into an array of BSSID and CHANGE_DATE objects, in the list's order; an
     * empty list gives an empty array.
     */
    private static JsonArray getBSSIDHistoryAsJson(List<BSSIDRecord> bssidHistory) {
        JsonArray jsonBSSIDHistoryArray = new JsonArray();

        for (BSSIDRecord bssidRecord : bssidHistory) {
            JsonObject jsonBSSIDRecord = new JsonObject();

            jsonBSSIDRecord.addProperty(METADATA_BSSID, bssidRecord.getBSSID());
            jsonBSSIDRecord.addProperty(METADATA_CHANGE_DATE, CommonUtils.toISODateString(bssidRecord.getChangeDate()));

            jsonBSSIDHistoryArray.add(jsonBSSIDRecord);
        }

        return jsonBSSIDHistoryArray;
    }

    /**
     * One object per call, each holding only the call's master ID, in list order.
     */
    private static JsonArray getActiveCallMasterCallUUID(List<Call> callList) {
        JsonArray uuidArray = new JsonArray();
        for (Call call : callList) {
            JsonObject uuidObject = new JsonObject();
            uuidObject.addProperty(METADATA_MASTER_CALL_ID, call.getMasterCallUuid());

            uuidArray.add(uuidObject);
        }

        return uuidArray;
    }

    /**
     * Adds the active calls' master IDs and, when a primary call exists, its master ID under
     * MASTER_CALL_ID.
     */
    private static void addMasterCallUUIDMetadata(JsonObject metadata) {
        VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
        List<Call> activeCalls = voiceManager.getActiveCalls();
        // With no active calls, neither key is added, not even an empty array.
        if (!activeCalls.isEmpty()) {
            JsonArray activeCallArray = getActiveCallMasterCallUUID(activeCalls);
            metadata.add(METADATA_ACTIVE_CALLS_MASTER_UUID, activeCallArray);

            Call primaryCall = voiceManager.getPrimaryActiveCall();
            if (primaryCall != null) {
                metadata.addProperty(METADATA_PRIMARY_ACTIVE_CALL_MASTER_UUID, primaryCall.getMasterCallUuid());
            }
        }
    }

    /**
     * Finds the most recent BSSID that is not the disconnected marker, or null if there is none.
     */
    private static String getLastSuccessfulBSSID(List<BSSIDRecord> bssidHistory) {
        String lastSuccessfulBSSID = null;

        // Walks from the newest entry back to the oldest. For [A, disconnected, B, disconnected],
        // the result is B.
        int index = bssidHistory.size() - 1;
        while (index >= 0) {
            BSSIDRecord bssidRecord = bssidHistory.get(index);
            // Compares against the literal marker "disconnected"; each record's BSSID must be
            // non-null, since equals is called on it.
            if (!bssidRecord.getBSSID().equals("disconnected")) {
                lastSuccessfulBSSID = bssidRecord.getBSSID();
                break;
            }

            index--;
        }
        return lastSuccessfulBSSID;
    }

    private static void addCallStatusDetails(Call call, JsonObject callContext) {
        // Start time must be non-null whenever an end time is set, since both are dereferenced for
        // the duration.
        Date callStartTime = call.getCallStartTime();
        Date callEndTime = call.getCallEndTime();
        ConnectionManager connectionManager = ConnectionManager.getInstance();

        CallerIdStorage device = ConnectionUtils.getDeviceUserDetails();

        if (callEndTime != null) {
            // Duration truncates to whole seconds: 65,900 ms gives 65.
            long durationMillis = callEndTime.getTime() - callStartTime.getTime();
            callContext.addProperty(METADATA_CALL_DURATION_SEC, TimeUnit.MILLISECONDS.toSeconds(durationMillis));
        }

        // Direction is always written; the party details below depend on it.
        callContext.addProperty(METADATA_CALL_DIRECTION, call.getCallDirection().toString());

        // INCOMING records the remote party as FROM and this device and user as TO. OUTGOING
        // records the reverse. Any other direction adds no party details.
        switch (call.getCallDirection()) {
            case INCOMING:
                callContext.addProperty(METADATA_FROM_NUMBER, call.getSipAddress());
                callContext.addProperty(METADATA_FROM_DISPLAY, call.getCallerIdDisplay());

                // Note: if unable to get active device details, these won't be logged
                if (device != null) {
                    callContext.addProperty(METADATA_TO_DEVICE_NUMBER, device.getExtensionNumber());
                    callContext.addProperty(METADATA_TO_DEVICE_DISPLAY, device.getDeviceName());
                }

                // Written even when the SSO extension or display name is null, which gives JSON
                // null values.
                callContext.addProperty(METADATA_TO_USER_NUMBER, connectionManager.getSsoUserExtension());
                callContext.addProperty(METADATA_TO_USER_DISPLAY, connectionManager.getSsoUserDisplayName());
                break;

            case OUTGOING:
                callContext.addProperty(METADATA_TO_NUMBER, call.getSipAddress());
                callContext.addProperty(METADATA_TO_DISPLAY, call.getCallerIdDisplay());

                // Note: if unable to get active device details, these won't be logged
                if (device != null) {
                    callContext.addProperty(METADATA_FROM_DEVICE_NUMBER, device.getExtensionNumber());
                    callContext.addProperty(METADATA_FROM_DEVICE_DISPLAY, device.getDeviceName());
                }

                callContext.addProperty(METADATA_FROM_USER_NUMBER, connectionManager.getSsoUserExtension());
                callContext.addProperty(METADATA_FROM_USER_DISPLAY, connectionManager.getSsoUserDisplayName());
                break;

            default:
                break;
        }
    }

    /**
     * Adds the current SSID from NetworkManager, or leaves the key out when it is null.
     */
    private static void addSSID(JsonObject metadata) {
        String ssid = NetworkManager.getInstance().getSSID();
        if (ssid != null) {
            metadata.addProperty(METADATA_SSID, ssid);
        }
    }
}
