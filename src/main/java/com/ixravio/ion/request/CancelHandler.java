package com.ixravio.ion.request;

/**
 * Decides whether a {@link CernRequest} may be cancelled.
 */
public interface CancelHandler {

    /**
     * Called when the request is asked to cancel.
     *
     * @param request The request being cancelled.
     * @return true to let the request cancel, false to veto it.
     */
    boolean cancel(CernRequest request);
}
