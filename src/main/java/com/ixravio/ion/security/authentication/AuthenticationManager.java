package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;

/**
 * Drives the authentication life cycle of {@link IonAuthnActivity} and IonAuthnFragment. The
 * login state is the one kept by {@link IonApplication} (restored by the application and changed
 * through {@link IonApplication#setAuthnState(AuthnState)}). There is no sign-in service here, so a
 * screen that requires a login it does not have is closed.
 */
public class AuthenticationManager {
    private static final String TAG = AuthenticationManager.class.getSimpleName();

    /**
     * Time without user interaction after which the user has to authenticate again.
     */
    public static final long INACTIVITY_TIMEOUT_MS = 15 * 60 * 1000;

    private long lastUserActivityTime = SystemClock.elapsedRealtime();
    private boolean currentlyCheckingSecurity;

    /**
     * Gives the AuthenticationManager of the running {@link IonApplication}.
     */
    public static final class Factory {
        private Factory() {
        }

        /**
         * @return the application's AuthenticationManager, or null if it defines none
         */
        public static AuthenticationManager get() {
            return IonApplication.getInstance().getAuthenticationManager();
        }
    }

    /**
     * @return the application's current authentication state
     */
    public AuthnState getAuthnState() {
        return IonApplication.getInstance().getAuthnState();
    }

    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    /**
     * Like {@link #isLoggedIn()}, but a login left without user interaction for longer than
     * {@link #INACTIVITY_TIMEOUT_MS} moves the application to {@link AuthnState#REAUTH_REQUIRED}.
     */
    public boolean isLoggedInWithInactivityCheck() {
        if (!isLoggedIn()) {
            return false;
        }
        if (SystemClock.elapsedRealtime() - lastUserActivityTime > INACTIVITY_TIMEOUT_MS) {
            Logger.i(TAG, "Inactivity timeout reached, reauthentication required");
            IonApplication.getInstance().setAuthnState(AuthnState.REAUTH_REQUIRED);
            return false;
        }
        return true;
    }

    /**
     * Records user activity in the given activity, which restarts the inactivity timeout.
     */
    public void setUserActivity(Activity activity) {
        Logger.v(TAG, "User activity in " + activity.getClass().getSimpleName());
        lastUserActivityTime = SystemClock.elapsedRealtime();
    }

    /**
     * Set while security is being enforced, so that it is enforced once until the flag is cleared
     * (when an activity is created or an IonAuthnActivity pauses).
     */
    public void setCurrentlyCheckingSecurity(boolean currentlyCheckingSecurity) {
        this.currentlyCheckingSecurity = currentlyCheckingSecurity;
    }

    /**
     * Runs one phase of the activity's authentication life cycle: when logged in (or when the
     * activity overrides unlock while a PIN or reauthentication is required) the activity's
     * onAuthnCreate, onAuthnStart and onAuthnResume are called once each for the phases reached;
     * otherwise security is enforced.
     */
    public void runAuthnLifeCycle(IonAuthnActivity activity, IonAuthnActivity.State state) {
        boolean loggedIn = isLoggedInWithInactivityCheck();
        AuthnState authnState = getAuthnState();

        if (loggedIn || (activity.isOverrideUnlock()
                && (authnState == AuthnState.PIN_REQUIRED || authnState == AuthnState.REAUTH_REQUIRED))) {
            if (loggedIn) {
                setUserActivity(activity);
            }

            if (!activity.authnCreate) {
                activity.authnCreate = true;
                activity.onAuthnCreate();
            }

            if (state.ordinal() >= IonAuthnActivity.State.START.ordinal() && !activity.authnStart) {
                activity.authnStart = true;
                activity.onAuthnStart();
            }

            // As in IonAuthnFragment, only the RESUME phase leaves the activity authenticated.
            activity.authenticated = state == IonAuthnActivity.State.RESUME;
            if (activity.authenticated) {
                activity.onAuthnResume();
            }
        } else {
            activity.authenticated = false;
            enforceSecurity(activity);
        }
    }

    /**
     * Keeps a screen that is not logged in from being used. Without a sign-in service to send the
     * user to, the activity is finished.
     */
    public void enforceSecurity(IonAuthnActivity activity) {
        if (currentlyCheckingSecurity) {
            return;
        }
        currentlyCheckingSecurity = true;
        Logger.w(TAG, "Authentication state is " + getAuthnState() + ", closing "
                + activity.getClass().getSimpleName());
        activity.finish();
    }
}
