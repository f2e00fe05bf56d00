package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.UnsupportedEncodingException;

/**
 * A request whose JSON response body is parsed with Gson into an object of the given class. An
 * empty body gives null.
 *
 * @param <T> The type of the parsed response body.
 */
public class CernJsonRequest<T> extends CernRequest<T> {

    private final Class<T> responseClass;

    /**
     * Instantiates a GET request.
     *
     * @param url The url for the request.
     * @param cernResponseListener The listener for the response.
     * @param responseClass The class the response body is parsed into.
     * @param context The context to include app info.
     */
    public CernJsonRequest(final String url, final CernResponseListener<CernResponse<T>> cernResponseListener,
            final Class<T> responseClass, final Context context) {
        this(Method.GET, url, cernResponseListener, null, responseClass, context);
    }

    /**
     * Instantiates a request.
     *
     * @param method The Volley request method.
     * @param url The url for the request.
     * @param cernResponseListener The listener for the response.
     * @param body The body of the request, null for none.
     * @param responseClass The class the response body is parsed into.
     * @param context The context to include app info.
     */
    public CernJsonRequest(final int method, final String url,
            final CernResponseListener<CernResponse<T>> cernResponseListener, final byte[] body,
            final Class<T> responseClass, final Context context) {
        super(method, url, cernResponseListener, body, context);
        this.responseClass = responseClass;
    }

    @Override
    protected T parseResponseBody(final NetworkResponse response) throws VolleyError {
        if (response == null || response.data == null || response.data.length == 0) {
            return null;
        }
        try {
            final String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_ENCODING));
            return GsonInstrumentation.fromJson(new Gson(), json, responseClass);
        } catch (UnsupportedEncodingException | JsonParseException e) {
            throw new ParseError(e);
        }
    }
}
