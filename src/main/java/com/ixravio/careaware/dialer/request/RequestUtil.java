package com.ixravio.careaware.dialer.request;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.reporting.ConnectCheckpointService;
import com.ixravio.careaware.dialer.utils.ArgumentChecker;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.base.Preconditions;

/** A helper class for building request URLs */
public final class RequestUtil {

    private static final String TAG = RequestUtil.class.getSimpleName();
    private static final String HOST_PORT_INCORRECT =
            "Host and port is not set to appropriate value";
    private static final String CONTEXT_ROOT = "calling/";
    /**
     * The {placeholders} here are replaced with Uri.encode'd values, so a slash or space in a
     * device field cannot split or break a path segment.
     */
    private static final String WHO_AM_I_PATH = "v1/device/{manufacturer}/{model}/{serialNumber}";
    private static final String WHO_AM_I_V2_PATH =
            "v2/device/{manufacturer}/{model}/{serialNumber}";
    private static final String EMERGENCY_CONTACT_PATH =
            "v1/device/contact/emergency/{manufacturer}/{model}/{serialNumber}";
    private static final String DIRECTORY_LOOK_UP = "v1/calling/information/callerId";
    private static final String CHECKPOINT_LOGGING_URL = "logs/v1/device/checkpointreport";
    private static final String DEVICE_ASSOCIATION_PATH_POST = "v1/device/session";

    /**
     * Both stay null until setHostAndPort gets valid URLs. Passing an invalid URL resets the
     * matching field to null.
     */
    private static Uri baseUri;
    private static Uri loggingBaseUri;

    private RequestUtil() {
        // Hide default public constructor
    }

    /**
     * Sets the base url used for requests
     *
     * @param baseUrl Base url endpoint for requests
     * @param loggingBaseUrl Base url endpoint for logging.
     * @return true if the host and port are valid and false otherwise
     */
    public static boolean setHostAndPort(String baseUrl, String loggingBaseUrl) {
        boolean baseUrlIsValid = URLUtil.isValidUrl(baseUrl);
        boolean loggingUrlIsValid = URLUtil.isValidUrl(loggingBaseUrl);
        baseUri =
                baseUrlIsValid
                        ? Uri.parse(baseUrl).buildUpon().appendEncodedPath(getContextRoot()).build()
                        : null;
        loggingBaseUri = loggingUrlIsValid ? Uri.parse(loggingBaseUrl).buildUpon().build() : null;
        CLog.d(TAG, "Setting loggingBaseURI to " + loggingBaseUri + " and baseURI to " + baseUri);
        // Only a valid logging URL is persisted, as its checkpoint endpoint. An invalid one leaves
        // the earlier stored value in place across process restarts.
        if (loggingUrlIsValid) {
            PreferenceManager.getDefaultSharedPreferences(ConnectApplication.getInstance())
                    .edit()
                    .putString(ConnectCheckpointService.CHECKPOINT_LOGGING_URL, Uri.parse(loggingBaseUrl)
                            .buildUpon().appendEncodedPath(CHECKPOINT_LOGGING_URL).build().toString())
                    .apply();
        }
        // Reflects only the base URL. An invalid logging URL does not make this false.
        return baseUrlIsValid;
    }

    /**
     * Validates that the host and port is set appropriately
     *
     * @return true if the host and port are set to valid values, false otherwise
     */
    public static boolean isValidHostAndPortSet() {
        // A null base URI counts as not set.
        return URLUtil.isValidUrl(baseUri != null ? baseUri.toString() : null);
    }

    private static String getContextRoot() {
        return CONTEXT_ROOT;
    }

    /**
     * Retrieves url for device who am i request.
     *
     * @param manufacturer of phone should be Build.MANUFACTURER
     * @param model of phone should be Build.MODEL
     * @param serialNumber of phone should be Build.getSerial()
     * @param version of whoami api to make the request with
     * @return The url containing device info
     */
    public static String getWhoAmIUrl(
            String manufacturer, String model, String serialNumber, int version) {
        Preconditions.checkArgument(isValidHostAndPortSet(), HOST_PORT_INCORRECT);
        // Any version other than 1, including 0 or 3, selects the v2 path.
        String path = (version == 1) ? WHO_AM_I_PATH : WHO_AM_I_V2_PATH;
        return baseUri
                .buildUpon()
                .appendEncodedPath(
                        path.replace("{manufacturer}", Uri.encode(manufacturer))
                                .replace("{model}", Uri.encode(model))
                                .replace("{serialNumber}", Uri.encode(serialNumber)))
                .build()
                .toString();
    }

    /**
     * Retrieves url for emergency contact list request.
     *
     * @param manufacturer of phone should be Build.MANUFACTURER
     * @param model of phone should be Build.MODEL
     * @param serialNumber of phone should be Build.getSerial()
     * @return The url containing device info for emergency contact list request
     */
    public static String getEmergencyContactsUrl(
            String manufacturer, String model, String serialNumber) {
        Preconditions.checkArgument(isValidHostAndPortSet(), HOST_PORT_INCORRECT);
        return baseUri
                .buildUpon()
                .appendEncodedPath(
                        EMERGENCY_CONTACT_PATH
                                .replace("{manufacturer}", Uri.encode(manufacturer))
                                .replace("{model}", Uri.encode(model))
                                .replace("{serialNumber}", Uri.encode(serialNumber)))
                .build()
                .toString();
    }

    /**
     * Retrieves url for device association DELETE request.
     *
     * @param deviceContactId to be sent to the server for v1/device/session DELETE endpoint
     * @return The url for /v1/device/session DELETE endpoint
     */
    public static String getDeviceAssociationUrlForDeleteRequest(String deviceContactId) {
        Preconditions.checkArgument(isValidHostAndPortSet(), HOST_PORT_INCORRECT);
        // A null or empty contact id throws IllegalArgumentException. The builder encodes the id
        // as a query value.
        Preconditions.checkArgument(!StringUtils.isEmpty(deviceContactId));
        return baseUri
                .buildUpon()
                .appendEncodedPath(DEVICE_ASSOCIATION_PATH_POST)
                .appendQueryParameter("deviceContactId", deviceContactId)
                .build()
                .toString();
    }

    /**
     * Retrieves url for device association POST request.
     *
     * @return The url for v1/device/session POST endpoint
     */
    public static String getDeviceAssociationUrlForPOSTRequest() {
        Preconditions.checkArgument(isValidHostAndPortSet(), HOST_PORT_INCORRECT);
        // POST and DELETE use the same path. The DELETE URL differs only by its deviceContactId
        // query parameter.
        return baseUri.buildUpon().appendEncodedPath(DEVICE_ASSOCIATION_PATH_POST).build().toString();
    }

    /**
     * @return the URL for pushing checkpoints to
     */
    @Nullable
    public static String getCheckpointLoggingUrl() {
        // Requires the base URI even though the result comes from the logging base or the stored
        // preference.
        ArgumentChecker.checkArgument(isValidHostAndPortSet(), HOST_PORT_INCORRECT);

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(ConnectApplication.getInstance());
        String persistLoggingUrl =
                sharedPref.getString(ConnectCheckpointService.CHECKPOINT_LOGGING_URL, null);

        return loggingBaseUri != null
                ? loggingBaseUri.buildUpon().appendEncodedPath(CHECKPOINT_LOGGING_URL).build().toString()
                : persistLoggingUrl;
    }

    /**
     * Get the URL to perform the call directory search
     *
     * @param extension user via their sip address
     * @param sipDomain of the user to be looked up
     * @return The URL to perform directory look up
     */
    public static String getDirectorySearchUrl(String extension, String sipDomain) {
        // Returns null here instead of throwing like the other builders, so RequestCache can turn
        // it into a failed future.
        if (baseUri == null || sipDomain == null) {
            return null;
        }
        ArgumentChecker.checkArgument(isValidHostAndPortSet(), HOST_PORT_INCORRECT);
        return baseUri
                .buildUpon()
                .appendEncodedPath(DIRECTORY_LOOK_UP)
                .appendQueryParameter("extension", extension)
                .appendQueryParameter("sipDomain", sipDomain)
                .build()
                .toString();
    }
}
