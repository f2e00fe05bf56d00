package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A request whose response body is returned as text, decoded with the charset the response
 * declares (utf-8 when it declares none).
 */
public class CernStringRequest extends CernRequest<String> {

    /**
     * Instantiates a string request.
     *
     * @param method The Volley request method.
     * @param url The url for the request.
     * @param cernResponseListener The listener for the response.
     * @param body The body of the request, null for none.
     * @param context The context to include app info.
     */
    public CernStringRequest(final int method, final String url,
            final CernResponseListener<CernResponse<String>> cernResponseListener, final byte[] body,
            final Context context) {
        super(method, url, cernResponseListener, body, context);
    }

    @Override
    protected String parseResponseBody(final NetworkResponse response) throws VolleyError {
        if (response == null || response.data == null || response.data.length == 0) {
            return null;
        }
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new ParseError(e);
        }
    }
}
