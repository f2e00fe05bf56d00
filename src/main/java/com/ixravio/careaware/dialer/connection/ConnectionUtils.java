/*
 * Runs the dialer's startup and device provisioning as Guava stages whose input and output types
 * link up: Context, then ConfigFileInfo, then ConnectionDetails, then ConnectUser. The stages
 * check permissions, start device logging, load config.json, store the serial, call the Who-Am-I
 * service and finally log in. Who-Am-I sends a V2 request with a JSON body, or a V1 request once
 * fallBackToVersion1 is set. The server reply is checked for a usable provider entry and turned
 * into ConnectionDetails. A successful reply is kept as an encrypted cache file, and the service
 * URL is saved in shared preferences. Consecutive failures are counted in static state, and from
 * the third one on the cached reply is used if the service URL still matches.
 */
package com.ixravio.careaware.dialer.connection;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.activity.PermissionActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.CallerIdStorage;
import com.ixravio.careaware.dialer.model.ConfigFileInfo;
import com.ixravio.careaware.dialer.model.ConnectUser;
import com.ixravio.careaware.dialer.model.ConnectionInfo;
import com.ixravio.careaware.dialer.model.Details;
import com.ixravio.careaware.dialer.model.ServerConnectionInfo;
import com.ixravio.careaware.dialer.model.ServerConnectionInfoV2;
import com.ixravio.careaware.dialer.model.SmartDeviceProvisioningDetails;
import com.ixravio.careaware.dialer.request.RequestUtil;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.FileUtils;
import com.ixravio.careaware.dialer.utils.NewRelicBackgroundManager;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.TelecomHelper;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.util.PermissionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ConnectionUtils.
 */
public final class ConnectionUtils {

    /**
     * Every member is static, so the private constructor stops anyone from creating an instance.
     */
    private ConnectionUtils() {}

    /** The shared preferences. */
    private static SharedPreferences sharedPreferences;

    /** The Constant DIALER_SHARED_PREFERENCES_FILE. */
    public static final String DIALER_SHARED_PREFERENCES_FILE = "com.ixravio.careaware.dialer";

    /** The Constant SHARED_PREFERENCES_SERVICE_URL_KEY. */
    private static final String SHARED_PREFERENCES_SERVICE_URL_KEY = "SERVICE_URL";

    /** The Constant SHARED_PREFERENCES_MIGRATION_DONE. */
    private static final String SHARED_PREFERENCES_MIGRATION_DONE = "MIGRATION_DONE";

    /** The issuer keyword of the provider. */
    private static final String COUNTERPATH_PROVIDER_CONSTANT = "IXRAVIO";

    /** Error sub status for a device that was not found. */
    private static final String DEVICE_NOT_FOUND_ERROR_SUB_STATUS = "1001";

    /** Error sub status for a device whose provisioning is not complete. */
    private static final String DEVICE_PROVISIONING_NOT_COMPLETE_ERROR_SUB_STATUS = "1002";

    /** The Constant PROVISION_RESPONSE_FILE. */
    private static final String PROVISION_RESPONSE_FILE = "provision.response";

    /** The Constant TAG. */
    private static final String TAG = ConnectionUtils.class.getSimpleName();

    /** The serial number key. */
    public static final String SERIAL_NUMBER_KEY = "serialNumber";

    /** The build flavors. */
    private static final List<String> BUILD_FLAVORS = Collections.singletonList("production");

    /** The device user details. */
    private static CallerIdStorage deviceUserDetails;

    /** The executor. */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    /** Content type. */
    private static final String CONTENT_TYPE_CONSTANT = "Content-Type";

    /** The Constant MAX_LOGIN_FAILS_BEFORE_USING_CACHE. */
    private static final int MAX_LOGIN_FAILS_BEFORE_USING_CACHE = 3;

    /** The permission groups that are not critical. */
    private static final Collection<String> NON_CRITICAL_PERMISSION_GROUPS =
            Collections.unmodifiableCollection(Collections.singletonList("android.permission-group.LOCATION"));

    // flag to check if we are using cached provisioning.
    /** The using cached provisioning. */
    private static boolean usingCachedProvisioning = false;

    /** The owning entity name. */
    private static String owningEntityName = null;

    // This counts consecutive login attempts resulting in failure to retrieve
    // device connection details from the server.
    /** The failed login attempts. */
    private static int failedLoginAttempts = 0;

    // the future that contains the boolean of if the call should be
    // recorded.
    /** The should record calls future. */
    private static SettableFuture<Boolean> shouldRecordCallsFuture;

    // the future that contains the boolean of if the device bluetooth
    // connection is enabled in SmartDevice configurations.
    /** The enable bluetooth future. */
    private static SettableFuture<Boolean> bluetoothEnabledFuture;

    /** The fall back to version 1. */
    private static boolean fallBackToVersion1 = false;

    /** The cpu lock. */
    private static PowerManager.WakeLock cpuLock;

    /** The will record calls. */
    private static boolean willRecordCalls = false;

    /** The wifi lock. */
    private static WifiManager.WifiLock wifiLock;

    /** The should blind transfer. */
    private static boolean blindTransfer;

    /** The loss of connectivity sound disabled. */
    private static boolean lossOfConnectivitySoundDisabled;

    /** The migration enabled. */
    private static boolean migrationEnabled = false;

    /** The in-app updates enabled. */
    private static boolean enableInAppUpdates = false;

    /**
     * Checks that all critical permissions are granted.
     *
     * @return the async function
     */
    public static AsyncFunction<Context, Context> checkPermissions() {
        // The returned stage takes the permission list from PermissionUtils. It fails with
        // DISABLED_PERMISSIONS_ERROR_CODE only when a critical entry is left in that list.
        // Otherwise it passes the same context on to the next stage.
        return (contextInput) -> {
            final List<String> permissions = PermissionUtils.checkForPermissions(contextInput);

            if (!areCriticalPermissionsAccepted(contextInput, permissions)) {
                return Futures.immediateFailedFuture(new ConnectDialerException(
                        contextInput.getString(R.string.app_name),
                        contextInput
                                .getString(R.string.missing_permissions_error_message),
                        Constants.DISABLED_PERMISSIONS_ERROR_CODE));
            }
            return Futures.immediateFuture(contextInput);
        };
    }

    /**
     * @param contextInput
     *            - Application Context
     * @param permissions
     *            - List of permission to be checked
     * @return True if no critical permission remains in the list, else false
     */
    public static boolean areCriticalPermissionsAccepted(Context contextInput, List<String> permissions) {
        // Works on a copy, so the caller's list is never changed. filterPermissionsForOS first
        // drops the permissions that do not apply on this OS version, and it edits the copy in
        // place.
        permissions = filterPermissionsForOS(contextInput, new ArrayList<>(permissions));

        // Removes every permission that belongs to a non-critical group, using
        // PermissionActivity's group map. A group missing from that map is skipped. For example, a
        // list that holds only location permissions ends up empty and counts as accepted.
        for (String permissionGroup : NON_CRITICAL_PERMISSION_GROUPS) {
            Collection<String> individualPermissions = PermissionActivity.PERMISSION_GROUPS.get(permissionGroup);
            if (individualPermissions != null) {
                permissions.removeAll(individualPermissions);
            }
        }
        // CALL_PHONE permission is not critical
        permissions.remove(Manifest.permission.CALL_PHONE);

        // An empty remainder means nothing critical is missing. A single leftover entry, such as a
        // storage or microphone permission, makes the check fail.
        return permissions.isEmpty();
    }

    /**
     *
     * @param context
     *            the context
     * @param permissionList
     *            the list of permissions for current device
     * @return the list of permission after removing unnecessary permission
     */
    public static List<String> filterPermissionsForOS(
            Context context,
            List<String> permissionList) {
        // Below API level 27 the whole location group is filtered out. From 27 on, groups stays
        // null and the list is returned without changes. For example, on API 26 every location
        // permission is removed from the list before the critical check runs.
        Collection<String> groups = null;
        if (Build.VERSION.SDK_INT < 27) {
            groups = Collections.unmodifiableCollection(Arrays.asList("android.permission-group.LOCATION"));
        }
        if (groups != null) {
            try {
                for (String group : groups) {
                    List<PermissionInfo> permissions =
                            context.getPackageManager().queryPermissionsByGroup(group, PackageManager.GET_META_DATA);
                    for (PermissionInfo permission : permissions) {
                        permissionList.remove(permission.name);
                    }
                    if (permissionList.isEmpty()) {
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Names removed before the failure stay removed, and the partly filtered list is
                // still returned.
                Logger.e(TAG, "Could not access PackageManager to filter permissions based on device's OS version" + e);
                // We'll keep going and just won't filter the permissions.
            }
        }

        // Returns the same list object that was passed in, changed in place.
        return permissionList;
    }

    /**
     * initialize the CLog helper.
     *
     * @return the function
     */
    public static Function<Context, Context> initializeDeviceLogs() {
        // Pass-through stage: it starts device logging as a side effect and hands the context on
        // unchanged.
        return (contextInput) -> {
            CLog.initializeDeviceLogs(contextInput);
            return contextInput;
        };
    }

    /**
     * Make a call to Who AmI to get the connection info send the request using manufacturer, device id and model.
     *
     * @param context
     *            the context
     * @param deviceManufacturer
     *            the device manufacturer
     * @param deviceId
     *            the device id
     * @param deviceModel
     *            the device model
     * @param configFileInfo
     *            the config file info
     * @return the future
     */
    private static ListenableFuture<ConnectionDetails> whoAmI(final Context context, final String deviceManufacturer,
                                                              final String deviceId, final String deviceModel,
                                                              final ConfigFileInfo configFileInfo) {
        // All three device attributes must be non-empty. If one is empty, the method fails at once
        // with DEVICE_ATTRIBUTES_INVALID_ERROR_CODE and sends no request. The values are only
        // checked here; both request builders read the Build fields and getDeviceIdForUrl
        // themselves.
        if (StringUtils.isEmpty(deviceManufacturer)
                || StringUtils.isEmpty(deviceId)
                || StringUtils.isEmpty(deviceModel)) {
            return Futures
                    .immediateFailedFuture(new ConnectDialerException(ConnectApplication.getInstance()
                            .getString(R.string.app_name),
                            ConnectApplication.getInstance().getString(
                                    R.string.no_device_attributes_error_message),
                            Constants.DEVICE_ATTRIBUTES_INVALID_ERROR_CODE));
        }
        // Select Who-Am-I version
        if (fallBackToVersion1) {
            // fallBackToVersion1 is set by a 404 from the V2 endpoint or by setFallBackToVersion1.
            // Once it is true, each later lookup goes straight to V1 until
            // setFallBackToVersion1(false) is called.
            return getConnectionDetails(context, configFileInfo);
        } else {
            return getConnectionDetailsV2(configFileInfo);
        }
    }

    /**
     * This function verifies if connection info list values are valid.
     *
     * @param serverConnectionInfo
     *            the server connection info
     * @return the provider info
     * @throws ConnectDialerException
     *             the connect dialer exception
     */
    private static ConnectionInfo getProviderInfo(ServerConnectionInfo serverConnectionInfo)
            throws ConnectDialerException {

        // The checks run in this order: contact id, extension, connection list. The first missing
        // field decides the error code. For example, a reply with an empty extension and no list
        // fails with INVALID_EXTENSION_ERROR_CODE.
        if (StringUtils.isEmpty(serverConnectionInfo.getContactId())) {
            throw new ConnectDialerException(ConnectApplication.getInstance().getString(
                    R.string.app_name), ConnectApplication.getInstance().getString(
                            R.string.no_contact_id_error_message),
                    Constants.INVALID_CONTACT_ID_ERROR_CODE);
        }

        if (StringUtils.isEmpty(serverConnectionInfo.getExtension())) {
            throw new ConnectDialerException(ConnectApplication.getInstance().getString(
                    R.string.app_name), ConnectApplication.getInstance().getString(
                            R.string.no_extension_error_message),
                    Constants.INVALID_EXTENSION_ERROR_CODE);
        }

        if (serverConnectionInfo.getConnectionInfoList() == null) {
            throw new ConnectDialerException(ConnectApplication.getInstance().getString(
                    R.string.app_name), ConnectApplication.getInstance().getString(
                            R.string.no_provider_error_message),
                    Constants.INVALID_PROVIDER_ERROR_CODE);
        }

        // get the provider info with the IXRAVIO provide keyword
        ConnectionInfo providerInfo = Iterables.tryFind(serverConnectionInfo.getConnectionInfoList(),
                input -> input != null && COUNTERPATH_PROVIDER_CONSTANT
                        .equalsIgnoreCase(input.getIssuer())).orNull();

        // The search above picks the first non-null entry whose issuer equals
        // COUNTERPATH_PROVIDER_CONSTANT, ignoring case. If no entry matches it yields null, which
        // validateProviderInfo turns into INVALID_PROVIDER_ERROR_CODE.
        return validateProviderInfo(providerInfo);
    }

    /**
     * This function verifies if connection info list values are valid.
     *
     * @param serverConnectionInfo
     *            the server connection info
     * @return the provider info
     * @throws ConnectDialerException
     *             the connect dialer exception
     */
    private static ConnectionInfo getProviderInfoV2(ServerConnectionInfoV2 serverConnectionInfo)
            throws ConnectDialerException {

        // A missing device, or any response code other than
        // SMART_DEVICE_PROVISIONING_SUCCESS_CODE, is mapped through
        // createSmartDeviceProvisioningError. A null code is passed as -1. Objects.equals lets a
        // null code reach this mapping instead of throwing.
        if (serverConnectionInfo.getDevice() == null ||
                !Objects.equals(serverConnectionInfo.getResponseCode(),
                        Constants.SMART_DEVICE_PROVISIONING_SUCCESS_CODE)) {
            throw createSmartDeviceProvisioningError(serverConnectionInfo.getResponseCode() == null ? -1
                    : serverConnectionInfo.getResponseCode());
        }

        // Contact id and extension are checked only after the status check. So a failed
        // provisioning status wins over a missing field.
        if (StringUtils.isEmpty(serverConnectionInfo.getDevice().getContactId())) {
            throw new ConnectDialerException(ConnectApplication.getInstance().getString(
                    R.string.app_name), ConnectApplication.getInstance().getString(
                            R.string.no_contact_id_error_message),
                    Constants.INVALID_CONTACT_ID_ERROR_CODE);
        }

        if (StringUtils.isEmpty(serverConnectionInfo.getDevice().getExtension())) {
            throw new ConnectDialerException(ConnectApplication.getInstance().getString(
                    R.string.app_name), ConnectApplication.getInstance().getString(
                            R.string.no_extension_error_message),
                    Constants.INVALID_EXTENSION_ERROR_CODE);
        }

        // A device with no connection list is reported as a provisioning error built from the
        // response code. V1 reports this case as INVALID_PROVIDER_ERROR_CODE instead.
        if (serverConnectionInfo.getDevice().getConnectionInfo() == null) {
            throw createSmartDeviceProvisioningError(serverConnectionInfo.getResponseCode() == null ? -1
                    : serverConnectionInfo.getResponseCode());
        }

        // get the provider info with the IXRAVIO provider keyword
        ConnectionInfo providerInfo = Iterables.tryFind(serverConnectionInfo.getDevice().getConnectionInfo(),
                input -> input != null && COUNTERPATH_PROVIDER_CONSTANT
                        .equalsIgnoreCase(input.getIssuer())).orNull();

        // Uses the same issuer match as V1: the first non-null entry whose issuer equals
        // COUNTERPATH_PROVIDER_CONSTANT, ignoring case.
        return validateProviderInfo(providerInfo);
    }

    /**
     * @param providerInfo
     *            the connectionInfo
     * @return the connectionInfo
     * @throws ConnectDialerException
     *             the connect dialer exception
     */
    private static ConnectionInfo validateProviderInfo(ConnectionInfo providerInfo)
            throws ConnectDialerException {

        // Starts with the provider error, so a null provider or null details goes straight to the
        // final throw. Each nested check below replaces it with a more specific error.
        ConnectDialerException exception = new ConnectDialerException(ConnectApplication.getInstance().getString(
                R.string.app_name), ConnectApplication.getInstance().getString(
                        R.string.no_provider_error_message),
                Constants.INVALID_PROVIDER_ERROR_CODE);

        if (providerInfo != null && providerInfo.getDetails() != null) {

            // Checks username, then password, then connection URL, and the first empty one picks
            // the error. For example, a username with an empty password gives
            // INVALID_PASSWORD_ERROR_CODE, even if the URL is empty too.
            if (!StringUtils.isEmpty(providerInfo.getDetails().getUsername())) {

                if (!StringUtils.isEmpty(providerInfo.getDetails().getPassword())) {

                    if (!StringUtils
                            .isEmpty(providerInfo.getDetails().getConnectionUrl())) {
                        // A provider is returned only when all three values are non-empty. The SIP
                        // domain is not checked and may be missing.
                        return providerInfo;
                    }
                    exception =
                            new ConnectDialerException(ConnectApplication.getInstance().getString(
                                    R.string.app_name), ConnectApplication.getInstance().getString(
                                            R.string.no_connection_url_error_message),
                                    Constants.INVALID_CONNECTION_URL_ERROR_CODE);
                } else {
                    exception = new ConnectDialerException(ConnectApplication.getInstance().getString(
                            R.string.app_name), ConnectApplication.getInstance().getString(
                                    R.string.no_password_error_message),
                            Constants.INVALID_PASSWORD_ERROR_CODE);
                }
            } else {
                exception = new ConnectDialerException(ConnectApplication.getInstance().getString(
                        R.string.app_name), ConnectApplication.getInstance().getString(
                                R.string.no_username_error_message),
                        Constants.INVALID_USERNAME_ERROR_CODE);
            }
        }
        // Every failed check ends here, so the method either returns a complete provider or
        // throws; it never returns null.
        throw exception;
    }

    /**
     * Build the exception based on SMART_Device response codes received from Who-Am-I API.
     *
     * @param responseCode
     *            the response code
     *
     * @return the exception
     */
    private static ConnectDialerException createSmartDeviceProvisioningError(int responseCode) {
        // Turns a Who-Am-I V2 response code into an exception for the user. It returns the
        // exception instead of throwing it, so the callers in getProviderInfoV2 do the throw.
        ConnectDialerException exception;
        final ConnectApplication applicationInstance = ConnectApplication.getInstance();
        final String appName = applicationInstance.getString(R.string.app_name);

        switch (responseCode) {
        case Constants.DEVICE_EXCLUDED_ERROR_CODE:
            // An excluded device also turns off automatic retry. There is no break, so the code
            // runs on into the two cases below. All three codes share the cache deletion and the
            // formatted not-provisioned message.
            ConnectionManager.getInstance().setAutoRetryEnabled(false);
        case Constants.DEVICE_NOT_SMART_PROVISIONED_ERROR_CODE:
        case Constants.DEVICE_SMART_PROVISION_INCOMPLETE_ERROR_CODE:
            // Delete the cached provisioning data since there is a "known" error with the device
            FileUtils.deleteFile(applicationInstance, PROVISION_RESPONSE_FILE, true);
            // The message is filled in with the response code and with the manufacturer, model and
            // device id used in the request URL. The same text is passed as both messages of the
            // exception.
            String deviceNotProvisionedErrorMessage = String.format(
                    applicationInstance.getString(R.string.registered_not_provisioned_error_message),
                    Integer.toString(responseCode), Build.MANUFACTURER, Build.MODEL, getDeviceIdForUrl());
            exception = new ConnectDialerException(
                    appName,
                    deviceNotProvisionedErrorMessage,
                    deviceNotProvisionedErrorMessage,
                    responseCode);
            break;
        // This case and the fixed-message cases below keep the cache file. Each reports its own
        // code with a fixed string.
        case Constants.PROBLEM_COMMUNICATING_WITH_SERVER_ERROR_CODE:
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.problem_connecting_to_server_error_message),
                    Constants.PROBLEM_COMMUNICATING_WITH_SERVER_ERROR_CODE);
            break;
        case Constants.STORE_FAILURE_ERROR_CODE:
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.store_failure_error_message),
                    Constants.STORE_FAILURE_ERROR_CODE);
            break;
        case Constants.REGISTERED_NOT_PROVISIONED_ERROR_CODE:
            // Delete the cached provisioning data
            FileUtils.deleteFile(applicationInstance, PROVISION_RESPONSE_FILE, true);
            String registeredButNotProvisionedErrorMessage = String.format(
                    applicationInstance.getString(R.string.registered_not_provisioned_error_message),
                    Integer.toString(responseCode), Build.MANUFACTURER, Build.MODEL, getDeviceIdForUrl());
            exception = new ConnectDialerException(
                    appName,
                    registeredButNotProvisionedErrorMessage,
                    registeredButNotProvisionedErrorMessage,
                    responseCode);
            break;
        case Constants.REGISTERED_DEVICE_UPDATE_FAILURE_ERROR_CODE:
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.registered_device_update_failure_error_message),
                    Constants.REGISTERED_DEVICE_UPDATE_FAILURE_ERROR_CODE);
            break;
        case Constants.INVALID_REQUEST_ERROR_CODE:
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.invalid_request_error_message),
                    Constants.INVALID_REQUEST_ERROR_CODE);
            break;
        case Constants.DEVICE_PROVISION_INCOMPLETE_ERROR_CODE:
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.device_provision_not_completed_error_message),
                    Constants.DEVICE_PROVISION_INCOMPLETE_ERROR_CODE);
            break;
        case Constants.REGISTER_FAILURE_ERROR_CODE:
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.register_failure_error_message),
                    Constants.REGISTER_FAILURE_ERROR_CODE);
            break;
        default:
            // Any code not listed above gets the generic registration failure code. So an unknown
            // server status still produces a usable error.
            exception = new ConnectDialerException(
                    appName,
                    applicationInstance.getString(R.string.generic_registration_failure_error_message),
                    Constants.GENERIC_REGISTRATION_FAILURE_ERROR_CODE);
        }
        return exception;
    }

    /**
     * Get list of uuids used previously for this device.
     *
     * @return list of uuids, or null if below API 29 the migration is not enabled or from API 29 onwards.
     */
    public static List<String> getLastUsedDeviceIds() {
        // Only send out the last used deviceIDs if below API 29 and the migration is enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isMigrationEnabled()) {
            // The list holds one value from getSerialOrAndroidID. getDeviceIdForUrl uses the same
            // source until migration is done.
            String deviceId = CommonUtils.getSerialOrAndroidID();
            return Collections.singletonList(deviceId);
        } else {
            // The V2 request body carries this null unchanged.
            return null;
        }
    }

    /**
     * Make a call to Who AmI assuming we are using v2 to get the connection info send the request using manufacturer,
     * device id and model.
     *
     *
     * @param configFileInfo
     *            the config file info
     * @return the future
     */
    private static ListenableFuture<ConnectionDetails> getConnectionDetailsV2(final ConfigFileInfo configFileInfo) {

        // The future is returned at once and completed later. It can be completed by the reply
        // callback, by the cache fallback after errors, or, after a 404, by a V1 request chained
        // onto it.
        final SettableFuture<ConnectionDetails> serverConnectionInfoRequestFuture = SettableFuture.create();

        // version goes into the URL builder and into every checkpoint log, so V2 records can be
        // told apart from V1 records.
        int version = 2;
        final String whoAmIUrl = RequestUtil.getWhoAmIUrl(
                Build.MANUFACTURER
                , Build.MODEL
                , getDeviceIdForUrl()
                , version);

        String appName = ConnectApplication.getInstance().getString(R.string.app_name);
        String packageName = ConnectApplication.getInstance().getPackageName();
        String appVersion = CommonUtils.getAppVersion(ConnectApplication.getInstance());
        String bluetoothDeviceName = Settings.Secure.getString(ConnectApplication.getInstance().getContentResolver(),
                "bluetooth_name");
        // The body's deviceId is the Bluetooth name from secure settings, or the model when that
        // name is unset. It is not the same as the device id placed in the URL.
        String deviceId = bluetoothDeviceName == null ? Build.MODEL : bluetoothDeviceName;
        String osName = "Android";
        String osVersion = Build.VERSION.RELEASE;
        // Null unless the device runs below Android 10 with migration enabled.
        List<String> lastUsedDeviceIds = getLastUsedDeviceIds();

        SmartDeviceProvisioningDetails body = new SmartDeviceProvisioningDetails(appName
                , packageName
                , appVersion
                , deviceId
                , osName
                , osVersion
                , lastUsedDeviceIds
        );

        CLog.d(TAG, "Making Who-Am-I V2 request: " + whoAmIUrl + " with body: " + body);

        CernJsonRequest<ServerConnectionInfoV2> serverConnectionInfoRequest =
                new CernJsonRequest<>(Request.Method.POST, whoAmIUrl,
                        new CernResponseListener<CernResponse<ServerConnectionInfoV2>>() {
                            @Override
                            public void onResponse(CernResponse<ServerConnectionInfoV2> serverConnectionInfoResponse) {
                                CLog.d(TAG, "Received response for Who-Am-I V2 request. ");
                                try {

                                    // Cleared before extraction, so a live reply always ends
                                    // cached mode, even when extraction then rejects the reply.
                                    usingCachedProvisioning = false;
                                    // extractConnectionDetailsV2 checks the reply and updates
                                    // shared state: caller id, owning entity, SIP config, retry
                                    // delay and feature flags. A bad reply makes it throw
                                    // ConnectDialerException, which is caught below.
                                    serverConnectionInfoRequestFuture.set(extractConnectionDetailsV2(
                                            serverConnectionInfoResponse.data, configFileInfo));
                                    // The checkpoint records the server's own response code and
                                    // display text, not the HTTP status.
                                    ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(
                                            serverConnectionInfoResponse.data.getResponseCode(),
                                            serverConnectionInfoResponse.data.getResponseDisplay(), version);

                                } catch (ConnectDialerException exception) {
                                    CLog.e(TAG, "Error performing Who-Am-I V2 request.", exception);
                                    serverConnectionInfoRequestFuture.setException(exception);
                                    // A rejected reply does not count toward failedLoginAttempts
                                    // and never reaches the cache fallback. The future fails with
                                    // the mapped error.
                                    ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(
                                            exception.getErrorCode(), exception.getNotificationMessage(), version);
                                }
                                // The callback is attached in both outcomes, but only onSuccess
                                // does any work. It runs on EXECUTOR_SERVICE's single thread, so
                                // the preference and file writes from successive replies run one
                                // at a time.
                                Futures.addCallback(serverConnectionInfoRequestFuture, new FutureCallback<ConnectionDetails>() {
                                    public void onSuccess(ConnectionDetails connectionDetails) {
                                        NewRelicBackgroundManager newRelicBackgroundManager = NewRelicBackgroundManager
                                                .getInstance(ConnectApplication.getInstance());
                                        final String deviceName = connectionDetails.getDeviceDisplayName();
                                        final String deviceNumber = connectionDetails.getDeviceExtension();
                                        // The extension and client identifier are set as they are.
                                        // deviceName is skipped when it is null.
                                        newRelicBackgroundManager.setAttribute("deviceExtension", deviceNumber);
                                        if (deviceName != null) {
                                            newRelicBackgroundManager.setAttribute("deviceName", deviceName);
                                        }
                                        newRelicBackgroundManager.setAttribute("clientMnemonic",
                                                connectionDetails.getClientIdentifier());
                                        // The service URL is saved next to the cache. The cache
                                        // loaders compare it with the current config and drop a
                                        // reply that was fetched from a different server.
                                        sharedPreferences = ConnectApplication.getInstance()
                                                .getSharedPreferences(DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                                        if (sharedPreferences != null) {
                                            sharedPreferences.edit().putString(SHARED_PREFERENCES_SERVICE_URL_KEY,
                                                    configFileInfo.getServiceURL()).apply();
                                        }
                                        // The raw reply is serialized and encrypted, not the
                                        // extracted details. So a later cache load runs the same
                                        // extraction and checks again.
                                        FileUtils.encryptContentsToFile(ConnectApplication.getInstance(),
                                                PROVISION_RESPONSE_FILE,
                                                GsonInstrumentation.toJson(new Gson(), serverConnectionInfoResponse.data),
                                                true);
                                    }

                                    public void onFailure(Throwable thrown) {
                                        // ignore, as have already logged in respective methods
                                    }
                                }, EXECUTOR_SERVICE);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // there is no connection return failure and load from cached version.
                                if (error.networkResponse != null) {
                                    // When there is an HTTP reply, a 404 switches to V1. Other
                                    // statuses map as follows: 4xx to invalid request, 5xx to a
                                    // server problem, anything else to the generic error.
                                    CLog.d(TAG, "Who-Am-I V2 Error code is " + error.networkResponse.statusCode);
                                    if (error.networkResponse.statusCode == 404) {
                                        // This could be one of the case when no compatible endpoint is found for the
                                        // request
                                        // So fall back to the first version of Who Am I process.
                                        CLog.d(TAG, "Falling back to Who-Am-I V1");
                                        // The flag is static, so each later whoAmI call in this
                                        // process also takes V1. getDeviceIdForUrl also switches
                                        // to the serial-or-Android-ID value.
                                        fallBackToVersion1 = true;
                                        // This first error should be ignored.
                                        EXECUTOR_SERVICE.submit(() -> {
                                            // setFuture binds this future to the V1 result, so the
                                            // caller gets whatever V1 produces, including its own
                                            // cache fallback. The 404 itself neither counts as a
                                            // failed attempt nor is logged as a checkpoint.
                                            serverConnectionInfoRequestFuture.setFuture(getConnectionDetails(
                                                    ConnectApplication.getInstance(), configFileInfo));
                                        });

                                    } else {
                                        // Counted before the cache is consulted. So the first two
                                        // consecutive failures fail outright, and the third is the
                                        // first one that may be served from the cache.
                                        failedLoginAttempts++;
                                        ConnectDialerException dialerException;
                                        if (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
                                            dialerException =
                                                    new ConnectDialerException(ConnectApplication.getInstance().getString(
                                                            R.string.app_name), ConnectApplication.getInstance().getString(
                                                                    R.string.invalid_request_error_message),
                                                            Constants.INVALID_REQUEST_ERROR_CODE);
                                        } else if (error.networkResponse.statusCode >= 500) {
                                            dialerException =
                                                    new ConnectDialerException(ConnectApplication.getInstance().getString(
                                                            R.string.app_name), ConnectApplication.getInstance().getString(
                                                                    R.string.problem_connecting_to_server_error_message),
                                                            Constants.PROBLEM_COMMUNICATING_WITH_SERVER_ERROR_CODE);
                                        } else {
                                            dialerException =
                                                    new ConnectDialerException(ConnectApplication.getInstance().getString(
                                                            R.string.app_name), ConnectApplication.getInstance().getString(
                                                                    R.string.generic_error_message),
                                                            Constants.GENERIC_ERROR_MESSAGE_ERROR_CODE);
                                        }
                                        // The cache loader either completes the future with cached
                                        // details or fails it with this exception.
                                        loadWhoAmIDetailsFromCacheV2(serverConnectionInfoRequestFuture, configFileInfo, dialerException);
                                        // Uses the four-argument checkpoint form, which carries
                                        // the HTTP status along with the mapped code and message.
                                        ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(error.networkResponse.statusCode,
                                                dialerException.getErrorCode(), dialerException.getNotificationMessage(), version);
                                    }
                                } else {
                                    // A null networkResponse means no HTTP reply arrived at all,
                                    // as with a timeout or no connectivity. This also counts as a
                                    // failed attempt.
                                    failedLoginAttempts++;
                                    CLog.i(TAG, "Who-Am-I V2 error response was null");
                                    ConnectDialerException dialerException =
                                            new ConnectDialerException(ConnectApplication.getInstance().getString(
                                                    R.string.app_name), ConnectApplication.getInstance().getString(
                                                            R.string.no_connection_to_server_error_message),
                                                    Constants.NO_CONNECTION_TO_SERVER_ERROR_CODE);
                                    loadWhoAmIDetailsFromCacheV2(serverConnectionInfoRequestFuture, configFileInfo, dialerException);
                                    ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(
                                            dialerException.getErrorCode(), dialerException.getNotificationMessage(), version);
                                }
                            }

                            @Override
                            public void onNoContent(CernResponse<ServerConnectionInfoV2> response) {
                                CLog.d(TAG, "Who-Am-I V2 request returned no data. Status 204");
                            }

                            @Override
                            public void onRequestFinished() {
                                CLog.d(TAG, "Who-Am-I V2 request finished.");
                            }

                            @Override
                            public void onRequestInterrupted(CernRequest request) {
                                CLog.d(TAG, "Who-Am-I V2 request interrupted.");
                            }

                            @Override
                            public void onRequestRestarted(CernRequest request) {
                                CLog.d(TAG, "Who-Am-I V2 request restarted.");
                            }
                        }, GsonInstrumentation.toJson(new Gson(), body).getBytes(Charset.defaultCharset()),
                        ServerConnectionInfoV2.class, ConnectApplication.getInstance());

        // The body is handed over as raw bytes of Gson JSON, so the content type is set here by
        // hand.
        serverConnectionInfoRequest.addHeader("Content-type", "application/json");
        // Uses the ConnectionManager timeout with zero retries. A failed attempt goes straight to
        // onErrorResponse, and the backoff multiplier has no effect.
        serverConnectionInfoRequest.setRetryPolicy(new DefaultRetryPolicy(ConnectionManager.getInstance()
                        .getHttpRequestTimeoutMs(), 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued and the future is returned still pending; the callbacks above
        // complete it.
        ConnectApplication.getInstance().getRequestQueue().add(serverConnectionInfoRequest);

        return serverConnectionInfoRequestFuture;
    }

    /**
     * Make a call to Who AmI assuming we are using v1, old implementation of the service to get the connection info
     * send the request using manufacturer, device id and model.
     *
     * @param context
     *            the context
     * @param configFileInfo
     *            the config file info
     * @return the future
     */
    private static ListenableFuture<ConnectionDetails> getConnectionDetails(final Context context,
                                                                            final ConfigFileInfo configFileInfo) {

        // Same flow as V2, but with no request body, and the reply is parsed as
        // ServerConnectionInfo. Error handling is moved to the executor through
        // handleRequestError.
        final SettableFuture<ConnectionDetails> serverConnectionInfoRequestFuture = SettableFuture.create();

        int version = 1;
        final String whoAmIUrl = RequestUtil.getWhoAmIUrl(
                Build.MANUFACTURER
                , Build.MODEL
                , getDeviceIdForUrl()
                , version);

        // Logs only the URL, because V1 sends no body.
        CLog.d(TAG, "Making Who-Am-I V1 request: " + whoAmIUrl);

        CernJsonRequest<ServerConnectionInfo> serverConnectionInfoRequest =
                new CernJsonRequest<>(whoAmIUrl,
                        new CernResponseListener<CernResponse<ServerConnectionInfo>>() {
                            @Override
                            public void onResponse(CernResponse<ServerConnectionInfo> serverConnectionInfoResponse) {
                                CLog.d(TAG, "Received response for Who-Am-I V1 request. ");
                                try {

                                    // Cleared before extraction, as in V2, so a live reply ends
                                    // cached mode even if it is then rejected.
                                    usingCachedProvisioning = false;
                                    serverConnectionInfoRequestFuture.set(extractConnectionDetails(
                                            serverConnectionInfoResponse.data, configFileInfo));
                                    // V1 logs the HTTP status where V2 logs the server's response
                                    // code, and it has no display text.
                                    ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(
                                            serverConnectionInfoResponse.statusCode, null, version);

                                } catch (ConnectDialerException exception) {
                                    CLog.e(TAG, "Error performing Who-Am-I V1 request.", exception);
                                    // As in V2, a rejected body fails the future without counting
                                    // toward failedLoginAttempts.
                                    serverConnectionInfoRequestFuture.setException(exception);
                                    ConnectCheckpointHelper
                                            .logWhoAmIRestCallDetailsCheckpoint(exception.getErrorCode(),
                                                    exception.getNotificationMessage(), version);
                                }
                                // Success handling matches V2: monitoring attributes, the saved
                                // service URL, and the encrypted raw V1 reply.
                                // loadWhoAmIDetailsFromCache later parses that file as
                                // ServerConnectionInfo.
                                Futures.addCallback(serverConnectionInfoRequestFuture, new FutureCallback<ConnectionDetails>() {
                                    public void onSuccess(ConnectionDetails connectionDetails) {
                                        NewRelicBackgroundManager newRelicBackgroundManager = NewRelicBackgroundManager
                                                .getInstance(ConnectApplication.getInstance());
                                        final String deviceName = connectionDetails.getDeviceDisplayName();
                                        final String deviceNumber = connectionDetails.getDeviceExtension();
                                        newRelicBackgroundManager.setAttribute("deviceExtension", deviceNumber);
                                        if (deviceName != null) {
                                            newRelicBackgroundManager.setAttribute("deviceName", deviceName);
                                        }
                                        newRelicBackgroundManager.setAttribute("clientMnemonic",
                                                connectionDetails.getClientIdentifier());
                                        sharedPreferences = ConnectApplication.getInstance()
                                                .getSharedPreferences(DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                                        if (sharedPreferences != null) {
                                            sharedPreferences.edit().putString(SHARED_PREFERENCES_SERVICE_URL_KEY,
                                                    configFileInfo.getServiceURL()).apply();
                                        }
                                        FileUtils.encryptContentsToFile(ConnectApplication.getInstance(),
                                                PROVISION_RESPONSE_FILE,
                                                GsonInstrumentation.toJson(new Gson(), serverConnectionInfoResponse.data),
                                                true);
                                    }

                                    public void onFailure(Throwable thrown) {
                                        // ignore, as have already logged in respective methods
                                    }
                                }, EXECUTOR_SERVICE);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // handleRequestError, the cache file read and any resulting writes
                                // run on the executor's single thread, not in this callback.
                                EXECUTOR_SERVICE.submit(() ->
                                        handleRequestError(error, serverConnectionInfoRequestFuture, configFileInfo));
                            }

                            @Override
                            public void onNoContent(CernResponse<ServerConnectionInfo> response) {
                                CLog.d(TAG, "Who-Am-I V1 request returned no data. Status 204");
                            }

                            @Override
                            public void onRequestFinished() {
                                CLog.d(TAG, "Who-Am-I V1 request finished.");
                            }

                            @Override
                            public void onRequestInterrupted(CernRequest request) {
                                CLog.d(TAG, "Who-Am-I V1 request interrupted.");
                            }

                            @Override
                            public void onRequestRestarted(CernRequest request) {
                                CLog.d(TAG, "Who-Am-I V1 request restarted.");
                            }
                        }, ServerConnectionInfo.class, context);

        // Same timeout and zero-retry policy as V2, so each attempt either succeeds once or
        // reports one error.
        serverConnectionInfoRequest.setRetryPolicy(new DefaultRetryPolicy(ConnectionManager.getInstance()
                        .getHttpRequestTimeoutMs(), 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ConnectApplication.getInstance().getRequestQueue().add(serverConnectionInfoRequest);
        return serverConnectionInfoRequestFuture;
    }

    /**
     * @param error
     *            the error from the request
     * @param serverConnectionInfoRequestFuture
     *            connectionDetails future
     * @param configFileInfo
     *            configFileInfo
     */
    private static void handleRequestError(final VolleyError error,
                                           final SettableFuture<ConnectionDetails> serverConnectionInfoRequestFuture,
                                           final ConfigFileInfo configFileInfo) {
        // Each V1 error counts as a failed attempt, including a 404. In V2, a 404 triggers the
        // fallback instead.
        failedLoginAttempts++;
        ConnectDialerException dialerException;
        // Logs the running count, which tells how close the next failure is to the cache
        // threshold.
        CLog.d(TAG, "Consecutive login attempts resulting in failure to retrieve " +
                "device connection details: " + failedLoginAttempts);

        // Starts with the generic error. Any status not matched below keeps it, such as a 3xx, or
        // a 404 JSON body whose errorCode is neither sub-status.
        dialerException = new ConnectDialerException(ConnectApplication.getInstance().getString(
                R.string.app_name), ConnectApplication.getInstance().getString(
                        R.string.generic_error_message),
                Constants.GENERIC_ERROR_MESSAGE_ERROR_CODE);
        if (error.networkResponse != null) {
            CLog.d(TAG, "Who-Am-I V1 Error code is " + error.networkResponse.statusCode);
            if (error.networkResponse.statusCode == 404) {
                Map<String, String> responseHeaders = error.networkResponse.headers;
                // A 404 with no Content-Type header, or with an HTML body, is reported as no
                // response from the server.
                if (responseHeaders.get(CONTENT_TYPE_CONSTANT) == null ||
                        responseHeaders.get(CONTENT_TYPE_CONSTANT).contains("text/html")) {
                    CLog.d(TAG, "Who-Am-I V1 received 404 error with html body");
                    CLog.e(TAG, new String(error.networkResponse.data, Charset.defaultCharset()));
                    dialerException = new ConnectDialerException(ConnectApplication.getInstance()
                            .getString(R.string.app_name),
                            ConnectApplication.getInstance().getString(R.string
                                            .no_response_from_server_error_message),
                            Constants.NO_RESPONSE_FROM_SERVER_ERROR_CODE);
                } else {
                    CLog.d(TAG, "Who-Am-I V1 received 404 error with json body");
                    try {
                        // A JSON 404 body carries the sub-status in errorCode. A body without that
                        // key, or one that is not valid JSON, throws JSONException. That is only
                        // logged, so the generic error stays.
                        String responseErrorBody = new JSONObject(new String(
                                error.networkResponse.data, Charset.defaultCharset()))
                                .getString("errorCode");

                        // DEVICE_NOT_FOUND_ERROR_SUB_STATUS deletes the cache first. It then maps
                        // to DEVICE_NOT_PROVISIONED_ERROR_CODE, with a message naming the
                        // manufacturer, model and URL device id.
                        if (responseErrorBody.equals(DEVICE_NOT_FOUND_ERROR_SUB_STATUS)) {
                            // Delete the cached provisioning data since the device has been removed
                            FileUtils.deleteFile(ConnectApplication.getInstance(), PROVISION_RESPONSE_FILE, true);
                            String deviceNotProvisionedErrorMessage = String.format(
                                    ConnectApplication.getInstance()
                                            .getString(R.string.not_provisioned_error_message),
                                    Integer.toString(Constants.DEVICE_NOT_PROVISIONED_ERROR_CODE),
                                    Build.MANUFACTURER, Build.MODEL, getDeviceIdForUrl());
                            dialerException = new ConnectDialerException(ConnectApplication
                                    .getInstance().getString(R.string.app_name),
                                    deviceNotProvisionedErrorMessage,
                                    deviceNotProvisionedErrorMessage,
                                    Constants.DEVICE_NOT_PROVISIONED_ERROR_CODE);
                        } else if (responseErrorBody
                                .equals(DEVICE_PROVISIONING_NOT_COMPLETE_ERROR_SUB_STATUS)) {
                            // Delete the cached provisioning data since the device provisioning is not
                            // complete
                            dialerException = new ConnectDialerException(ConnectApplication
                                    .getInstance().getString(R.string.app_name),
                                    ConnectApplication.getInstance()
                                            .getString(R.string.device_provision_not_completed_error_message),
                                    Constants.DEVICE_PROVISION_INCOMPLETE_ERROR_CODE);
                            // Here the cache file is deleted after the exception is built. In both
                            // sub-status cases, the deletion happens before the cache load at the
                            // end of this method.
                            FileUtils.deleteFile(ConnectApplication.getInstance(), PROVISION_RESPONSE_FILE, true);
                        }
                    } catch (JSONException e) {
                        CLog.e(TAG, "Unable to create JSON error object", e);
                    }
                }
            } else if (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
                // Other 4xx and all 5xx statuses map the same way as in V2.
                dialerException =
                        new ConnectDialerException(ConnectApplication.getInstance().getString(R.string.app_name),
                                ConnectApplication.getInstance().getString(R.string.invalid_request_error_message),
                                Constants.INVALID_REQUEST_ERROR_CODE);
            } else if (error.networkResponse.statusCode >= 500) {
                dialerException = new ConnectDialerException(ConnectApplication.getInstance().getString(R.string.app_name),
                        ConnectApplication.getInstance().getString(R.string.problem_connecting_to_server_error_message),
                        Constants.PROBLEM_COMMUNICATING_WITH_SERVER_ERROR_CODE);
            }
            // Logs the HTTP status together with the final mapped error, with version fixed at 1.
            ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(error.networkResponse.statusCode,
                    dialerException.getErrorCode(), dialerException.getNotificationMessage(), 1);
        } else {
            // With no HTTP reply at all, the error becomes NO_CONNECTION_TO_SERVER_ERROR_CODE.
            CLog.i(TAG, "Who-Am-I V1 error response was null");
            dialerException = new ConnectDialerException(ConnectApplication.getInstance().getString(R.string.app_name),
                    ConnectApplication.getInstance().getString(R.string.no_connection_to_server_error_message),
                    Constants.NO_CONNECTION_TO_SERVER_ERROR_CODE);
            ConnectCheckpointHelper.logWhoAmIRestCallDetailsCheckpoint(dialerException.getErrorCode(),
                    dialerException.getNotificationMessage(), 1);
        }

        // The cache step then either completes the future or fails it with the exception chosen
        // above.
        loadWhoAmIDetailsFromCache(serverConnectionInfoRequestFuture, configFileInfo,
                dialerException);
    }

    /**
     * @param serverConnectionInfoRequestFuture
     *            the server connection info to implement on request
     * @param configFileInfo
     *            configFileInfo
     * @param dialerException
     *            Connect Dialer Exception
     */
    private static void loadWhoAmIDetailsFromCache(
            final SettableFuture<ConnectionDetails> serverConnectionInfoRequestFuture,
            final ConfigFileInfo configFileInfo,
            final ConnectDialerException dialerException) {
        // The cache is tried only once failedLoginAttempts reaches
        // MAX_LOGIN_FAILS_BEFORE_USING_CACHE; below that, the future just fails with the given
        // exception. In this class only resetLoginAttemptFailures clears the counter, so after
        // three failures every further failure tries the cache.
        if (failedLoginAttempts >= MAX_LOGIN_FAILS_BEFORE_USING_CACHE) {
            // since there is no connection to who am i
            // webservice load cached connection info.
            CLog.d(TAG, "Attempting to load cached provisioning details.");
            String cachedServerConnectionInfoString = FileUtils.decryptContentsFromFile(ConnectApplication
                    .getInstance(), PROVISION_RESPONSE_FILE, true);

            try {
                // Gson parses a null or empty string to null, which is logged as not found.
                // Malformed JSON throws JsonSyntaxException, which deletes the file.
                ServerConnectionInfo cachedServerConnectionInfo = GsonInstrumentation.fromJson(
                        new Gson(), cachedServerConnectionInfoString,
                        ServerConnectionInfo.class);
                sharedPreferences = ConnectApplication.getInstance().getSharedPreferences(
                        DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                String cachedServiceUrl = null;
                if (sharedPreferences != null) {
                    cachedServiceUrl = sharedPreferences.getString(
                            SHARED_PREFERENCES_SERVICE_URL_KEY, null);
                }
                if (cachedServerConnectionInfo != null) {
                    // The cached reply is extracted before the URL check, so it goes through the
                    // same checks as a live reply. A ConnectDialerException thrown here deletes
                    // the cache.
                    ConnectionDetails cachedConnectionDetails =
                            extractConnectionDetails(cachedServerConnectionInfo, configFileInfo);
                    // If the service URL differs from the cached one, we do not load the cache
                    if (configFileInfo.getServiceURL() != null &&
                            cachedServiceUrl != null &&
                            !configFileInfo.getServiceURL().equals(cachedServiceUrl)) {
                        // The cache is dropped only when both URLs are known and differ; a null on
                        // either side keeps it. For example, a config pointing at a new server
                        // while the old URL is still saved deletes the file, and the future then
                        // fails with the network error.
                        CLog.i(TAG, "Removing outdated cached provisioning info");
                        FileUtils.deleteFile(ConnectApplication.getInstance(), PROVISION_RESPONSE_FILE, true);
                    } else {
                        CLog.i(TAG, "Successfully loaded cached provisioning details.");
                        // Cached mode is set before the future completes, so listeners already see
                        // isUsingCachedProvisioning return true.
                        usingCachedProvisioning = true;
                        serverConnectionInfoRequestFuture.set(cachedConnectionDetails);
                    }
                } else {
                    CLog.i(TAG, "No cached provisioning details found.");
                }
            } catch (ConnectDialerException | JsonSyntaxException exception) {
                CLog.e(TAG,
                        "Failed to load cached provisioning details.",
                        exception);
                // A cache that cannot be parsed or fails the checks is removed, so later failures
                // do not keep tripping over it.
                FileUtils.deleteFile(ConnectApplication.getInstance(), PROVISION_RESPONSE_FILE, true);
            }
        }

        // isDone keeps a future already completed from the cache from being overwritten. In every
        // other case the network error is delivered.
        if (!serverConnectionInfoRequestFuture.isDone()) {
            // set the exception
            serverConnectionInfoRequestFuture.setException(dialerException);
        }
    }

    /**
     * @param serverConnectionInfoRequestFuture
     *            the server connection info to implement on request
     * @param configFileInfo
     *            configFileInfo
     * @param dialerException
     *            Connect Dialer Exception
     */
    private static void loadWhoAmIDetailsFromCacheV2(
            final SettableFuture<ConnectionDetails> serverConnectionInfoRequestFuture,
            final ConfigFileInfo configFileInfo,
            final ConnectDialerException dialerException) {

        // Same threshold and flow as the V1 loader, but it parses ServerConnectionInfoV2.
        // extractConnectionDetailsV2 also reapplies the SIP configuration, retry delay and feature
        // flags from the cached reply.
        if (failedLoginAttempts >= MAX_LOGIN_FAILS_BEFORE_USING_CACHE) {
            // since there is no connection to who am i
            // webservice load cached connection info.
            CLog.d(TAG, "Attempting to load cached provisioning details.");
            String cachedServerConnectionInfoString = FileUtils.decryptContentsFromFile(ConnectApplication
                    .getInstance(), PROVISION_RESPONSE_FILE, true);

            try {
                ServerConnectionInfoV2 cachedServerConnectionInfo = GsonInstrumentation.fromJson(
                        new Gson(), cachedServerConnectionInfoString,
                        ServerConnectionInfoV2.class);
                if (cachedServerConnectionInfo != null) {

                    final ConnectionDetails cachedConnectionDetails =
                            extractConnectionDetailsV2(cachedServerConnectionInfo, configFileInfo);

                    // Here the saved URL is read only after extraction succeeds. A reply that
                    // fails the checks is deleted before any URL comparison.
                    sharedPreferences = ConnectApplication.getInstance().getSharedPreferences(
                            DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                    String cachedServiceUrl = null;
                    if (sharedPreferences != null) {
                        cachedServiceUrl = sharedPreferences.getString(
                                SHARED_PREFERENCES_SERVICE_URL_KEY, null);
                    }

                    // If the service URL does not match the one stored in shared preferences, we do not load the cache
                    if (configFileInfo.getServiceURL() != null &&
                            cachedServiceUrl != null &&
                            !configFileInfo.getServiceURL().equals(cachedServiceUrl)) {
                        // The file is deleted only when both the config URL and the saved URL are
                        // non-null and differ. If either is null, the cache is loaded.
                        CLog.i(TAG, "Service URL is missing in the config file"
                                + " or doesn't match the one stored in cache. "
                                + "Removing cached provisioning info");
                        FileUtils.deleteFile(ConnectApplication.getInstance(), PROVISION_RESPONSE_FILE, true);
                    } else {
                        CLog.i(TAG, "Successfully loaded cached provisioning details.");
                        // Cached mode is set before the future completes, as in the V1 loader.
                        usingCachedProvisioning = true;
                        serverConnectionInfoRequestFuture.set(cachedConnectionDetails);
                    }
                } else {
                    CLog.i(TAG, "No cached provisioning details found.");
                }
            } catch (ConnectDialerException | JsonSyntaxException exception) {
                CLog.e(TAG,
                        "Failed to load cached provisioning details.",
                        exception);
                // Parse errors and failed checks both delete the cache file. The network error is
                // then delivered below.
                FileUtils.deleteFile(ConnectApplication.getInstance(), PROVISION_RESPONSE_FILE, true);
            }
        }

        // Only a future still pending gets the exception, so a successful cache load is not
        // overwritten.
        if (!serverConnectionInfoRequestFuture.isDone()) {
            // set the exception
            serverConnectionInfoRequestFuture.setException(dialerException);
        }
    }

    /**
     * extract connection information from connection info list.
     *
     * @param serverConnectionInfo
     *            the server connection info
     * @param configFileInfo
     *            the config file info
     * @return the connection info
     * @throws ConnectDialerException
     *             the connect dialer exception
     */
    private static ConnectionDetails extractConnectionDetails(final ServerConnectionInfo serverConnectionInfo,
                                                              final ConfigFileInfo configFileInfo) throws ConnectDialerException {
        // getProviderInfo throws before any state is touched. So a rejected reply leaves
        // deviceUserDetails and owningEntityName as they were.
        final ConnectionInfo providerInfo = getProviderInfo(serverConnectionInfo);
        // A missing name, contact id, extension or client identifier becomes an empty string
        // instead of null.
        final String deviceName = serverConnectionInfo.getName() != null ? serverConnectionInfo.getName() : "";
        final Details connectionInfoDetail = providerInfo.getDetails();

        // The password arrives Base64-encoded and is decoded here using the platform's default
        // charset before it goes into the builder.
        ConnectionDetails.Builder connectionDetailsBuilder =
                new ConnectionDetails.Builder(
                        connectionInfoDetail.getUsername()
                        , new String(Base64.decode(connectionInfoDetail.getPassword(),
                                Base64.DEFAULT),
                                Charset.defaultCharset())
                        , connectionInfoDetail.getConnectionUrl()
                        , connectionInfoDetail.getSipDomain()
                        , serverConnectionInfo.getContactId() == null ? "" : serverConnectionInfo
                                .getContactId()
                        , serverConnectionInfo.getExtension() == null ? "" : serverConnectionInfo
                                .getExtension()
                        , deviceName
                        , configFileInfo.getClientIdentifier() != null ? configFileInfo
                                .getClientIdentifier() : ""
                );

        // Call recording comes from willRecordCalls, which loadConfigInfo sets. So the config must
        // be loaded before extraction for this flag to be current.
        ConnectionDetails connectionDetails = connectionDetailsBuilder
                .setShouldRecordCalls(willRecordCalls)
                .setDisableWifiWakeLock(configFileInfo.getDisableWifiWakeLock())
                .build();

        // Caller-id details are rebuilt from the new connection details. getExtensionNumber,
        // getDeviceName and getDeviceSipDomain read them back.
        deviceUserDetails =
                new CallerIdStorage.Builder(connectionDetails.getDeviceExtension(),
                        connectionDetails.getDeviceDisplayName(), connectionDetails.getDeviceSipDomain())
                .build();
        // The owning entity name is copied as it is and may be null for V1.
        owningEntityName = serverConnectionInfo.getOwningEntityName();

        return connectionDetails;
    }

    /**
     * extract connection information from connection info list.
     *
     * @param serverConnectionInfoV2
     *            the server connection info v2
     * @param configFileInfo
     *            the config file info
     * @return the connection info
     * @throws ConnectDialerException
     *             the connect dialer exception
     */
    private static ConnectionDetails extractConnectionDetailsV2(final ServerConnectionInfoV2 serverConnectionInfoV2,
                                                                final ConfigFileInfo configFileInfo) throws ConnectDialerException {
        // getProviderInfoV2 rejects a missing device. So each getDevice call below returns
        // non-null.
        final ConnectionInfo providerInfo = getProviderInfoV2(serverConnectionInfoV2);
        // A missing device name becomes an empty string, as in V1.
        final String deviceName = serverConnectionInfoV2.getDevice().getName() == null ? ""
                : serverConnectionInfoV2.getDevice().getName();
        final Details connectionInfoDetail = providerInfo.getDetails();

        if (serverConnectionInfoV2.getDevice().getCustomVoiceConfiguration() != null) {
            // The custom voice configuration from the reply is applied before the
            // voice-configuration lookups below read their entries.
            SipConfigurationManager.getInstance(ConnectApplication.getInstance()).updateSipConfigFile(
                    serverConnectionInfoV2.getDevice().getCustomVoiceConfiguration());
        }

        // A config loginRetryDelay of 0 or more wins, and a negative value defers to the voice
        // configuration entry, parsed as an int. For example, -1 in the config with "30" in the
        // voice configuration gives a delay of 30. Without that entry, 0 gives the default delay.
        ConnectionManager.getInstance().setLoginRetryDelay(
                Integer.parseInt(configFileInfo.getLoginRetryDelay() >= 0
                        ? String.valueOf(configFileInfo.getLoginRetryDelay())
                        : SipConfigurationManager.getVoiceConfiguration("loginRetryDelay", "0")));

        // The loss-of-connectivity sound is disabled if either the config flag is set or the voice
        // configuration entry parses as true. A missing entry defaults to an empty string, which
        // parses as false.
        lossOfConnectivitySoundDisabled =
                configFileInfo.getLossOfConnectivitySoundDisabled()
                        || Boolean.parseBoolean(
                                SipConfigurationManager.getVoiceConfiguration(
                                        "lossOfConnectivitySoundDisabled",
                                        ""));

        // In-app updates need Play services to report SUCCESS, plus either the config flag or a
        // true voice entry. For example, config false with the entry "TRUE" turns them on only
        // when Play services are available. This overwrites the value that loadConfigInfo set.
        enableInAppUpdates = CommonUtils.playServicesAvailability() ==
                ConnectionResult.SUCCESS &&
                (configFileInfo.getEnableInAppUpdates() ||
                        Boolean.parseBoolean(
                                SipConfigurationManager.getVoiceConfiguration(
                                        "enableInAppUpdates",
                                        "")));
        CLog.i(TAG, "In-App Updates enabled: " + enableInAppUpdates);

        // Built the same way as V1: decoded password, empty strings for missing contact id,
        // extension and client identifier.
        ConnectionDetails.Builder connectionDetailsBuilder =
                new ConnectionDetails.Builder(
                        connectionInfoDetail.getUsername()
                        , new String(Base64.decode(connectionInfoDetail.getPassword(),
                                Base64.DEFAULT),
                                Charset.defaultCharset())
                        , connectionInfoDetail.getConnectionUrl()
                        , connectionInfoDetail.getSipDomain()
                        , serverConnectionInfoV2.getDevice().getContactId() == null ? "" : serverConnectionInfoV2
                                .getDevice().getContactId()
                        , serverConnectionInfoV2.getDevice().getExtension() == null ? "" : serverConnectionInfoV2
                                .getDevice().getExtension()
                        , deviceName
                        , configFileInfo.getClientIdentifier() != null ? configFileInfo
                                .getClientIdentifier() : ""
                );

        // willRecordCalls comes from loadConfigInfo, so that stage must have run before this one.
        ConnectionDetails connectionDetails = connectionDetailsBuilder
                .setShouldRecordCalls(willRecordCalls)
                .setDisableWifiWakeLock(configFileInfo.getDisableWifiWakeLock())
                .build();

        // Caller-id details are replaced with the values from this reply.
        deviceUserDetails =
                new CallerIdStorage.Builder(connectionDetails.getDeviceExtension(),
                        connectionDetails.getDeviceDisplayName(), connectionDetails.getDeviceSipDomain())
                .build();

        // setting the owning entity name from the serverConnection info
        owningEntityName = serverConnectionInfoV2.getDevice() != null ? serverConnectionInfoV2.getDevice()
                .getOwningEntityName() : "";

        return connectionDetails;
    }

    /**
     * Get connection information from the Who-Am-I web service and return the future of Connection details to login.
     *
     * @param context
     *            the context
     * @return the async function producing the Connection details to login
     */
    public static AsyncFunction<ConfigFileInfo, ConnectionDetails> whoAmI(Context context) {
        // The returned function is the stage that turns a config into connection details. A null
        // config fails it with IllegalStateException, not with a ConnectDialerException.
        return (configFileInfo) -> {

            // Sanity check
            if (configFileInfo == null) {
                return Futures
                        .immediateFailedFuture(new IllegalStateException("Config file info is null!"));
            }
            // Wake and Wi-Fi locks are taken before the request unless the config disables them.
            // They stay held until releaseLocks is called.
            if (!configFileInfo.getDisableWifiWakeLock()) {
                acquireLocks();
            }
            // The Build values and the URL device id passed here are used only for the emptiness
            // check in the private overload.
            return whoAmI(context, Build.MANUFACTURER, getDeviceIdForUrl(), Build.MODEL
                    , configFileInfo);
        };
    }

    /**
     * Acquires wake and wifi locks.
     */
    public static void acquireLocks() {
        // Each lock is created once and reused, and each call acquires it again.
        if (cpuLock == null) {
            // A partial wake lock keeps the CPU running while the screen is off.
            cpuLock = ((PowerManager) ConnectApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "PartialWakeLock:CPULock");
        }
        cpuLock.acquire();

        if (wifiLock == null) {
            // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio in high-performance mode while the
            // lock is held.
            wifiLock = ((WifiManager) ConnectApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLock");
        }
        wifiLock.acquire();
    }

    /**
     * Release locks instance.
     *
     */
    public static void releaseLocks() {
        // Locks that were never created, or are not held, are skipped. A held lock gets one
        // release per call.
        if (cpuLock != null && cpuLock.isHeld()) {
            cpuLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Load properties from the config.json file and apply them, all exceptions must be handled.
     *
     * @return the async function
     */
    public static AsyncFunction<Context, ConfigFileInfo> loadConfigInfo() {
        // The two futures are replaced when this method builds the stage, not when the stage runs.
        // From then until the config is read, shouldRecordCalls and shouldUseBluetooth return
        // these new pending futures.
        shouldRecordCallsFuture = SettableFuture.create();
        bluetoothEnabledFuture = SettableFuture.create();
        return (context) -> {

            CLog.d(TAG, "Loading config file");
            ConfigFileInfo configFileInfo;
            // Sanity check
            if (context == null) {
                // A null context fails the stage with IllegalStateException before any file
                // access.
                return Futures.immediateFailedFuture(new IllegalStateException("Context is null!"));
            }

            try {
                // Retrieve content from the config.json file.
                configFileInfo = loadConnectionFromFile(context);
                // Gson can return null, for example for an empty file. In that case the default
                // retry delay and a timeout of 0 are applied before the null config is rejected
                // further down.
                int loginRetryDelay = configFileInfo != null ? configFileInfo.getLoginRetryDelay() :
                        ConnectionManager.DEFAULT_LOGIN_RETRY_DELAY_SEC;
                ConnectionManager.getInstance().setLoginRetryDelay(loginRetryDelay);

                int httpRequestTimeoutSec =
                        configFileInfo != null ? configFileInfo.getHttpRequestTimeoutSec() : 0;
                // The timeout is set before the Who-Am-I stage runs, because that stage's retry
                // policy reads it.
                ConnectionManager.getInstance().setHttpRequestTimeoutSec(httpRequestTimeoutSec);

                if (configFileInfo != null) {
                    // These flags are set from the config alone. On the V2 path,
                    // extractConnectionDetailsV2 later recomputes the sound and update flags using
                    // the voice configuration as well.
                    blindTransfer = configFileInfo.getBlindTransfer();
                    CLog.i(TAG, "Blind Transfer enabled: " + blindTransfer);

                    lossOfConnectivitySoundDisabled = configFileInfo.getLossOfConnectivitySoundDisabled();
                    enableInAppUpdates = configFileInfo.getEnableInAppUpdates();

                    CLog.i(TAG, "In-App Updates enabled: " + enableInAppUpdates);
                    CLog.i(TAG, "Loss of Connectivity sound is disabled: " + lossOfConnectivitySoundDisabled);

                    // Turning Bluetooth on also registers a telecom phone account on the
                    // application.
                    PeripheralManager.getInstance().setBluetoothConfigEnabled(configFileInfo.getEnableBluetooth());
                    if (configFileInfo.getEnableBluetooth()) {
                        ConnectApplication.getInstance().setPhoneAccount(TelecomHelper.registerPhoneAccount());
                    }
                    ConnectionUtils.setMigrationEnabled(configFileInfo.getMigrationEnabled());
                    sharedPreferences = ConnectApplication.getInstance().getSharedPreferences(
                            DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                    // MIGRATION_DONE is only ever written as true here. Turning migration off in
                    // the config leaves an earlier true in preferences, and getDeviceIdForUrl
                    // still honours it.
                    if (sharedPreferences != null && configFileInfo.getMigrationEnabled()) {
                        sharedPreferences.edit().putBoolean(SHARED_PREFERENCES_MIGRATION_DONE,
                                configFileInfo.getMigrationEnabled()).apply();
                    }

                    configFileInfo.getRecordCalls();
                    // Call recording is always turned off
                    willRecordCalls = false;

                    // Completes the futures created when this stage was built. On the failure
                    // paths above this line, they stay pending.
                    shouldRecordCallsFuture.set(willRecordCalls);
                    bluetoothEnabledFuture.set(configFileInfo.getEnableBluetooth());

                    if (StringUtils.isEmpty(configFileInfo.getClientIdentifier())) {
                        // Stop immediately, as client identifier is required to get connection details
                        return Futures.immediateFailedFuture(new ConnectDialerException(
                                ConnectApplication.getInstance().getString(R.string.app_name),
                                ConnectApplication.getInstance().getString(
                                        R.string.invalid_client_identifier_error_message),
                                Constants.INVALID_CLIENT_IDENTIFIER_ERROR_CODE));
                    }

                    // validate the serviceURL in config.json
                    if (configFileInfo.getServiceURL() == null ||
                            !RequestUtil.setHostAndPort(configFileInfo.getServiceURL().trim(),
                                    configFileInfo.getLoggingURL())) {
                        // RequestUtil.setHostAndPort must accept the trimmed service URL together
                        // with the logging URL. A null or rejected URL fails with
                        // INVALID_URL_ERROR_CODE.
                        return Futures.immediateFailedFuture(new ConnectDialerException(
                                ConnectApplication.getInstance().getString(R.string.app_name),
                                ConnectApplication.getInstance().getString(
                                        R.string.invalid_URL_error_message),
                                Constants.INVALID_URL_ERROR_CODE));
                    }

                    // there is no else, as this is a legit flow if the URL is
                    // valid and available
                    return Futures.immediateFuture(configFileInfo);
                } else {
                    // A null parse result, such as an empty config file, ends up here with
                    // INVALID_CONFIG_FILE_ERROR_CODE.
                    return Futures.immediateFailedFuture(new ConnectDialerException(ConnectApplication.getInstance().getString(
                            R.string.app_name), ConnectApplication.getInstance().getString(
                                    R.string.incorrect_config_file),
                            Constants.INVALID_CONFIG_FILE_ERROR_CODE));

                }
            } catch (ConnectDialerException e) {
                // Load errors from loadConnectionFromFile are returned as failed futures instead
                // of being thrown out of the stage.
                return Futures.immediateFailedFuture(e);

            }
        };
    }

    /**
     * Store this app's serial number in shared preferences.
     *
     * @return the async function
     */
    public static AsyncFunction<Context, Context> storeSerialNumber() {
        return (contextInput) -> {
            // The serial is written once, and an existing key is never replaced. An empty or
            // "unknown" serial is not stored, so a later run tries again.
            SharedPreferences preferences = ConnectApplication.getInstance().getSharedPreferences(
                    DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
            if (preferences != null && !preferences.contains(SERIAL_NUMBER_KEY)) {
                String serial = CommonUtils.getSerial(contextInput);
                if (!StringUtils.isEmpty(serial) && !serial.equals("unknown")) {
                    preferences.edit().putString(SERIAL_NUMBER_KEY, serial).apply();
                }
            }
            // The context passes on unchanged, whether or not anything was stored.
            return Futures.immediateFuture(contextInput);
        };
    }

    /**
     * Log the user in with given connection Details.
     *
     * @param connection
     *            the connection
     * @return the async function
     */
    static AsyncFunction<ConnectionDetails, ConnectUser> connectionLogin(final Connection connection) {
        return (connectionDetails) -> {

            // Sanity check
            if (connectionDetails == null) {
                return Futures
                        .immediateFailedFuture(new IllegalStateException("Connection details are null!"));
            }

            // login is called before getCurrentUser, and the future from getCurrentUser becomes
            // this stage's result.
            connection.login(connectionDetails);
            return connection.getCurrentUser();
        };
    }

    /**
     * This resets login attempts.
     */
    static void resetLoginAttemptFailures() {
        // Clears the counter, so the next failure starts a new run of three before the cache is
        // used.
        ConnectionUtils.failedLoginAttempts = 0;
    }

    /**
     * Load connection from the config.json file.
     *
     * @param applicationContext
     *            the context
     * @return the config file info
     * @throws ConnectDialerException
     *             the connect dialer exception
     */
    public static ConfigFileInfo loadConnectionFromFile(final Context applicationContext)
            throws ConnectDialerException {
        ConfigFileInfo configFileInfo;
        // config.json is found through FileUtils with false as the last flag. The cache-file calls
        // pass true instead.
        File configFile = FileUtils.getFileHandle(applicationContext, "config.json", false);

        // The errors are told apart: a missing file gives CONFIG_FILE_ABSENT_ERROR_CODE, while
        // unreadable content and bad JSON both give INVALID_CONFIG_FILE_ERROR_CODE.
        if (configFile == null || !configFile.exists()) {
            CLog.e(TAG, "Config file not present in the directory");
            throw new ConnectDialerException(
                    ConnectApplication.getInstance().getString(R.string.app_name)
                    , ConnectApplication.getInstance().getString(
                            R.string.config_file_absent)
                    , Constants.CONFIG_FILE_ABSENT_ERROR_CODE);
        }

        String configFileString = FileUtils.loadContentsFromFile(configFile);

        if (configFileString == null) {
            CLog.e(TAG, "Unable to read the config file");
            throw new ConnectDialerException(
                    ConnectApplication.getInstance().getString(R.string.app_name)
                    , ConnectApplication.getInstance().getString(
                            R.string.incorrect_config_file)
                    , Constants.INVALID_CONFIG_FILE_ERROR_CODE);

        }

        try {
            configFileInfo = GsonInstrumentation.fromJson(new Gson(), configFileString, ConfigFileInfo.class);
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "Invalid format of the config file");
            throw new ConnectDialerException(
                    ConnectApplication.getInstance().getString(R.string.app_name)
                    , ConnectApplication.getInstance().getString(
                            R.string.incorrect_config_file)
                    , Constants.INVALID_CONFIG_FILE_ERROR_CODE);
        }
        // May return null for empty content; loadConfigInfo checks for that.
        return configFileInfo;
    }

    /**
     * Returns the status of connectivity depending upon the network or authentication status.
     *
     * @param connectionStatus
     *            the connection status
     * @param authenticationStatus
     *            the authentication status
     * @return the connectivity display status
     */
    public static ConnectionDisplay getConnectivityDisplayStatus(
            final ConnectionStatus connectionStatus,
            final AuthenticationStatus authenticationStatus) {
        ConnectionDisplay connectionDisplay;
        // Connected needs both authenticated and connected. Connecting covers an in-progress
        // connection in any auth state, and an authenticated session that has dropped. For
        // example, AUTHENTICATED with DISCONNECTED shows connecting, while an unauthenticated
        // DISCONNECTED shows disconnected.
        if (authenticationStatus == AuthenticationStatus.AUTHENTICATED
                && connectionStatus == ConnectionStatus.CONNECTED) {
            connectionDisplay = ConnectionDisplay.DISPLAY_CONNECTED;
        } else if (connectionStatus == ConnectionStatus.CONNECTING
                || (authenticationStatus == AuthenticationStatus.AUTHENTICATED
                && connectionStatus == ConnectionStatus.DISCONNECTED)) {
            connectionDisplay = ConnectionDisplay.DISPLAY_CONNECTING;
        } else {
            connectionDisplay = ConnectionDisplay.DISPLAY_DISCONNECTED;
        }
        return connectionDisplay;
    }

    /**
     * @return the device user information provided by connect service for CUCM Registration.
     */
    public static CallerIdStorage getDeviceUserDetails() {
        // Null until a Who-Am-I reply or cache has been extracted, and null again after reset.
        return deviceUserDetails;
    }

    /**
     * Get the extension for device user information provided by connect service.
     *
     * @return extension for CUCM Registration
     */
    public static String getExtensionNumber() {
        // null checks are useful for testing purposes
        return (getDeviceUserDetails() != null) ? getDeviceUserDetails().getExtensionNumber() : null;
    }

    /**
     * Get the device name for device user information provided by connect service.
     *
     * @return device name for CUCM Registration
     */
    public static String getDeviceName() {
        // null checks are useful for testing purposes
        return (getDeviceUserDetails() != null) ? getDeviceUserDetails().getDeviceName() : null;
    }

    /**
     * Get the SIP domain for device user information provided by connect service.
     *
     * @return device SIP domain for CUCM Registration
     */
    public static String getDeviceSipDomain() {
        // null checks are useful for testing purposes
        return (getDeviceUserDetails() != null) ? getDeviceUserDetails().getSipDomain() : null;
    }

    /**
     * @return True if the app is using cached login because it can not get the connection info from the
     *         WhoAmi webservice. False otherwise
     */
    public static boolean isUsingCachedProvisioning() {
        // True only after a cache load succeeds. A later live reply clears it, and so does reset.
        return usingCachedProvisioning;
    }

    /**
     * @return Owning entity name which came in response from WhoAmI webservice
     */
    public static String getOwningEntityName() {
        // Set by the last successful extraction, live or cached, and cleared by reset.
        return owningEntityName;
    }

    /**
     * This resets the ConnectionUtils.
     */
    public static void reset() {
        // Clears the provisioning results only. The failure counter, fallback flag, config flags,
        // futures and locks keep their values.
        ConnectionUtils.deviceUserDetails = null;
        ConnectionUtils.usingCachedProvisioning = false;
        ConnectionUtils.owningEntityName = null;
    }

    /**
     * Gets the configuration for whether or not calls should be recorded to local storage.<br>
     *
     * @return The configuration for whether or not the call should be recorded.
     */
    public static SettableFuture<Boolean> shouldRecordCalls() {
        // Null until loadConfigInfo has been called; after that, a future that completes once the
        // config is read.
        return shouldRecordCallsFuture;
    }

    /**
     * Gets the configuration for whether or not the user should use Bluetooth peripheral device for calling. <br>
     *
     * @return The configuration for whether or not the user should use Bluetooth peripheral device for calling.
     */
    public static SettableFuture<Boolean> shouldUseBluetooth() {
        // Null until loadConfigInfo has been called. It completes with the config's Bluetooth
        // flag.
        return bluetoothEnabledFuture;
    }

    /**
     * @return True if {@link ConfigFileInfo#blindTransfer} is set. False otherwise.
     */
    public static boolean isBlindTransfer() {
        // Set from the config by loadConfigInfo, and false until then.
        return blindTransfer;
    }

    /**
     * @return True if {@link ConfigFileInfo#lossOfConnectivitySoundDisabled} is set.
     */
    public static boolean isLossOfConnectivitySoundDisabled() {
        // Set by loadConfigInfo, and also turned on by extractConnectionDetailsV2 if the voice
        // configuration entry is true.
        return lossOfConnectivitySoundDisabled;
    }

    /**
     * Checks whether the logger app package is installed.
     *
     * @return True if it can find installed package, otherwise returns false.
     */
    private static boolean isLoggerAppInstalled() {
        final String loggerAppId = BUILD_FLAVORS.contains("production") ?
                "com.ixravio.careaware.logging" :
                "com.ixravio.careaware.logging.nonprod";
        return isPackageInstalled(loggerAppId);
    }

    private static boolean isPackageInstalled(final String packageName) {
        return Iterables.any(ConnectApplication.getInstance().getPackageManager().getInstalledApplications(0),
                applicationInfo -> applicationInfo != null && packageName.equals(applicationInfo.packageName));
    }

    /**
     * @param fallBackToVersion1 True if requested to fall back to version 1
     *                           of the {@link ConnectionUtils#whoAmI(Context)}
     */
    public static void setFallBackToVersion1(boolean fallBackToVersion1) {
        // Lets callers force or clear the V1 route. It also changes which id getDeviceIdForUrl
        // returns.
        ConnectionUtils.fallBackToVersion1 = fallBackToVersion1;
    }

    /**
     * Method to set whether CareAware Migration Tool is enabled or not.
     *
     * @param migrationEnabled True if migration enable property is set
     */
    private static void setMigrationEnabled(final boolean migrationEnabled) {
        // Only loadConfigInfo calls this, with the config's migration flag.
        ConnectionUtils.migrationEnabled = migrationEnabled;
    }

    /**
     * Method to check whether CareAware Migration Tool is enabled or not.
     *
     * @return true if in config setting is set to true.
     */
    public static boolean isMigrationEnabled() {
        // Read by getLastUsedDeviceIds and getDeviceIdForUrl, and false until loadConfigInfo runs.
        return ConnectionUtils.migrationEnabled;
    }

    /**
     * Method to see if In-App Updates are Enabled or not.
     *
     * @return true if In-App Updates are enabled
     */
    public static boolean areInAppUpdatesEnabled() {
        // Set by loadConfigInfo, then recomputed by extractConnectionDetailsV2 on the V2 path.
        return ConnectionUtils.enableInAppUpdates;
    }

    /**
     * Method to return which uuid to use depending on whether the migration is done and on the Who-Am-I version.
     *
     * @return the uuid to use.
     */
    public static String getDeviceIdForUrl() {
        // MIGRATION_DONE is read from the preferences that loadConfigInfo writes, so it lasts
        // across restarts.
        boolean isMigrationDone = ConnectApplication.getInstance().getSharedPreferences(
                DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getBoolean(SHARED_PREFERENCES_MIGRATION_DONE, false);
        // Both halves of this test need migration done and no V1 fallback, so the enabled flag
        // does not change the result. The Android ID is used exactly in that case, and
        // getSerialOrAndroidID otherwise. For example, after a V2 404, the V1 URL uses the serial
        // route even when migration is done.
        if ((isMigrationEnabled() && isMigrationDone && !fallBackToVersion1) ||
                !isMigrationEnabled() && isMigrationDone && !fallBackToVersion1
        ) {
            return CommonUtils.getAndroidID();
        } else {
            return CommonUtils.getSerialOrAndroidID();
        }
    }
}
