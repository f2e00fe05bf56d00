package com.ixravio.careaware.dialer.connection;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.listener.ConnectionUpdateListener;
import com.ixravio.careaware.dialer.model.CallerIdStorage;
import com.ixravio.careaware.dialer.model.ConfigFileInfo;
import com.ixravio.careaware.dialer.model.ConnectUser;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathConstants;
import com.ixravio.careaware.dialer.sso.VoiceSSOManager;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CheckpointConnectionStatusListener;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.FutureUtils;
import com.ixravio.careaware.dialer.utils.NewRelicBackgroundManager;
import com.ixravio.careaware.sso.common.SSOAuth;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton facade encapsulating the connection. Supports registering {@link ConnectionStatusUpdateListener}s
 * and notifications.
 */
public final class ConnectionManager implements ConnectionUpdateListener {

    static final int DEFAULT_LOGIN_RETRY_DELAY_SEC = 15;

    private static final String TAG = ConnectionManager.class.getSimpleName();

    /**
     * Defines a callback for clients that want to be informed about connection and authentication
     * status changes.
     */
    public interface ConnectionStatusUpdateListener {
        void onConnectionStatusChange(ConnectionStatus connectionStatus, AuthenticationStatus authenticationStatus,
                ConnectDialerException throwable);
    }

    /**
     * Copy-on-write lets a listener remove itself during dispatch without a
     * ConcurrentModificationException.
     */
    private final List<ConnectionStatusUpdateListener> listOfConnectionUpdateListeners = new CopyOnWriteArrayList<>();
    private ConnectDialerException connectDialerException;
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    private AuthenticationStatus authenticationStatus = AuthenticationStatus.UNAUTHENTICATED;

    /**
     * The connection reports status back to this manager. Field initializers run before the
     * constructor body.
     */
    private final Connection connection = ConnectionFactory.getConnection(ConnectApplication.getInstance(), this);
    private static ConnectionManager instance;

    /**
     * Two threads are shared by every login chain and its callbacks.
     */
    private final ExecutorService loginChainExecutor = Executors.newFixedThreadPool(2);
    private final ScheduledExecutorService loginFailedExecutor = Executors.newSingleThreadScheduledExecutor();
    
    private ScheduledFuture loginRetryTimer;
    
    private String ssoUserExtension;
    private String ssoUserDisplayName;
    private String ssoUserName;
    private String ssoUserSipDomain;
    private LoginChain loginChain = new LoginChain();

    private int loginTimeoutSeconds = 120;
    private boolean autoRetryEnabled = true;

    private final AtomicInteger loginRetryDelaySec;
    private final AtomicInteger httpRequestTimeoutMs;

    /**
     * Lazily created singleton, synchronized so concurrent first calls share one instance.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Holder class for a ListenableFuture chain that generates the current user.  By wrapping up
     * the chain into its own class, we can discard the existing future and regenerate all its
     * constituent pieces by replacing the holder instance.
     */
    private class LoginChain {
        // Initial trigger. After it completes the entire chain is run, assuming login has not
        // already been attempted
        final SettableFuture<Context> loginTrigger = SettableFuture.create();

        // Second step; checks that user permissions are granted before continuing
        final ListenableFuture<Context> permissionsGranted =
                Futures.transformAsync(loginTrigger,
                        ConnectionUtils.checkPermissions(),
                        loginChainExecutor);

        // Third step; initialize the device logs for logging as permissions should all be available
        final ListenableFuture<Context> logsInitialized =
                Futures.transform(permissionsGranted,
                        ConnectionUtils.initializeDeviceLogs(),
                        loginChainExecutor);

        // Fourth stage; store the device serial number in the shared preferences
        final ListenableFuture<Context> writeSerialNumberToSharedPreferences =
                Futures.transformAsync(logsInitialized,
                        ConnectionUtils.storeSerialNumber(),
                        loginChainExecutor);

        // Fifth step: load the configuration information
        final ListenableFuture<ConfigFileInfo> configInfo =
                Futures.transformAsync(writeSerialNumberToSharedPreferences,
                        ConnectionUtils.loadConfigInfo(),
                        loginChainExecutor);

        // Final steps: obtain the connection details for the user, then log in with them
        final ListenableFuture<ConnectionDetails> whoAmI =
                Futures.transformAsync(configInfo,
                        ConnectionUtils.whoAmI(ConnectApplication.getInstance()),
                        loginChainExecutor);
        final ListenableFuture<ConnectUser> session =
                Futures.transformAsync(whoAmI,
                        ConnectionUtils.connectionLogin(connection),
                        loginChainExecutor);

        LoginChain() {
            // The callback is registered in the constructor, so every chain, replacements
            // included, releases locks when its session fails.
            Futures.addCallback(session, new FutureCallback<ConnectUser>() {
                @Override
                public void onSuccess(ConnectUser connectUser) {
                    try {
                        // whoAmI has already completed because session is derived from it. The
                        // one-second bound is only a guard, and any failure is logged and releases
                        // locks.
                        ConnectionDetails connectionDetails = whoAmI.get(1, TimeUnit.SECONDS);
                        VoiceSSOManager.getInstance().ssoConfig(connectionDetails.getContactId());
                    } catch (ExecutionException | InterruptedException | TimeoutException e) {
                        CLog.e(TAG, "User SSO login or logout failure in LoginChain. Emergency Contacts " +
                                "were not updated.", e);
                        ConnectionUtils.releaseLocks();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ConnectionUtils.releaseLocks();
                }
            }, loginChainExecutor);
        }

    }

    /**
     * Private constructor for the {@link ConnectionManager} class.
     */
    private ConnectionManager() {
        // Register connectivity status checkpoints
        this.addConnectionUpdateListener(new CheckpointConnectionStatusListener());

        loginRetryDelaySec = new AtomicInteger(DEFAULT_LOGIN_RETRY_DELAY_SEC);
        httpRequestTimeoutMs = new AtomicInteger(Constants.DEFAULT_HTTP_REQUEST_TIMEOUT_MS);
    }

    /**
     * Return the {@link Connection} instance.
     *
     * @return connection instance
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * {@link ConnectionManager} maintains a collection of listeners. Whenever the service or other
     * entity responsible for establishing connection changes state this manager will disseminate that
     * information to its listeners
     *
     * @param connectionUpdateListener the listener that will receive changes in connection status
     */
    public void addConnectionUpdateListener(ConnectionStatusUpdateListener connectionUpdateListener) {
        // A null listener is rejected with a NullPointerException.
        Preconditions.checkNotNull(connectionUpdateListener);
        CLog.d(TAG, "Registering listener for connectivity status updates: " + connectionUpdateListener);
        listOfConnectionUpdateListeners.add(connectionUpdateListener);
    }

    /**
     * Remove the given {@link ConnectionStatusUpdateListener}.
     *
     * @param connectionUpdateListener listener that will no longer receive changes in connection status
     */
    public void removeConnectionUpdateListener(ConnectionStatusUpdateListener connectionUpdateListener) {
        CLog.d(TAG, "Un-registering the listener " + connectionUpdateListener);
        listOfConnectionUpdateListeners.remove(connectionUpdateListener);
    }

    @Override
    public void onConnectionStatusChange(
            ConnectionStatus connectionStatus,
            AuthenticationStatus authenticationStatus,
            ConnectDialerException connectDialerException) {

        this.connectionStatus = connectionStatus;
        this.authenticationStatus = authenticationStatus;
        // Status fields are updated even with no listeners, but the saved error is changed only
        // while at least one listener is registered.
        if (!listOfConnectionUpdateListeners.isEmpty()) {
            // Save auth errors for later retrieval in case the user navigates away from the startup
            // screen then re-enters it
            if ((connectionStatus == ConnectionStatus.CONNECTED) && (authenticationStatus == AuthenticationStatus.AUTHENTICATED)) {
                // A successful connection clears the saved error. A failure update with a null
                // exception keeps the previous one, so listeners still receive the last known
                // error.
                this.connectDialerException = null;
            } else if (connectDialerException != null) {
                this.connectDialerException = connectDialerException;
            }

            CLog.d(TAG, "Sending update to connectionUpdateListener for authentication status "
                    + authenticationStatus.name() + " connection status " + connectionStatus + " exception: " + connectDialerException);
            for (ConnectionStatusUpdateListener listener : listOfConnectionUpdateListeners){
                // Listeners are called synchronously on the caller's thread and receive the saved
                // error, not necessarily the argument.
                listener.onConnectionStatusChange(connectionStatus, authenticationStatus, this.connectDialerException);
            }
        } else {
            CLog.d(TAG, "Connection update listener is not set so not sending update for authentication status "
                    + authenticationStatus.name() + " connection status " + connectionStatus);
        }

        // If the user's session disconnects unexpectedly after a completed login, recreate the
        // loginChain and attempt to log the user in again.
        CLog.d(TAG, "Current User future: " + connection.getCurrentUser().isDone() + " sessionFuture: " + loginChain.session.isDone());
        // Relogin only when the chain had already completed (session done) but no current user is
        // held and the service reports DISCONNECTED and UNAUTHENTICATED together. CONNECTING
        // updates and authenticated states never take this path.
        if (!connection.getCurrentUser().isDone() && loginChain.session.isDone() &&
                connectionStatus == ConnectionStatus.DISCONNECTED && authenticationStatus == AuthenticationStatus.UNAUTHENTICATED) {
            CLog.e(TAG, "Unexpected logout event occurred. Attempting relogin in 5 seconds.");

            // The chain is replaced before the delayed call so that resetAndLogin sees an
            // untriggered loginTrigger and proceeds. Until then the new session is not done, so
            // further DISCONNECTED events within the 5 seconds do not queue another relogin.
            loginChain = new LoginChain();
            // Wait a bit before retrying the login
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetAndLogin(false);
                }
            }, 5000);
        }
    }

    /**
     * Posts the given notification as the foreground notification of the connection. Notifications
     * can be used to indicate to users the current status of their connection.
     *
     * @param notification  android system notification
     */
    public void updateConnectivityStatusNotification(Notification notification) {
        Preconditions.checkNotNull(notification);
        CLog.d(TAG, "Posted connectivity notification to the connection");
        connection.updateForegroundNotification(notification);
    }

    /**
     * Clears the foreground notification of the connection.
     */
    public void clearConnectivityStatusNotification() {
        connection.clearForegroundNotification();
    }

    /**
     * Returns a status indication of the current {@link ConnectionManager} object.
     *
     * @return  connection status
     */
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Returns a status indication of the current user authentication status.
     *
     * @return  authentication status
     */
    public AuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }

    /**
     * Triggers the chain of login events to be executed, unless the current chain has already
     * been triggered.
     */
    public void login() {
        CLog.d(TAG, "login()");
        // Each chain logs in at most once. A second call is only logged until resetAndLogin or a
        // relogin replaces the chain.
        if (!loginChain.loginTrigger.isDone()) {
            // CONNECTING is published before the trigger fires, so a fast failure's DISCONNECTED
            // update cannot reach listeners ahead of it.
            onConnectionStatusChange(ConnectionStatus.CONNECTING, AuthenticationStatus.UNAUTHENTICATED, null);
            loginChain.loginTrigger.set(ConnectApplication.getInstance());

            CLog.i(TAG, "Starting device login");
            ConnectCheckpointHelper.logAppLoginStartCheckpoint();

            CLog.d(TAG, "Setting timeout to " + loginTimeoutSeconds);
            // On timeout, Guava cancels the session future and fails this one with
            // TimeoutException. The callback then runs on loginChainExecutor, so the chain's own
            // failure callback also releases locks. The default limit is 120 seconds.
            Futures.addCallback(Futures.withTimeout(
                    loginChain.session, loginTimeoutSeconds, TimeUnit.SECONDS, loginFailedExecutor),
                    new FutureCallback<ConnectUser>() {
                @Override
                public void onSuccess(ConnectUser user) {
                    CLog.d(TAG, "Logged in user is: " + user);

                    ConnectCheckpointHelper.logAppLoginStopCheckpoint(user.getExtension(), user.getUserName());

                    ConnectionUtils.resetLoginAttemptFailures();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ConnectDialerException dialerException;
                    // Timeouts are reported with code 2106. Unrecognised errors use code 2000,
                    // which also goes into the message format. ConnectDialerException failures
                    // pass through unchanged.
                    if (throwable instanceof TimeoutException) {
                        CLog.e(TAG, "Login did not finish in " + loginTimeoutSeconds + " seconds.");
                        dialerException = new ConnectProviderDialerException(
                                ConnectApplication.getInstance().getString(R.string.app_name),
                                ConnectApplication.getInstance().getString(R.string.counterpath_login_timeout),
                                CounterPathConstants.LOGIN_TIME_OUT_ERROR_CODE);
                    } else if (throwable instanceof ConnectDialerException) {
                        dialerException = (ConnectDialerException) throwable;
                        CLog.e(TAG, "Login failed with the following error: " +
                                dialerException.getNotificationMessage(), throwable);
                    } else {
                        CLog.e(TAG, "An unknown error occurred while executing login chain", throwable);
                        String message =
                                ConnectApplication.getInstance().getString(R.string.
                                        generic_login_error_message, CounterPathConstants.GENERIC_LOGIN_ERROR_CODE);
                        dialerException = new ConnectDialerException(
                                ConnectApplication.getInstance().getString(R.string.app_name),
                                message,
                                CounterPathConstants.GENERIC_LOGIN_ERROR_CODE);
                    }

                    // The current user is reset with the error only if nothing has completed it
                    // yet.
                    if (!connection.getCurrentUser().isDone()) {
                        connection.resetCurrentUser(dialerException);
                    }

                    ConnectCheckpointHelper.logAppLoginFailCheckpoint(dialerException.getErrorCode());

                    CLog.d(TAG, "Creating login chain timer");
                    // The retry is scheduled before listeners hear DISCONNECTED, using the delay
                    // from loginRetryDelaySec (15 s by default).
                    scheduleLoginTimer();

                    onConnectionStatusChange(ConnectionStatus.DISCONNECTED, AuthenticationStatus.UNAUTHENTICATED, dialerException);
                }
            }, loginChainExecutor);
        } else {
            CLog.w(TAG, "Login called again after the chain has already executed");
        }
    }

    /*
     * Resets and retries a user login. A new login chain is only created when the current chain
     * has not been triggered yet or has finished unsuccessfully; otherwise the attempt is ignored.
     */
    public void resetAndLogin(boolean userInitiated) {
        CLog.d(TAG, "resetAndLogin");
        // Auto retry is turned back on even when the attempt below is ignored.
        setAutoRetryEnabled(true);
        // A new chain is built only if the current one was never triggered or its session failed
        // or was cancelled. A chain still running, or one that succeeded, is left alone.
        if (!loginChain.loginTrigger.isDone() || FutureUtils.isDoneUnsuccessfully(loginChain.session)) {
            CLog.d(TAG, "Creating new login chain");

            if (userInitiated) {
                ConnectCheckpointHelper.logUserInitiatedLoginRetry();
            }

            // Do not reuse one that has already executed.
            connection.resetCurrentUser();

            // Clear any cached authentication from previous attempts
            ConnectionUtils.reset();

            loginChain = new LoginChain();
            login();
        }  else {
            CLog.i(TAG, "A login attempt was made while login is currently in process or has already " +
                    "completed and will be ignored.");
        }
    }

    private void scheduleLoginTimer() {
        // At most one retry is pending at a time, and none is scheduled while auto retry is off.
        // Each timer gets its own single-thread executor, which it shuts down when it fires.
        if ((loginRetryTimer == null) && autoRetryEnabled) {
            final ScheduledExecutorService loginRetryExecutor =
                    Executors.newSingleThreadScheduledExecutor();
            loginRetryTimer = loginRetryExecutor.schedule(() -> {
                // The field is cleared before resetAndLogin runs. A failure inside that login
                // calls scheduleLoginTimer again, and it would skip scheduling if the field still
                // held this timer.
                loginRetryTimer = null;
                loginRetryExecutor.shutdown();
                resetAndLogin(false);
            }, loginRetryDelaySec.get(), TimeUnit.SECONDS);
        }
    }

    void setAutoRetryEnabled(boolean autoRetryEnabled) {
        this.autoRetryEnabled = autoRetryEnabled;
    }

    /**
     * A null caller ID storage clears extension and SIP domain. A null SSOAuth clears both name
     * fields and removes the user attributes. Otherwise the extension attribute is set from the
     * current value, which may be null.
     */
    public void setSsoUserDetails(CallerIdStorage callerIdStorage, SSOAuth ssoAuth) {
        if (callerIdStorage != null) {
            ssoUserExtension = callerIdStorage.getExtensionNumber();
            ssoUserSipDomain = callerIdStorage.getSipDomain();
        } else {
            ssoUserExtension = null;
            ssoUserSipDomain = null;
        }

        NewRelicBackgroundManager newRelicBackgroundManager =
                NewRelicBackgroundManager.getInstance(ConnectApplication.getInstance());

        if (ssoAuth != null) {
            ssoUserDisplayName = ssoAuth.getUserName();
            ssoUserName = ssoAuth.getMillenniumUsername();
            if (ssoUserDisplayName != null) {
                newRelicBackgroundManager.setAttribute("userDisplayName", ssoUserDisplayName);
            }
            if (ssoAuth.getMillenniumUsername() != null) {
                newRelicBackgroundManager.setUser(ssoAuth.getMillenniumUsername());
            }
            newRelicBackgroundManager.setAttribute("userExtension", ssoUserExtension);
            newRelicBackgroundManager.setAttribute("tenantId", ssoAuth.getTenantId());
        } else {
            ssoUserDisplayName = null;
            ssoUserName = null;
            newRelicBackgroundManager.setUser(null);
            newRelicBackgroundManager.removeAttribute("userDisplayName");
            newRelicBackgroundManager.removeAttribute("userExtension");
        }
    }
    public String getSsoUserExtension() {
        return ssoUserExtension;
    }
    public String getSsoUserDisplayName() {
        return ssoUserDisplayName;
    }
    public String getSsoUserName() {
        return ssoUserName;
    }
    public String getSsoUserSipDomain() {
        return ssoUserSipDomain;
    }

    public ConnectDialerException getCurrentExceptionState() {
        return connectDialerException;
    }

    public int getLoginRetryDelay() {
        return loginRetryDelaySec.get();
    }

    void setLoginRetryDelay(int loginRetryDelay) {
        // Non-positive values fall back to the default, e.g. 0 or -5 gives 15.
        if (loginRetryDelay > 0) {
            loginRetryDelaySec.set(loginRetryDelay);
        } else {
            loginRetryDelaySec.set(DEFAULT_LOGIN_RETRY_DELAY_SEC);
        }
    }

    /**
     * @return the HTTP request timeout in milliseconds, as the requests' retry policies take it
     */
    public int getHttpRequestTimeoutMs() {
        return httpRequestTimeoutMs.get();
    }

    void setHttpRequestTimeoutSec(int httpRequestTimeoutSec) {
        // The config gives seconds; they are kept in milliseconds. Non-positive values fall back
        // to Constants.DEFAULT_HTTP_REQUEST_TIMEOUT_MS.
        if (httpRequestTimeoutSec > 0) {
            this.httpRequestTimeoutMs.set((int) TimeUnit.SECONDS.toMillis(httpRequestTimeoutSec));
        } else {
            this.httpRequestTimeoutMs.set(Constants.DEFAULT_HTTP_REQUEST_TIMEOUT_MS);
        }
    }

}
