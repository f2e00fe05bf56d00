package com.ixravio.ion.security;

import android.content.Intent;

/**
 * An enum that represents the current Authentication State of ION
 */
public enum AuthnState {
    /**
     * This is the state we should be in most often (the normal application state)
     * Activities are expected to be up and functional when we're in this state
     */
    LOGGED_IN,

    /**
     * This indicates we're trying to log into ION, an Activity should be started
     * that can block until the user has attempted logging in or indicated they
     * want to exit
     */
    LOGIN_REQUIRED,

    /**
     * A state indicating a system PIN has not been set up yet ION, an Activity should be started
     * that can block until the user has attempted setting up the PIN or indicated they
     * want to exit
     */
    PIN_REQUIRED,

    /**
     * Application has a configuration for security but this device does not
     * have an acceptable certificate installed.  This state usually moves us
     * to system installing this certificate and then restart of application
     * to be able to log in.
     */
    NO_CERTIFICATE,

    /**
     * This indicates we're trying to re-authenticate into ION, an Activity should be started
     * that can block until the user has attempted re-authenticating or indicated they
     * want to exit
     */
    REAUTH_REQUIRED,

    /**
     * State indicating we're starting with sso login.
     */
    AUTH_PENDING;

    /** @hide Broadcast Action indicating broadcast is for Authentication Change */
    public static final String AUTHN_BROADCAST_ACTION = "com.ixravio.ion.security.AuthnState";
    /** @hide Broadcast Action indicating broadcast is for SSO Authentication Change */
    public static final String SSO_AUTHN_BROADCAST_ACTION = "com.ixravio.ion.security.SSOAuthnState";
    /**
     * @hide Broadcast Extra Key storing the current state as a String that can
     *  be converted to the current AuthnState enum via {@link AuthnState#valueOf(String)}
     */
    public static final String CURRENT_AUTHN_STATE_EXTRA =
            AuthnState.class.getName() + ".CURRENT_AUTHN_STATE_EXTRA";
    /**
     * @hide Broadcast Extra Key storing the previous state as a String that can
     *  be converted to the previous AuthnState enum via {@link AuthnState#valueOf(String)}
     */
    public static final String PREVIOUS_AUTHN_STATE_EXTRA =
            AuthnState.class.getName() + ".PREVIOUS_AUTHN_STATE_EXTRA";

    /**
     * Returns the current AuthnState enum given the Intent containing a broadcast message
     *
     * @param authnStateIntent the Intent passed on sending the broadcast message,
     *                         may be null or an empty Intent for defaulting to null value
     * @return the current AuthnState enum from the broadcast message extras, null if missing
     */
    public static AuthnState getCurrent(final Intent authnStateIntent) {
        if (authnStateIntent == null) {
            return null;
        }
        String currentAuthNState = authnStateIntent.getStringExtra(CURRENT_AUTHN_STATE_EXTRA);
        if (currentAuthNState != null) {
            // valueOf throws IllegalArgumentException for a string that names no constant; only a
            // missing extra gives null.
            return AuthnState.valueOf(currentAuthNState);
        }
        return null;
    }

    /**
     * Returns the previous AuthnState enum given the Intent containing a broadcast message
     *
     * @param authnStateIntent the Intent passed on sending the broadcast message,
     *                         may be null or an empty Intent for defaulting to null value
     * @return the previous AuthnState enum from the broadcast message extras, null if missing
     */
    public static AuthnState getPrevious(final Intent authnStateIntent) {
        if (authnStateIntent == null) {
            return null;
        }
        String previousAuthNState = authnStateIntent.getStringExtra(PREVIOUS_AUTHN_STATE_EXTRA);
        if (previousAuthNState != null) {
            // valueOf throws IllegalArgumentException for a string that names no constant; only a
            // missing extra gives null.
            return AuthnState.valueOf(previousAuthNState);
        }
        return null;
    }

    /**
     * Convenience function for determining if a state change is the result of logging out
     * from many possible states into login required or no certificate states
     *
     * @param intent the Intent passed on sending the broadcast message,
     *               may be null or an empty Intent for defaulting to null value
     * @return true if this was previously a logged on state and moves to login required or
     *          no certificate states
     */
    public static boolean isLogout(final Intent intent) {
        // A null Intent, or one without these extras, makes both states null and the result false.
        AuthnState current = AuthnState.getCurrent(intent);
        // AUTH_PENDING is neither a logged in nor a logged out state here, so any change to or
        // from it is never a logout.
        final boolean isLogout = (current == AuthnState.LOGIN_REQUIRED || current == AuthnState.NO_CERTIFICATE);
        AuthnState previous = AuthnState.getPrevious(intent);
        final boolean isLoggedIn = (previous == AuthnState.LOGGED_IN || previous == AuthnState.PIN_REQUIRED || previous == AuthnState.REAUTH_REQUIRED);
        return isLoggedIn && isLogout;
    }

    /**
     * Convenience function for determining if a state change is the result of logging in
     * from many possible login required states into logged in or other logged in states
     *
     * @param intent the Intent passed on sending the broadcast message,
     *               may be null or an empty Intent for defaulting to null value
     * @return true if this was previously a login required state and is now one of many
     *          logged in states
     */
    public static boolean isLogIn(final Intent intent) {
        AuthnState current = AuthnState.getCurrent(intent);
        // This mirrors isLogout with the sides swapped, so a change that is a logout is never also
        // a log in, and AUTH_PENDING on either side gives false.
        final boolean isLogon = (current == AuthnState.LOGGED_IN || current == PIN_REQUIRED || current == AuthnState.REAUTH_REQUIRED);
        AuthnState previous = AuthnState.getPrevious(intent);
        final boolean isLoggedOut = (previous == AuthnState.LOGIN_REQUIRED || previous == AuthnState.NO_CERTIFICATE);
        return isLoggedOut && isLogon;
    }

    /**
     * True only for PIN_REQUIRED, LOGGED_IN and LOGIN_REQUIRED; NO_CERTIFICATE, REAUTH_REQUIRED,
     * AUTH_PENDING and null give false.
     */
    public static boolean isSSOAuthnState(AuthnState authnState) {
        return isPinRequired(authnState) || isLoggedIn(authnState) || isLoginRequired(authnState);
    }

    private static boolean isPinRequired(AuthnState authnState){
        return authnState == PIN_REQUIRED;
    }

    private static boolean isLoginRequired(AuthnState authnState){
        return authnState == LOGIN_REQUIRED;
    }

    private static boolean isLoggedIn(AuthnState authnState){
        return authnState == LOGGED_IN;
    }
}
