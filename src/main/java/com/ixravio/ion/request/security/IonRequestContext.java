package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernRequest;

/**
 * A component that sends {@link CernRequest}s on behalf of the screen it belongs to.
 */
public interface IonRequestContext {

    /**
     * Tags the request with this component and queues it.
     *
     * @param request The request to send.
     * @return The same request.
     */
    <T, S extends CernRequest<T>> S addRequest(S request);

    /**
     * Gets the base URL of the Ion services.
     *
     * @return The base URL.
     */
    String getBaseUrl();

    /**
     * Gets the context the requests run in.
     *
     * @return The context, or null when there is none.
     */
    Context getIonContext();
}
