package com.ixravio.careaware.dialer.sso;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.listener.DeviceAssociationListener;
import com.ixravio.careaware.dialer.model.CallerIdStorage;
import com.ixravio.careaware.dialer.notification.CallNotificationManager;
import com.ixravio.careaware.dialer.notification.ConnectionNotificationManager;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.dialer.request.RequestUtil;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.ExponentialCounter;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;
import com.google.common.base.Verify;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class handles the single sign on (SSO) association and disassociation between the current
 * device user and the device
 */
public final class VoiceSSOManager {

    private static VoiceSSOManager instance;

    private static final int ERROR_NOTIFICATION_ID = 1296281455;
    private static final String SSO_PREFERENCE_FILE_KEY = "com.ixravio.careaware.dialer.SSO_PREFERENCE_FILE_KEY";
    private static final String TAG = "VoiceSSOManager";

    // The initial retry interval in milliseconds
    private static int initialRetryIntervalMS = 15000;
    /**
     * Together with initialRetryIntervalMS, this is read once when the singleton builds its
     * counter. Changing either value afterwards does not affect the existing counter.
     */
    private static int retryIntervalMaxValueMS = 60000;

    private static final String CONTENT_TYPE_CONSTANT = "Content-Type";
    private static final String APPLICATION_VERSION = "applicationVersion";
    private static final String DEVICE_CONTACT_ID = "deviceContactId";
    private static final String PERSONNEL_CONTACT_ID = "personnelContactId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String DEVICE_OS_NAME = "deviceOsName";
    private static final String DEVICE_OS_VERSION = "deviceOsVersion";
    private static final String USER_DISPLAY_NAME = "userDisplayName";
    private static final String CONTACT_ID_KEY = "contactId";

    /**
     * The exponentially backing off counter to utilize in retry scheduling
     */
    private final ExponentialCounter currentRetryIntervalMS;
    private static String deviceContactId;
    private ScheduledFuture timer;

    private WeakReference<DeviceAssociationListener> deviceAssociationListenerRef;
    private SSOAuth ssoAuth;

    private final SSOAuthManager ssoAuthManager;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance. The
     * constructor needs the application instance to be available already.
     */
    public synchronized static VoiceSSOManager getInstance() {
        if(instance == null) {
            instance = new VoiceSSOManager();
        }
        return instance;
    }

    private VoiceSSOManager() {
        this.ssoAuthManager = new SSOAuthManager(ConnectApplication.getInstance());
        this.currentRetryIntervalMS = new ExponentialCounter(initialRetryIntervalMS, retryIntervalMaxValueMS);
        // The reference itself is never null, so callers can call get() directly. Only the result
        // of get() may be null.
        this.deviceAssociationListenerRef = new WeakReference<DeviceAssociationListener>(null);
    }

    public String getDeviceContactId() {
        return deviceContactId;
    }

    public SSOAuth getSsoAuthObject() {
        return ssoAuth;
    }

    /**
     * Configures the SSO Manager to respond and react to user updates in the receiver.
     *
     * @param deviceId The contact ID of the device
     */
    public void ssoConfig(final String deviceId) {
        // Called by the SSOAuthManager whenever a user update occurs
        ssoAuthManager.registerForSSOUpdates(ssoAuth -> {
                CLog.d(TAG, "onUserUpdate(): " + ssoAuth);

                //If a timer exists, then a logout occurred while a user call forward re-try request
                // is queued at the time of a login. So we must cancel that request and all
                // the member variables associated with the retry request
                if(timer != null) {
                    CLog.d(TAG, "Retry request already present. Removing the queued request");
                    // cancel(false) only stops a retry that has not started yet. A retry whose
                    // run() is already executing is not interrupted, and its request still goes
                    // out.
                    timer.cancel(false);
                    timer = null;
                    // The counter is reset only here, when a user update arrives. A successful
                    // request does not reset it, so later failures in the same session keep the
                    // longer interval reached so far.
                    currentRetryIntervalMS.reset();
                }

                // If the user has logged out or there is a config change on the receiver, then
                // the previously configured user's ID needs to be disassociated from the current device
                if(ssoAuth == null) {
                    // The ssoAuth field is not cleared here; it keeps the previous user until the
                    // disassociation succeeds.
                    disassociateUserFromDevice(deviceId);
                } else {
                    //Set the global variable. This can be either the first login since power up or
                    // a new user could have logged in (without previously logging out)
                    VoiceSSOManager.this.ssoAuth = ssoAuth;

                    //If a login has occurred update the receiver call forwarding config
                    associateNewUserToDevice(ssoAuth, deviceId);
                }
                // This is set on every update, after the request has been queued.
                // getDeviceContactId returns null until the first update arrives.
                VoiceSSOManager.deviceContactId = deviceId;
        });
    }

    public void setSSOLoginListener(DeviceAssociationListener listener){
        CLog.d(TAG, "Setting SSO login/logout change listener: " + listener);

        // verifyNotNull throws for a null listener. Use removeSSOLoginListener to clear the
        // listener instead.
        Verify.verifyNotNull(listener);
        // The listener is held only weakly. The caller must keep its own reference, or callbacks
        // stop silently once the listener is collected.
        deviceAssociationListenerRef = new WeakReference<DeviceAssociationListener>(listener);
    }

    public void removeSSOLoginListener(){
        CLog.d(TAG, "Removing SSO login/logout change listener.");
        // The weak reference is replaced rather than nulled, so get() keeps working and simply
        // returns null.
        deviceAssociationListenerRef = new WeakReference<DeviceAssociationListener>(null);
    }

    /**
     * Method to dissociate current user from the device so that clearing of the user's forwarding
     * rule can take place in the Receiver system
     *
     * @param deviceContactId The unique id of the device
     */
    synchronized void disassociateUserFromDevice(final String deviceContactId) {

        // Get the URL for the DELETE request
        final String requestURL = RequestUtil.getDeviceAssociationUrlForDeleteRequest(deviceContactId);
        CLog.d(TAG, "Delete request for user ID " + deviceContactId);
        // ssoAuth still holds the user who just logged out. It is cleared only after the DELETE
        // returns no content, so the start, stop and fail checkpoints all report that user.
        ConnectCheckpointHelper.logSSOLogoutStartCheckpoint(deviceContactId, ssoAuth);

        // Instantiate the cernStringRequest object
        CernStringRequest cernStringRequest = new CernStringRequest(Request.Method.DELETE,
                requestURL,
                new CernResponseListener<CernResponse<String>>() {
            /**
                 * Listener to process the success response of the DELETE request
                 */
                @Override
                public void onResponse(CernResponse<String> response) {
                    // When the DELETE answers with a body, only the contacts are refreshed.
                    // ssoAuth, the connection manager user details, call history and the
                    // notifications are left unchanged on this path.
                    CLog.d(TAG, "Disassociation request should not respond with a body for a successful request.");

                /*
                If a successful response containing body returned by the call forwarding
                microservice from Receiver system, then the contacts list needs to be refreshed.
                Hence setting forceRefresh flag to true in the getEmergencyContacts method
                 */
                RequestCache.getEmergencyContacts(true);
                RequestCache.clearUserCache();
                LocalBroadcastManager.getInstance(ConnectApplication.getInstance()).sendBroadcast(
                        new Intent("broadcastRefreshContacts"));
            }

            /**
                 * Listener to process the successful no content response of the DELETE request
                 */
                @Override
                public void onNoContent(CernResponse<String> response) {

                String message = "Disassociation request successful. Resetting the caller info to ";

                // Update the connection manager with null user details signifying the device user
                // has logged out
                ConnectionManager.getInstance().setSsoUserDetails(null, null);
                // This must be logged before ssoAuth is cleared on the next line, because the
                // checkpoint reports that user.
                ConnectCheckpointHelper.logSSOLogoutStopCheckpoint(ssoAuth);
                ssoAuth = null;

                //Remove the missed call notification
                CallNotificationManager.getInstance().removeMissedCallNotification();
                // Report to the registered SSO login/logout change listener
                DeviceAssociationListener deviceAssociationListener = deviceAssociationListenerRef.get();
                if (deviceAssociationListener != null) {
                    deviceAssociationListener.onDeviceAssociationLogin();
                }
                final String deviceExtension = ConnectionUtils.getExtensionNumber();
                final String deviceUserName = ConnectionUtils.getDeviceName();
                CLog.d(TAG, message + "device user name: " + deviceUserName + " and extension: " + deviceExtension);

                // The stored contact id is removed after a logout. Because of that, the next login
                // of any user, including the same one, differs from the stored value and clears
                // call history again.
                if(getSharedContactId() != null) {
                    CLog.d(TAG, "Old user disassociated, deleting call history.");
                    setSharedContactId(null);
                    CallHistoryDAO.getInstance().clearCallHistory();
                }

                //Remove the error notification in case it exists. This is to cover scenarios when
                // the user has logged out while a forward error notification exists
                removeUserCallForwardingErrorNotification();

                ConnectCheckpointHelper.logCurrentBatteryStatus();

                //The user has been disassociated, so the contacts list needs to be refreshed
                //and the user cache cleared.
                RequestCache.getEmergencyContacts(true);
                RequestCache.clearUserCache();
                LocalBroadcastManager.getInstance(ConnectApplication.getInstance()).sendBroadcast(
                        new Intent("broadcastRefreshContacts"));
            }

            /**
                 * Listener to process the error response of the DELETE request
                 */
                @Override
                public void onErrorResponse(VolleyError error) {

                // If the error has a response payload
                String errorCode = null;
                String statusCode = null;
                // There are three outcomes. A JSON error body is logged and not retried; a
                // response without a JSON body, or no response at all, schedules a retry.
                if (error.networkResponse != null) {

                    // To be utilized in scenarios like network issues, where there is no response body
                    statusCode = String.valueOf(error.networkResponse.statusCode);
                    final Map<String, String> headers = error.networkResponse.headers;

                    // If there is response body
                    if (headers.containsKey(CONTENT_TYPE_CONSTANT) && headers.get(CONTENT_TYPE_CONSTANT).
                            contains("application/json")) {

                        // Get the actual response body from error.networkResponse.data
                        final String errorResponse = new String(error.networkResponse.data, Charset.defaultCharset());

                        // A JSON error body ends this logout attempt. No retry is scheduled, and
                        // ssoAuth stays set until the next user update.
                        final JsonObject errorObj = new JsonParser().parse(errorResponse).getAsJsonObject();
                        errorCode = errorObj.get("errorCode").getAsString();
                        final String errorMessage = errorObj.get("errorMessage").getAsString();
                        CLog.e(TAG, "Error clearing user call forwarding due to " + error.toString() + " with status code: " + statusCode + ", error code: " + errorCode + ", error message: " + errorMessage);

                    } else { //no response body, just retry
                        scheduleSSOLogoutRetry(deviceContactId);
                        CLog.e(TAG, "Error clearing user call forwarding due to " + error.toString() + " with status code : " + statusCode + ". Scheduling retry");
                    }
                } else { //If error.networkResponse is null (loss of connection), the user cannot logout, so retry
                    scheduleSSOLogoutRetry(deviceContactId);
                    CLog.e(TAG, "Error clearing user call forwarding due to loss of connection. Scheduling retry");
                }

                //Remove the error notification in case it exists. This is to cover scenarios when
                // the user has logged out while a forward error notification exists
                removeUserCallForwardingErrorNotification();

                // statusCode and errorCode are still null here when no response arrived, and
                // errorCode is null when the body was not JSON.
                ConnectCheckpointHelper.logSSOLogoutFailCheckpoint(statusCode, errorCode, ssoAuth);
            }

            /**
                 * Called when the DELETE request has finished
                 */
                @Override
                public void onRequestFinished() {
                    CLog.d(TAG, "Disassociate user from device request finished.");
                }

                @Override
                public void onRequestInterrupted(final CernRequest request) {
                    CLog.d(TAG, "Disassociate user from device request interrupted.");
                }

                @Override
                public void onRequestRestarted(final CernRequest request) {
                    CLog.d(TAG, "Disassociate user from device request restarted.");
                }

            }, null, ConnectApplication.getInstance());

        // Set the retry policy without automatic retries
        cernStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                ConnectionManager.getInstance().getHttpRequestTimeoutMs(), 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        ConnectApplication.getInstance().getRequestQueue().add(cernStringRequest);
    }

    /**
     * Method to associate the new user which has logged into the device by
     * clearing the previously altered call forwarding rule, if any and providing that of the new user in the
     * Receiver system
     *
     * @param ssoAuth          The instance of the SSOAuth
     * @param deviceId         The unique ID of the device
     */
    synchronized void associateNewUserToDevice(final SSOAuth ssoAuth, final String deviceId) {

        // Log new logged in user details for debugging
        CLog.d(TAG, "New user logged in with id: " + ssoAuth.getContactId() + " Name: " + ssoAuth.getUserName());

        final Context context = ConnectApplication.getInstance();

        // Get the URL for the POST request
        final String url = RequestUtil.getDeviceAssociationUrlForPOSTRequest();

        // Create the JSON object to attach to the request's jsonBody for identifying the device user
        final JsonObject deviceAssociationJson = new JsonObject();

        // Building the JSON object and passing additional fields along with it
        final PackageManager pm = context.getPackageManager();
        // If getPackageInfo throws NameNotFoundException, the association is dropped: no request
        // is sent and no retry is scheduled.
        try {
            final String appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            deviceAssociationJson.addProperty(APPLICATION_VERSION, appVersion);
            deviceAssociationJson.addProperty(DEVICE_CONTACT_ID, deviceId);
            deviceAssociationJson.addProperty(PERSONNEL_CONTACT_ID, ssoAuth.getContactId());
            deviceAssociationJson.addProperty(APPLICATION_ID, context.getPackageName());
            deviceAssociationJson.addProperty(DEVICE_OS_NAME, "Android");
            deviceAssociationJson.addProperty(DEVICE_OS_VERSION, Build.VERSION.RELEASE);
            deviceAssociationJson.addProperty(USER_DISPLAY_NAME, ssoAuth.getUserName());

            // Create new user posting request
            createAssociateNewUserRequest(url, deviceAssociationJson, ssoAuth, deviceId);
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, "Error in getting the package information ", e);
        }
    }

    /**
     * Creates a new user Ixravio request to associate the user to the given device
     *
     * @param url     The url to be requested
     * @param ssoAuth The authorization object containing associated user information
     * @param deviceId The device's contact Id
     */
    synchronized void createAssociateNewUserRequest(final String url, final JsonObject deviceAssociationJson, final SSOAuth ssoAuth, final String deviceId) {
        ConnectCheckpointHelper.logSSOLoginStartCheckpoint(deviceId, ssoAuth);

        // Instantiate a new device association request object using the success and error response listeners
        CernJsonRequest<CallerIdStorage> requestUserToDevice = new CernJsonRequest<CallerIdStorage>(Request.Method.POST, url,
                new CernResponseListener<CernResponse<CallerIdStorage>>() {

                    /**
                     * Listener to process the success response of the POST request
                     */
                    @Override
                    public void onResponse(CernResponse<CallerIdStorage> response) {
                        String callerIdExtension = response.data.getExtensionNumber();
                        CLog.d(TAG, "Call forwarding request success. Device will receive calls for extension: " + callerIdExtension);

                        // Update the connection manager with the new user details as device user
                        ConnectionManager.getInstance().setSsoUserDetails(response.data, ssoAuth);

                        //Remove the missed call notification
                        CallNotificationManager.getInstance().removeMissedCallNotification();

                        DeviceAssociationListener deviceAssociationListener = deviceAssociationListenerRef.get();
                        if (deviceAssociationListener != null) {
                            deviceAssociationListener.onDeviceAssociationLogin();
                        }
                        // History survives only when the same user is associated again without a
                        // completed logout in between. For example, with "A" stored, a login by A
                        // keeps the history, while a login by B stores B and clears it.
                        if(!ssoAuth.getContactId().equals(getSharedContactId())) {
                            CLog.d(TAG, "New user associated, deleting call history.");
                            setSharedContactId(ssoAuth.getContactId());
                            CallHistoryDAO.getInstance().clearCallHistory();
                        }

                        //Remove the error notification in case it exists. This is to cover scenarios when
                        // the user has logged back in while a forward error notification exists
                        removeUserCallForwardingErrorNotification();

                        ConnectCheckpointHelper.logSSOLoginStopCheckpoint(deviceId, ssoAuth);
                        ConnectCheckpointHelper.logCurrentBatteryStatus();

                        //If a success response returned by the call forwarding
                        //microservice from Receiver system, then the contacts list needs to be refreshed.
                        //Hence setting forceRefresh flag to true in the getEmergencyContacts method
                        RequestCache.getEmergencyContacts(true);
                        RequestCache.clearUserCache();
                        LocalBroadcastManager.getInstance(ConnectApplication.getInstance()).sendBroadcast(
                                new Intent("broadcastRefreshContacts"));
                    }

                    /**
                     * Listener to process the error response of the POST request
                     */
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorCode = null;
                        String statusCode = null;

                        // If the error has a response payload
                        if (error.networkResponse != null) {

                            // To be utilized in scenarios like network issues, where there is no response body
                            statusCode = String.valueOf(error.networkResponse.statusCode);
                            final Map<String, String> headers = error.networkResponse.headers;

                            // The parsed error response body
                            JsonObject errorObj;

                            // If there is response body
                            if (headers.containsKey(CONTENT_TYPE_CONSTANT) && headers.get(CONTENT_TYPE_CONSTANT).
                                    contains("application/json")) {

                                // Get the actual response body from error.networkResponse.data
                                final String errorResponse = new String(error.networkResponse.data, Charset.defaultCharset());
                                // For login, a JSON error body is final. No retry is scheduled,
                                // and the user sees an error notification carrying errorCode,
                                // except for code 3003.
                                errorObj = new JsonParser().parse(errorResponse).getAsJsonObject();
                                errorCode = errorObj.get("errorCode").getAsString();
                                final String errorMessage = errorObj.get("errorMessage").getAsString();

                                //Error code 3003 gets no error notification
                                if (!errorCode.equals(String.valueOf(Constants.USER_NOT_PROVISIONED_FOR_VOICE_ERROR_CODE))) {
                                    final String displayErrorMessage = ConnectApplication.getInstance().getString(R.string.sso_login_error_message,
                                            errorCode);
                                    ConnectionNotificationManager.getInstance().launchUserCallForwardingErrorNotification(displayErrorMessage);
                                }

                                CLog.e(TAG, "Error configuring user call forwarding due to " + error.toString() + " with status code " + statusCode + ", error code: " + errorCode + ", error message " + errorMessage);
                            } else { //no response body, just retry
                                // The retry resends the same url, body and ssoAuth captured from
                                // the first attempt.
                                scheduleSSOLoginRetry(url, deviceAssociationJson, ssoAuth, deviceId);
                                CLog.e(TAG, "Error configuring user call forwarding due to " + error.toString() + " with status code  " + statusCode + ". Scheduling retry");
                            }
                        } else { //If error.networkResponse is null (loss of connection), the user cannot login, so retry
                            scheduleSSOLoginRetry(url, deviceAssociationJson, ssoAuth, deviceId);
                            CLog.e(TAG, "Error configuring user call forwarding due to loss of connection. Scheduling retry");
                        }

                        // statusCode and errorCode are null when no response arrived.
                        ConnectCheckpointHelper.logSSOLoginFailCheckpoint(statusCode, errorCode, ssoAuth);

                    }

                    /**
                     * Listener to process a successful no content response of the POST request
                     */
                    @Override
                    public void onNoContent(CernResponse<CallerIdStorage> response) {
                        // No content on login only refreshes contacts. User details, the listener,
                        // call history and the error notification are left as they were.
                        CLog.d(TAG, "NoContent for associate new user request");

                        //If a successful response returned by the call forwarding
                        //microservice from Receiver system, then the contacts list needs to be refreshed.
                        //Hence setting forceRefresh flag to true in the getEmergencyContacts method
                        RequestCache.getEmergencyContacts(true);
                        RequestCache.clearUserCache();
                        LocalBroadcastManager.getInstance(ConnectApplication.getInstance()).sendBroadcast(
                                new Intent("broadcastRefreshContacts"));
                    }

                    /**
                     * Called when the POST request has finished
                     */
                    @Override
                    public void onRequestFinished() {
                        CLog.d(TAG, "onRequestFinished for associate new user request");
                    }

                    @Override
                    public void onRequestInterrupted(final CernRequest request) {
                        CLog.d(TAG, "onRequestInterrupted for associate new user request");
                    }

                    @Override
                    public void onRequestRestarted(final CernRequest request) {
                        CLog.d(TAG, "onRequestRestarted for associate new user request");
                    }
                },
                deviceAssociationJson.toString().getBytes(Charset.defaultCharset()),
                CallerIdStorage.class, ConnectApplication.getInstance()) {

            /**
             * Method to add the content type header to the request
             */
            @Override
            public String getBodyContentType() {
                // On Android the default charset used to encode the body is UTF-8, which matches
                // the charset declared here.
                return "application/json; charset=utf-8";
            }
        };

        // Set the retry policy without automatic retries
        requestUserToDevice.setRetryPolicy(new DefaultRetryPolicy(
                ConnectionManager.getInstance().getHttpRequestTimeoutMs(), 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The retry policy above allows zero Volley retries, so the request is sent once. Any
        // further attempt comes only from scheduleSSOLoginRetry.
        ConnectApplication.getInstance().getRequestQueue().add(requestUserToDevice);
    }

    /**
     * If the initial request fails, this method creates an exponential backoff schedule to retry
     * the call forwarding request for the new user. The current retry interval increases on
     * subsequent failed requests and sets an upper limit for the retry interval in case of repeated
     * network problems.
     */
    private void scheduleSSOLoginRetry(final String deviceAssociationURL,
                                      final JsonObject deviceAssociationJson,
                                      final SSOAuth ssoAuth,
                                      final String deviceContactId) {
        // timer is cleared only by a user update, so the retry notification is launched on the
        // first failure after an update. It is not launched again on later retries of the same
        // chain, because timer is already set by then.
        if(timer == null) {
            CLog.d(TAG, "Launching error user call forwarding notification");
            launchUserCallForwardingErrorNotification();
        }
        // Each retry gets its own single-thread executor. run() shuts it down first so its thread
        // can end after this one task; without that, every retry would leave an idle thread
        // behind.
        final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        // The handle is kept in timer so that a user update can cancel the pending retry. The
        // delay is the counter's next value, which is built from 15000 and 60000 ms.
        timer = executorService.schedule(new Runnable() {
            @Override
            public void run() {
                executorService.shutdown();
                createAssociateNewUserRequest(deviceAssociationURL, deviceAssociationJson, ssoAuth, deviceContactId);
            }
        }, currentRetryIntervalMS.getNextValue(), TimeUnit.MILLISECONDS);
    }

    /**
     * If the initial request fails, this method creates an exponential backoff schedule to retry
     * the call forwarding request for the logout user. The current retry interval increases on
     * subsequent failed requests and sets an upper limit for the retry interval in case of repeated
     * network problems.
     */
    private void scheduleSSOLogoutRetry(final String deviceId) {
        final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        // This overwrites timer the same way the login retry does, so a user update cancels a
        // pending logout retry too.
        timer = executorService.schedule(new Runnable() {
            @Override
            public void run() {
                executorService.shutdown();
                disassociateUserFromDevice(deviceId);
            }
        }, currentRetryIntervalMS.getNextValue(), TimeUnit.MILLISECONDS);
    }

    /**
     * Method to launch the error notification shown while the login request is being retried
     */
    private void launchUserCallForwardingErrorNotification() {
        final String errorMessage = ConnectApplication.getInstance().getString(R.string.sso_login_retry_error_message, String.valueOf(Constants.SSO_AUTHENTICATION_FAILURE_ERROR_CODE));
        ConnectionNotificationManager.getInstance().launchUserCallForwardingErrorNotification(errorMessage);
    }

    /**
     * Removes the user call forwarding error notification
     */
    private void removeUserCallForwardingErrorNotification() {
        final Context context = ConnectApplication.getInstance();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // cancel(int) removes only a notification posted with this id and no tag. A
            // notification posted under any other id stays visible.
            notificationManager.cancel(ERROR_NOTIFICATION_ID);
        } else {
            CLog.e(TAG, "Notification Manager System Service was null, user call forward error notification cannot be removed.");
        }
    }

    /**
     *  There is a single instance of this class per app, but there are many instances of each
     *  activity over its lifecycle. Therefore, it needs to store the contactId state in
     *  SharedPreferences since it would be lost if stored as a static variable.
     *
     * @return the contactId of the user stored in a shared pref
     */
    public String getSharedContactId() {
        SharedPreferences sharedPreferences = ConnectApplication.getInstance().getSharedPreferences(
                SSO_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // This returns null when no user has been stored yet, or after setSharedContactId(null).
        return sharedPreferences.getString(CONTACT_ID_KEY, null);
    }

    /**
     * Sets the contactID of the user in the shared pref
     *
     * @param userContactID contactID of the logged in user
     */
    void setSharedContactId(final String userContactID) {
        SharedPreferences.Editor editor = ConnectApplication.getInstance().getSharedPreferences(
                SSO_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        // A null value removes the key instead of storing null, so the getter falls back to its
        // null default.
        if(userContactID != null) {
            editor.putString(CONTACT_ID_KEY, userContactID);
        } else {
            editor.remove(CONTACT_ID_KEY);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getSharedContactId already sees the new value.
        editor.apply();
    }
}
