package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Callbacks for the outcome of a {@link CernRequest}. onRequestFinished follows every onResponse,
 * onNoContent and onErrorResponse.
 *
 * @param <T> The type expected for the response.
 */
public interface CernResponseListener<T> {

    /**
     * Called with a response that has a body.
     *
     * @param response The response.
     */
    void onResponse(T response);

    /**
     * Called when the request failed.
     *
     * @param error The error.
     */
    void onErrorResponse(VolleyError error);

    /**
     * Called with a response that has no body, for example a 204 reply.
     *
     * @param response The response.
     */
    void onNoContent(T response);

    /**
     * Called after the response or error has been delivered.
     */
    void onRequestFinished();

    /**
     * Called when the request was interrupted.
     *
     * @param request The interrupted request.
     */
    void onRequestInterrupted(CernRequest request);

    /**
     * Called when the request is started again.
     *
     * @param request The restarted request.
     */
    void onRequestRestarted(CernRequest request);
}
