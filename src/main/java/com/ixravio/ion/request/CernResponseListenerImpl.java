package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

/**
 * The default implementation of the CernResponseListener.  All default methods log the call; onRequestRestarted also
 * regenerates the request's correlation id.  Implementors can override one or more of these methods to customize.
 *
 * @param <T> The type expected for the response.
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T> {

    /**
     * The tag uses the interface name, so logs from subclasses all appear under
     * CernResponseListener.
     */
    private static final String TAG = CernResponseListener.class.getSimpleName();

    @Override
    public void onResponse(T response) {
        Logger.d(TAG, "Base class onResponse()");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.d(TAG, "Base class onErrorResponse()");
    }

    @Override
    public void onNoContent(T response) {
        Logger.d(TAG, "Base class onNoContent()");
    }

    @Override
    public void onRequestFinished() {
        Logger.d(TAG, "Base class onRequestFinished()");
    }

    @Override
    public void onRequestInterrupted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestInterrupted()");
    }

    @Override
    public void onRequestRestarted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestRestarted()");
        // The restarted request gets a fresh correlation id, so the server can tell its attempts
        // apart. Overrides that skip super lose this step.
        request.regenerateCorrelationId();
    }

}
