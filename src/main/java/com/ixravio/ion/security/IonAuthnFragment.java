package com.ixravio.ion.security;

import android.app.Activity;
import android.os.Bundle;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

public abstract class IonAuthnFragment extends IonFragment {

    private IonAuthnActivity ionAuthnActivity;
    private AuthenticationManager authenticationManager;
    private boolean authnCreate;
    private boolean authnStart;
    private boolean authenticated;

    @Override
    public void onAttach(Activity activity) {
        // Checked before super.onAttach. IonAuthnActivity extends IonActivity, so IonFragment's
        // own host check then passes.
        if (!(activity instanceof IonAuthnActivity)) {
            throw new IllegalStateException("IonAuthnFragment requires that its activity be an instance of IonAuthnActivity");
        }

        ionAuthnActivity = (IonAuthnActivity) activity;
        authenticationManager = ionAuthnActivity.getAuthenticationManager();
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared on detach. runAuthnLifeCycle returns early when there is no activity, before
        // using either field.
        authenticationManager = null;
        ionAuthnActivity = null;
        super.onDetach();
    }

    /**
     * Enum for life cycle methods
     */
    private enum State {
        /**
         * The lifecycle compares ordinals, so this order (CREATE before START before RESUME) must
         * be kept.
         */
        CREATE,
        START,
        RESUME
    }

    /**
     * Overrides base addRequest to ensure that all requests added by subclasses of this
     * base Fragment are secured by monitoring the fragment's login state, especially at the moment
     * in which a request is being added. This guarantees all subclasses of this activity will NEVER
     * have the ability to direct a response out of integration platform to an unverified device.
     */
    @Override
    public final <T, S extends CernRequest<T>> S addRequest(S request) {
        // Only true after a RESUME pass with access granted, so requests made in onCreate or
        // onStart always throw.
        if (!authenticated) {
            throw new IllegalStateException("Cannot add secured request to queue until onAuthenticated is called!");
        }
        return super.addRequest(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runAuthnLifeCycle(State.CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        runAuthnLifeCycle(State.START);
    }

    @Override
    public void onStop() {
        super.onStop();
        authnStart = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        runAuthnLifeCycle(State.RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        authenticated = false;
    }

    private void runAuthnLifeCycle(State state) {
        // If Fragment is not attached to an Activity or if Activity is finishing, don't perform actions
        if (getActivity() == null || getActivity().isFinishing()) {
            authenticated = false;
            return;
        }

        boolean loggedIn = authenticationManager.isLoggedIn();

        // Access is granted when logged in, or when the host overrides unlock while a PIN or
        // reauthentication is required. User activity is recorded only for a real login.
        if (loggedIn || (ionAuthnActivity.isOverrideUnlock()
                && (authenticationManager.getAuthnState() == AuthnState.PIN_REQUIRED
                || authenticationManager.getAuthnState() == AuthnState.REAUTH_REQUIRED))) {
            if (loggedIn) {
                authenticationManager.setUserActivity(getActivity());
            }

            authenticated = true;

            // Never reset, so onAuthnCreate runs at most once per fragment instance.
            if (!authnCreate) {
                authnCreate = true;
                onAuthnCreate();
            }

            if (state.ordinal() >= State.START.ordinal()) {
                // onStop clears authnStart, so onAuthnStart runs once for each start.
                if (!authnStart) {
                    authnStart = true;
                    onAuthnStart();
                }
            }

            // Only the RESUME phase leaves authenticated true. CREATE and START grant access but
            // reset it to false.
            if (state.ordinal() >= State.RESUME.ordinal()) {
                onAuthnResume();
            } else {
                authenticated = false;
            }
        } else {
            // Access denied: the host activity enforces security and requests stay blocked.
            authenticationManager.enforceSecurity(ionAuthnActivity);
            authenticated = false;
        }
    }

    /**
     * Called when the Fragment is ready to perform operations that do not depend on a logged in state.
     */
    protected void onAuthnCreate() {
        // default implementation
    }

    protected void onAuthnStart() {
        // default implementation
    }

    protected void onAuthnResume() {
        // default implementation
    }
}
