/*
 * Gives fragments a per-instance request tag so every request sent through addRequest goes to the
 * application's shared queue and can be cancelled as a group. Requests queued this way are
 * cancelled in onPause, and pending failed ones are dropped in onDetach. The host must be an
 * IonActivity, checked in onAttach and cleared in onDetach.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

import java.util.UUID;

/**
 * A Fragment base implementation for quick setup of a fragment that enforces all requests, fired from
 * the {@link #addRequest} method, are marked with the current Fragment for cancellation purposes.
 */
public abstract class IonFragment extends Fragment implements IonRequestContext, TraceFieldInterface {
    /**
     * The random UUID makes each fragment instance's tag unique, so two instances of the same
     * class never cancel each other's requests.
     */
    private final String queueTag = this.getClass().getCanonicalName() + UUID.randomUUID();

    private IonActivity ionActivity;

    public Trace _nr_trace;

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        request.setTag(queueTag);

        RequestQueue requestQueue = IonApplication.getInstance().getQueue();
        // The application's queue can be null (reset clears it), in which case the request is
        // tagged and returned but never sent.
        if (requestQueue != null) {
            requestQueue.add(request);
        }
        return request;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    public Context getIonContext() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IonActivity) {
            ionActivity = (IonActivity) activity;
        } else {
            throw new IllegalStateException("Host Activity of IonFragment must be an IonActivity");
        }
    }

    @Override
    public void onDetach() {
        ionActivity = null;
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDetach();
    }

    @Override
    public void onPause() {
        RequestQueue requestQueue = IonApplication.getInstance().getQueue();
        if (requestQueue != null) {
            // Cancels only requests carrying this fragment's tag; other screens' requests keep
            // running.
            requestQueue.cancelAll(queueTag);
        }
        super.onPause();
    }

    public IonActivity getIonActivity() {
        return ionActivity;
    }

    public DialogController getDialogs() {
        // ionActivity is null outside onAttach to onDetach, so callers must handle a null
        // controller.
        if (ionActivity != null) {
            return ionActivity.getDialogs();
        } else {
            return null;
        }
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        try {
           _nr_trace = trace;
        } catch (Exception ign) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
