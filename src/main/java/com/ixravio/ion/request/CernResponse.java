package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * The result of a {@link CernRequest}: the request, the raw network response and the parsed body.
 *
 * @param <T> The type of the parsed response body.
 */
public class CernResponse<T> {

    /**
     * The request that produced this response.
     */
    public CernRequest<T> request;

    /**
     * The raw network response, or null when none was received.
     */
    public NetworkResponse response;

    /**
     * The HTTP status code; 0 when there was no network response.
     */
    public int statusCode;

    /**
     * The response headers; null when there was no network response.
     */
    public Map<String, String> headers;

    /**
     * The parsed body; null when the body was empty.
     */
    public T data;
}
