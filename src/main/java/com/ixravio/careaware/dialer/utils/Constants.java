/*
 * Gathers the app's shared constants: the HTTP user agent and request timeout, attribute key
 * names, broadcast action and intent extra names, configuration setting keys, numeric error codes
 * and logging app IDs. Every field is public, static and final, and the private constructor keeps
 * the class from being created.
 */
package com.ixravio.careaware.dialer.utils;

import android.os.Build;

import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.google.common.base.CharMatcher;

import java.util.concurrent.TimeUnit;

/**
 * Holds all of the constants used throughout the application
 * This class cannot be instantiated.
 */
public final class Constants {
    /**
     * Built once when the class is first loaded, so ConnectionUtils.getDeviceIdForUrl must be
     * callable by then. Manufacturer, model and device id are joined with colons, and then every
     * space is removed, so a manufacturer "Acme Corp" appears as "AcmeCorp". Only the space
     * character is stripped; tabs or other whitespace stay.
     */
    public static final String USER_AGENT = CharMatcher.is(' ').removeFrom(String.format("ConnectVoice:%1$s:%2$s:%3$s",
            Build.MANUFACTURER, Build.MODEL, ConnectionUtils.getDeviceIdForUrl()));

    /**
     * Ten seconds becomes 10000 ms, which fits easily in the int cast.
     */
    public static final int DEFAULT_HTTP_REQUEST_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * These values are attribute key names, not the attribute values themselves.
     */
    public static final String NEW_RELIC_SERIAL_NUMBER = "serialNumber";
    public static final String NEW_RELIC_DEVICE_NAME = "deviceName";
    public static final String NEW_RELIC_CLIENT_MNEMONIC = "clientMnemonic";
    public static final String NEW_RELIC_USER_EXTENSION = "userExtension";
    public static final String NEW_RELIC_DEVICE_EXTENSION = "deviceExtension";
    public static final String NEW_RELIC_ANDROID_ID = "androidID";
    public static final String NEW_RELIC_USER_DISPLAY_NAME = "userDisplayName";
    public static final String NEW_RELIC_TENANT_ID = "tenantId";

    public static final String AUDIO_DSCP = "audioDSCP";

    /**
     * One hour is 3,600,000 ms, kept as a long.
     */
    public static final long BATTERY_STATUS_LOG_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    public static final String ACTION_MESSENGER_REST_LOGOUT = "com.ixravio.careaware.messenger.EXTERNAL_APP_LOGOUT_REQUEST";

    public static final String EXTRA_APP_SWITCH_APP_NAME = "com.ixravio.careaware.appswitch.extra.APP_SWITCH_APP_NAME";
    public static final String EXTRA_APP_SWITCH_CONTEXT = "com.ixravio.careaware.appswitch.extra.APP_SWITCH_CONTEXT";
    public static final String EXTRA_APP_SWITCH_INFO = "com.ixravio.careaware.dialer.extra.APP_SWITCH_INFO";

    public static final String EXTRA_EXTERNAL_PREFIX = "externalPrefix";
    public static final String EXTRA_SIP_DOMAIN = "sipDomain";

    /**
     * Each value here is the key under which a setting is looked up, not the setting itself; units
     * and ranges are not fixed by this class.
     */
    public static final String MIN_REG_INTERVAL_SEC = "minRegIntervalSec";
    public static final String SIP_QOS_SETTINGS = "sipQOSSettings";
    public static final String LOGIN_RETRY_DELAY = "loginRetryDelay";
    public static final String LOC_SOUND_DISABLED = "lossOfConnectivitySoundDisabled";
    public static final String MIN_SIP_PORT = "minSipPort";
    public static final String MAX_SIP_PORT = "maxSipPort";
    public static final String MIN_RTP_PORT = "minRTPPort";
    public static final String MAX_RTP_PORT = "maxRTPPort";
    public static final String PING_INTERVAL = "keepAliveInterval";
    public static final String MIC_GAIN_MODE = "micGainMode";
    public static final String SPEAKER_GAIN_MODE = "speakerGainMode";
    public static final String MIC_GAIN_SETTING = "micGainSetting";
    public static final String IN_APP_UPDATES_ENABLED = "enableInAppUpdates";
    public static final String HARDWARE_ECHO_CANCELLATION_ENABLED = "hardwareEchoCancellationEnabled";
    public static final String HARDWARE_NOISE_SUPPRESSION_ENABLED = "hardwareNoiseSuppressionEnabled";
    public static final String TRANSPORT_TYPE = "transportType";

    /**
     * The codes are not declared in numeric order: 1000 comes after 1001, and 1008 and 1009 are
     * not used. Each of the thirty codes in this class has a distinct value, so a new code must
     * avoid all of them.
     */
    public static final int DEVICE_NOT_PROVISIONED_ERROR_CODE = 1001;
    public static final int PROBLEM_COMMUNICATING_WITH_SERVER_ERROR_CODE = 1000;
    public static final int DEVICE_PROVISION_INCOMPLETE_ERROR_CODE = 1002;
    public static final int NO_RESPONSE_FROM_SERVER_ERROR_CODE = 1003;
    public static final int INVALID_URL_ERROR_CODE = 1004;
    public static final int NO_CONNECTION_TO_SERVER_ERROR_CODE = 1005;
    public static final int DEVICE_ATTRIBUTES_INVALID_ERROR_CODE = 1006;
    public static final int GENERIC_ERROR_MESSAGE_ERROR_CODE = 1007;
    public static final int INVALID_CONTACT_ID_ERROR_CODE = 1010;
    public static final int INVALID_EXTENSION_ERROR_CODE = 1011;
    public static final int INVALID_PROVIDER_ERROR_CODE = 1012;
    public static final int INVALID_CONNECTION_URL_ERROR_CODE = 1013;
    public static final int INVALID_USERNAME_ERROR_CODE = 1014;
    public static final int INVALID_PASSWORD_ERROR_CODE = 1015;
    public static final int INVALID_CONFIG_FILE_ERROR_CODE = 1016;
    public static final int CONFIG_FILE_ABSENT_ERROR_CODE = 1017;
    public static final int DISABLED_PERMISSIONS_ERROR_CODE = 1019;
    // Smart Error Codes
    public static final int SMART_DEVICE_PROVISIONING_SUCCESS_CODE = 1055;
    /**
     * The 1055 just above is a success code; the failure codes in this group run from 1052 through
     * 1059.
     */
    public static final int STORE_FAILURE_ERROR_CODE = 1052;
    public static final int REGISTER_FAILURE_ERROR_CODE = 1053;
    public static final int REGISTERED_DEVICE_UPDATE_FAILURE_ERROR_CODE =1054;
    public static final int GENERIC_REGISTRATION_FAILURE_ERROR_CODE = 1056;
    public static final int DEVICE_NOT_SMART_PROVISIONED_ERROR_CODE = 1057;
    public static final int DEVICE_SMART_PROVISION_INCOMPLETE_ERROR_CODE = 1058;
    /**
     * 1018 and 1050 fall outside the 1052–1059 run even though they are declared here.
     */
    public static final int INVALID_CLIENT_IDENTIFIER_ERROR_CODE = 1018;
    public static final int INVALID_REQUEST_ERROR_CODE = 1050;
    public static final int DEVICE_EXCLUDED_ERROR_CODE = 1059;

    public static final int SSO_AUTHENTICATION_FAILURE_ERROR_CODE = 3000;
    public static final int USER_NOT_PROVISIONED_FOR_VOICE_ERROR_CODE = 3003;
    /**
     * This code is in the 1000 range, though it is declared beside the 3000-range codes.
     */
    public static final int REGISTERED_NOT_PROVISIONED_ERROR_CODE = 1051;

    /**
     * The nonprod ID is the prod ID with ".nonprod" appended.
     */
    public static final String CAREAWARE_LOGGER_PROD_APP_ID = "com.ixravio.careaware.logging";
    public static final String CAREAWARE_LOGGER_NONPROD_APP_ID = "com.ixravio.careaware.logging.nonprod";

    private Constants() {
        //USed to prevent this utils class from being instantiated.
    }
}
