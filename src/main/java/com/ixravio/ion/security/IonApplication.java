package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.operations.CheckpointService;
import com.ixravio.ion.operations.IonExceptionReporter;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;
import com.ixravio.ion.util.PRNGFixes;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base Application implementation that contains Authentication and Request Queue management.
 * <p />
 * IonApplication, Activity hierarchy, and the AuthenticationManager work in cooperation to provide authentication and authorization
 * to your application and interactions with integration platform - Ion.
 * Do not alter IonApplication, Activity hierarchy, or AuthenticationManager in any way to affect this behavior; doing so can jeopardize your
 * users security.
 * <p />
 * To create your own Application, extend this class and and override {@link #setupAuthentication()} which is called during onCreate
 *
 * In the manifest, specify your application as the android:name for application
 *
 */
public abstract class IonApplication extends Application {
    private static final String TAG = IonApplication.class.getSimpleName();

    protected RequestQueue queue;
    protected AuthnState currentAuthnState;
    protected Encryption encryption;
    protected boolean isAuthenticatingApplication;
    protected boolean isLocalAuthenticatingApplication;
    protected boolean isDebug;

    protected WeakReference<Activity> currentWeakActivity;
    private static IonApplication instance;

    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    protected BuildSettings buildSettings;

    private static boolean appDisplayed;
    protected final AtomicBoolean appInForeground = new AtomicBoolean(false);

    protected boolean isSSOAuthnStatePending = false;

    /**
     * Returns if the application is configured to have a local authenticating app i.e. the app that will authenticate the user and share
     * the integration_platform_url with the host.
     * Default value is false
     * @return true if local authenticating app
     */
    public boolean isLocalAuthenticatingApplication() {
        return isLocalAuthenticatingApplication;
    }
    /**
     * Set whether this application should be treated as the authenticating Application.  This will cause the user to be prompted
     * for their credentials if not already logged in.  By default, the calling component (e.g. {@code Activity}.onCreate(...)) is responsible for calling setIsAuthenticatingApplication(true)
     * in order for authentication to be enabled.
     *
     * @param isAuthenticatingApplication true to treat this application as the authenticating application
     */
    public void setIsAuthenticatingApplication(boolean isAuthenticatingApplication) {
        this.isAuthenticatingApplication = isAuthenticatingApplication;
    }

    /**
     * Return the currently running instance of IonApplication
     */
    public static IonApplication getInstance() {
        return instance;
    }

    /**
     * Subclass this class to provide your own specific implementation of AuthenticationManager
     * @return the AuthenticationManager for your application or null if none are defined
     */
    public abstract AuthenticationManager getAuthenticationManager();

    /**
     * Subclass this class to provide your application specific base URL
     * @return The base URL to access the Ion webproxy
     */
    public abstract String getBaseUrl();

    public boolean isMockMode(){
        return false;
    }

    /**
     * Get the lazily created {@link Encryption}
     * Id and password are based on combination of hardcoded values and calling getSecureString.
     *
     * @return The Encryption to use for self and any other helper classes.
     */
    public synchronized Encryption getEncryption() {
        // Created on first use and cached until reset() clears it. Method-level synchronization
        // keeps concurrent callers from building two instances. An EncryptionException is rethrown
        // unchecked, so a failed setup leaves the field null and the next call tries again.
        if (encryption == null) {
            Logger.d(TAG , "Setting up encryption");
            try {
                byte[] salt = EncryptionHelper.getSalt("hmacsalt", this);
                byte[] saltForAES = EncryptionHelper.getSalt("salt", this);
                char[] passForAES = EncryptionHelper.getSecureString("passwordseed", this).toCharArray();
                encryption = new Encryption(saltForAES, salt, passForAES);
            } catch (EncryptionException e) {
                throw new RuntimeException("Failed to create app encryption", e);
            }
        }
        return encryption;
    }

    /**
     * Return the current loggedin state.
     * @return loggedin state, possible values AuthnState, PIN_REQUIRED,  REAUTH_REQUIRED,  LOGGED_IN
     */
    public synchronized AuthnState getAuthnState() {
        // A pending SSO state masks the stored state without changing it, so the stored value is
        // reported again once the flag clears.
        if(isSSOAuthnStatePending) {
            return AuthnState.AUTH_PENDING;
        }

        // Null means "not yet restored", for example after reset(). The first read restores with
        // both hard and silent reauthentication allowed.
        if (currentAuthnState == null) {
            currentAuthnState = restoreAuthentication(true, true);
        }
        return currentAuthnState;
    }

    /**
     * By default the user is treated as logged in. Subclasses supply the real restore.
     */
    protected AuthnState restoreAuthentication(boolean allowHardReauthn, boolean allowSilentReauthn) {
        return AuthnState.LOGGED_IN;
    }
    /**
     * Clears cached state so that getAuthnState(), getEncryption() and the queue are rebuilt or
     * reassigned after startup.
     */
    protected void reset() {
        currentAuthnState = null;
        currentWeakActivity = null;
        queue = null;
        encryption = null;
    }
    public void setAuthnState(AuthnState state) {
        AuthnState old = currentAuthnState;
        currentAuthnState = state;
        // Broadcasts only on an actual change, and only once this is the authenticating
        // application. Setting the same state twice sends nothing.
        if (currentAuthnState != old && isAuthenticatingApplication) {
            Logger.d(TAG , "Login state change from " + old + " to " + currentAuthnState);

            Intent intent = new Intent(AuthnState.AUTHN_BROADCAST_ACTION);

            // A null state on either side leaves its extra out rather than sending an empty value.
            if(old != null) {
                intent.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, old.name());
            }

            if(currentAuthnState != null) {
                intent.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, currentAuthnState.name());
            }
            // Limits delivery of the broadcast to receivers in this app's package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Get the current Activity.  May be null.
     */
    public Activity getCurrentActivity() {
        // Read into a local so that a concurrent clear in onActivityPaused cannot null it between
        // the check and get().
        WeakReference<Activity> weakActivity = currentWeakActivity;
        return weakActivity == null ? null : weakActivity.get();
    }

    public synchronized RequestQueue getQueue() {
        return queue;
    }

    synchronized void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Utility method to return if this application is a debug build or non-debug, as configured by
     * 'enableDebugSettings' in the build settings.
     * @return true if debug settings are enabled
     */
    public boolean isDebugBuild() {
        return isDebug;
    }

    /**
     * Platform Hook for Crash/ANR reporting.
     */
    public void attachExceptionHandler() {
        // Relies on the static instance, which onCreate assigns before calling this.
        reporter = new IonExceptionReporter(instance);
        reporter.attach();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CheckpointLogger.logEvent(this, "APP_WILL_LAUNCH");
        Logger.d(TAG, "Starting application");
        // Must be assigned before the getInstance() calls below, which would otherwise fail on
        // null.
        instance = this;
        reset();

        try {
            // Installed before anything can create encryption. Any failure aborts startup.
            PRNGFixes.apply();
        } catch(Throwable t) {
            throw new RuntimeException("Error installing", t);
        }

        // Must exist before the two setting reads that follow.
        buildSettings = new BuildSettings(this);

        String debugBuild = getInstance().getBuildSettings().getValue(BuildSettings.ENABLE_DEBUG);
        String localAuthenticatingApp = getInstance().getBuildSettings().getValue("localAuthenticationApp");

        // A missing key, or any value other than "true" (case-insensitive), yields false.
        isDebug = (debugBuild != null) && Boolean.parseBoolean(debugBuild);
        isLocalAuthenticatingApplication= (localAuthenticatingApp != null) && Boolean.parseBoolean(localAuthenticatingApp);
        attachExceptionHandler();

        boolean isRemote = ProcessUtil.isRemote(this);

        // API 28 and above: each process gets its own WebView data directory, keyed by its name, so
        // several processes can use WebViews at once and each finds its data again after a restart.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // If we have more than one process attempting to access Web Views we need
            // to have separate directories for access.
            WebView.setDataDirectorySuffix(ProcessUtil.getProcessName(this));
        }

        // WebView debugging is only supported when the method exists - API 19 onwards.
        if (isDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isRemote) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Runs while isAuthenticatingApplication may still be false, so setAuthnState calls made
        // here do not broadcast unless the subclass sets the flag itself.
        setupAuthentication();

        // Only the non-remote process becomes the authenticating application and logs
        // START_APPLICATION.
        if (!isRemote) {
            isAuthenticatingApplication = true;
            CheckpointLogger.logEvent(this, "START_APPLICATION");
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Number of started, not yet stopped activities. It reaches 0 once every activity is
            // stopped.
            int count = 0;

            private void log(Activity activity, String msg) {
                Logger.d(activity.getClass().getSimpleName(),
                         msg);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                log(activity, "onActivityStopped");

                // When no activity is started anymore, flush checkpoints.
                count -= 1;
                if (count == 0) {
                    CheckpointService.archivePendingCheckpoints(IonApplication.this);
                }

                // Pause clears the current activity and a later create, start or resume sets it
                // again. Switching from A to B runs A paused, B created, started, resumed, then A
                // stopped, so the current activity is B and the app stays in the foreground.
                // Pressing Home runs paused then stopped with nothing in between, so the app goes
                // to the background.
                if (getCurrentActivity() == null) {
                    Logger.d(TAG, "Activity is currently null, putting the app in background.");
                    handleAppStateChange(true);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                log(activity, "onActivityStarted");

                count += 1;

                // Only fills an empty slot. Resume always overwrites it.
                if (currentWeakActivity == null || currentWeakActivity.get() == null) {
                    currentWeakActivity = new WeakReference<Activity>(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                log(activity, "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // appDisplayed is static, so APP_DISPLAYED is logged once per process.
                if (appDisplayed == false) {
                    appDisplayed = true;
                    CheckpointLogger.logEvent(activity, "APP_DISPLAYED");
                }

                handleAppStateChange(false);
                log(activity, "onActivityResumed");
                //when resuming, make sure current activity is set to this.
                currentWeakActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                log(activity, "onActivityPaused");
                currentWeakActivity = null;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                log(activity, "onActivityDestroyed");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AuthenticationManager authManager = getAuthenticationManager();
                if (authManager != null) {
                    // Every newly created activity starts with the security-check flag cleared.
                    authManager.setCurrentlyCheckingSecurity(false);
                }
                log(activity, "onActivityCreated");
                if (currentWeakActivity == null || currentWeakActivity.get() == null) {
                    currentWeakActivity = new WeakReference<Activity>(activity);
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        // Sanity flush of checkpoints
        CheckpointService.archivePendingCheckpoints(this);
        super.onTerminate();
    }

    private void handleAppStateChange(boolean isAppInBackground) {
        // The swap succeeds only on a real transition. Going to the background needs
        // appInForeground to be true, and coming to the foreground needs it to be false. Repeated
        // resumes therefore broadcast once, and the initial false makes the first resume announce
        // the foreground.
        if (appInForeground.compareAndSet(isAppInBackground, !isAppInBackground)) {
            Intent backGroundStateChangeIntent = new Intent("com.ixravio.ion.security.action.APP_IN_BACKGROUND");
            backGroundStateChangeIntent.putExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", isAppInBackground);
            // LocalBroadcastManager delivers only within this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(backGroundStateChangeIntent);
            Logger.d(TAG, "Change in App background state occurred, so broadcasting with appInBackground: " + isAppInBackground);
        }
    }

    /**
     * Subclass this method to provide your setup of the AuthenticationManager, if appropriate
     */
    protected abstract void setupAuthentication();

    protected IonExceptionReporter reporter;

}
