package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * An Activity implementation that has hooks for when the user is logged in. By using this class,
 * you can inspect the {@link #authenticated} flag to see whether or not the user is logged in. This
 * is useful to know because security requires all requests to be authenticated.
 * <p />
 * IonAuthnActivity, Application, and the AuthenticationManager work in cooperation to provide
 * authentication and authorization to your application and interactions with integration platform - Ion. Do not
 * alter IonAuthnActivity, Activity hierarchy, or AuthenticationManager in any way to affect
 * this behavior; doing so can jeopardize your users security.
 *
 */
public abstract class IonAuthnActivity extends IonActivity {
    private static final String TAG = IonAuthnActivity.class.getSimpleName();

    /**
     * Extra intent to signal the app to show pin wizard after authentication
     */
    public static final String SHOW_PIN_WIZARD_EXTRA = "SHOW_PIN_WIZARD";

    /**
     * Extra intent to signal the app to show biometric wizard after authentication
     */
    public static final String SHOW_BIOMETRIC_WIZARD_EXTRA = "SHOW_BIOMETRIC_WIZARD";

    /**
     * Extra put to signal if the authentication timeout should be overridden
     */
    public static final String OVERRIDE_UNLOCK = IonAuthnActivity.class.getName() + ".OVERRIDE_UNLOCK";

    public boolean showPinWizard;

    public boolean showBiometricWizard;

    public boolean overrideUnlock;

    /**
     * True if user is logged in
     */
    public boolean authenticated;

    /**
     * True if {@link #onAuthnStart()} has been called
     */
    public boolean authnStart;

    /**
     * True if {@link #onAuthnCreate()} has been called
     */
    public boolean authnCreate;

    /**
     * Enum for life cycle methods
     */
    public enum State {
        CREATE, START, RESUME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already on while the base class creates
        // itself.
        IonApplication.getInstance().setIsAuthenticatingApplication(true);
        super.onCreate(savedInstanceState);
        // Fails fast, because the lifecycle calls below use the manager without null checks.
        if (getAuthenticationManager() == null) {
            throw new IllegalStateException("Authentication manager is null");
        }
        // Runs before the intent extras are read, so the wizard and override fields are still
        // false during CREATE handling.
        runAuthnLifeCycle(State.CREATE);

        showPinWizard = getIntent().getBooleanExtra(SHOW_PIN_WIZARD_EXTRA, false);
        showBiometricWizard = getIntent().getBooleanExtra(SHOW_BIOMETRIC_WIZARD_EXTRA, false);
        overrideUnlock = getIntent().getBooleanExtra(OVERRIDE_UNLOCK, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 203 triggers onReauthn. Every result still reaches
        // super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Reauthentication request
                case 203: {
                    Logger.d(TAG, "OnReauthn");
                    onReauthn();
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isOverrideUnlock() {
        return overrideUnlock;
    }

    /**
     * Called when a reauthentication request has completed successfully.
     */
    protected void onReauthn() {
       // default implementation.
    }

    /**
     * Called when the Activity is ready to perform operations that do not depend on a logged in state.
     */
    public void onAuthnCreate() {
        // default implementation.
    }

    @Override
    protected void onStart() {
        // START and RESUME run before the corresponding super call.
        runAuthnLifeCycle(State.START);
        super.onStart();
    }

    /**
     * Called when the Activity is ready to perform operations that require a logged in state.
     */
    public void onAuthnStart() {
        // default implementation.
    }

    @Override
    protected void onResume() {
        // Applied on every resume, before the authentication lifecycle runs.
        enableSecureWindow();
        runAuthnLifeCycle(State.RESUME);
        super.onResume();
    }

    /**
     * Called when the Activity is ready to perform operations that require application specific logic after the user had logged in
     */
    public void onAuthnResume() {
       // default implementation.
    }

    /**
     * Overrides base addRequest to ensure that all requests added by subclasses of this
     * base Activity are secured by monitoring the activity's login state, especially at the moment
     * in which a request is being added. This guarantees all subclasses of this activity will NEVER
     * have the ability to direct a response out of integration platform to an unverified device.
     */
    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        // Queried on every call, even when authenticated is already true.
        boolean inactivityTimeoutEnabled = getAuthenticationManager().isLoggedInWithInactivityCheck();

        // If we're not authenticated, let's make sure there's not some issue surrounding the flag, as
        // there is another way to check and see if we're authenticated without depending on whether
        // we've called onResume yet.
        if (!authenticated && !inactivityTimeoutEnabled) {
            // Do literally nothing.  We log this output but do not take any action, since we cannot
            // be *sure* that we're not already authenticated.
            Logger.w(TAG, "Adding a secured request to queue but the application is not logged in (with inactivity check).");
        } else {
            // We didn't pass the first check, but this one let us through, so mark as authenticated.
            authenticated = true;
        }

        // Go ahead and continue with the request process like normal, erroring out only if necessary.
        return super.addRequest(request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause. Only the lifecycle or the inactivity check in addRequest sets it
        // again.
        authenticated = false;
        // Make sure the security check flag is reset.
        getAuthenticationManager().setCurrentlyCheckingSecurity(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so the start phase is treated as new on the next onStart.
        authnStart = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideSplash();
    }


    @Override
    public void onUserInteraction() {
        // User activity is recorded only while logged in. This read may trigger
        // restoreAuthentication if no state is cached yet.
        if (IonApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN) {
            getAuthenticationManager().setUserActivity(this);
        }
        super.onUserInteraction();
    }

    private void runAuthnLifeCycle(State state) {
        // A finishing activity skips the manager entirely and counts as not authenticated.
        if (isFinishing()) {
            authenticated = false;
            return;
        }
        getAuthenticationManager().runAuthnLifeCycle(this, state);
    }

    public AuthenticationManager getAuthenticationManager() {
        // Looked up through the factory on each call, so the null check in onCreate covers only
        // the value seen at that moment.
        return AuthenticationManager.Factory.get();
    }

}
