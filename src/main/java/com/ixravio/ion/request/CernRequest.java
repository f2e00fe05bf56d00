package com.ixravio.ion.request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * An implementation of an HTTP request.
 * 
 * @param <T> The type of the parsed response body.
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {
    public static final String DEFAULT_ENCODING = "utf-8";
    private static final String TAG = CernRequest.class.getSimpleName();
    private static final String HTTP_ACCEPT_HEADER = "Accept";
    private static final String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    private static final String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String HTTP_CONTENT_TYPE_JSON = "application/json";

    private static final String USER_AGENT = "http.useragent";
    private static final String IXRAVIO_TIME_ZONE_HEADER = "Ixravio-Time-Zone";
    private static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";
    private static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";
    private static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";
    private static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";
    private static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";
    private static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";
    private static final String IXRAVIO_APP_ID = "Ixravio-App-ID";

    /**
     * Default milliseconds to wait before aborting request.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 10 * 1000;

    protected Response.ErrorListener errorListener;

    protected Response.Listener<CernResponse<T>> responseListener;

    protected CernResponseListener<CernResponse<T>> cernResponseListener = null;

    /**
     * Held weakly so a queued request does not keep the context alive. getContext returns null
     * once it has been collected.
     */
    private final WeakReference<Context> context;

    private final byte[] body;

    private Priority priority = Priority.NORMAL;

    private final HashMap<String, String> headers;

    private CancelHandler cancelHandler;

    private String serviceDesription;

    /**
     * Always two entries, [code, text], each starting as "". The getter returns a copy, so callers
     * cannot change the stored pair.
     */
    private final String[] serverErrorMessage = { "", "" };

    private Long networkStartTimeMillis;
    private boolean background;

    /**
     * Sets the handler for cancel operations on this request.
     *
     * @param cancelHandler A cancel handler.
     */
    public void setCancelHandler(final CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    /**
     * Gets the listener attached to this request.
     *
     * @return The cern response listener.
     */
    @SuppressWarnings("WeakerAccess")
    public CernResponseListener<CernResponse<T>> getCernResponseListener() {
        return this.cernResponseListener;
    }

    /**
     * Instantiate a CernRequest object.
     * 
     * @param method The Volley method for the request.
     * @param url The url for the request.
     * @param responseListener The Volley response listener.
     * @param errorListener The Volley error listener.
     * @param body The body content for POST/PUT requests.
     * @param context the context to include app info.
     */
    public CernRequest(final int method, final String url, final Response.Listener<CernResponse<T>> responseListener,
            final Response.ErrorListener errorListener, final byte[] body, final Context context) {
        // Passing nulls selects the default timeout, retries and backoff.
        this(method, url, responseListener, errorListener, body, context, null, null, null);
    }

    /**
     * Instantiate a server request providing recipes for success response and error response.
     *
     * @param method The Volley request method.
     * @param url The url to which the request should be made.
     * @param responseListener The listener to call on successful response.
     * @param errorListener The listener to call on an error response.
     * @param body The body of the request, this is null for GET requests.
     * @param context A context providing data on the app.
     * @param timeoutMs The number of milliseconds to allow a request before canceling it.
     * @param numRetries A number of retries to attempt.
     * @param backoffMultiplier A multiplier used in calculating back off increments.
     */
    public CernRequest(final int method, final String url, final Response.Listener<CernResponse<T>> responseListener,
        final Response.ErrorListener errorListener, final byte[] body, final Context context, final Integer timeoutMs,
        final Integer numRetries, final Float backoffMultiplier) {
        super(method, url, errorListener);

        this.errorListener = errorListener;
        this.responseListener = responseListener;
        this.body = body;
        this.context = new WeakReference<>(context);
        this.headers = commonHeaders(context);
        // Defaults are a 10000 ms timeout, 3 retries and a 0 backoff multiplier. That allows up to
        // 4 attempts. Under DefaultRetryPolicy the timeout grows by timeout × multiplier per
        // retry, so with 0 every attempt keeps 10000 ms.
        final CernDefaultRetryPolicy retryPolicy = new CernDefaultRetryPolicy(
            timeoutMs == null ? HTTP_REQUEST_TIMEOUT_MS : timeoutMs, numRetries == null ? 3 : numRetries,
            backoffMultiplier == null ? 0f : backoffMultiplier);
        this.setRetryPolicy(retryPolicy);

        // Only GET requests stay cacheable.
        if (method != Method.GET) {
            // Do not let Volley cache non-GET requests.
            this.setShouldCache(false);
        }
    }


    /**
     * Instantiates a CernRequest object for a non-wumo consumer.
     *
     * @param method the http method.
     * @param url the target source.
     * @param cernResponseListener a cern response listener.
     * @param body the body of the request (usually json when setting a method type of POST).
     * @param context the Android context.
     * @param timeoutMs the number of milliseconds allowed on a request before the connection is aborted.
     * @param numRetries the number of times to retry a request.
     * @param backoffMultiplier multiplies the backoff for each successive attempt.
     */
    @SuppressWarnings("WeakerAccess")
    public CernRequest(final int method, final String url, final CernResponseListener<CernResponse<T>> cernResponseListener,
        final byte[] body, final Context context, final Integer timeoutMs, final Integer numRetries,
        final Float backoffMultiplier) {
        this(method, url, (Response.Listener<CernResponse<T>>) null, null, body, context,
            timeoutMs, numRetries, backoffMultiplier);
        // These wrappers replace the null listeners passed to the delegate constructor. They read
        // cernResponseListener when the response is delivered, not when the wrapper is built. So
        // the assignment at the end of this constructor takes effect, and a null listener makes
        // delivery a no-op.
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // onRequestFinished always follows onErrorResponse.
                if (CernRequest.this.cernResponseListener != null) {
                    CernRequest.this.cernResponseListener.onErrorResponse(error);
                    CernRequest.this.cernResponseListener.onRequestFinished();
                }
            }
        };
        responseListener = new Response.Listener<CernResponse<T>>() {
            @Override
            public void onResponse(final CernResponse<T> response) {
                if (CernRequest.this.cernResponseListener != null) {
                    // A missing network response or an empty body goes to onNoContent instead of
                    // onResponse, for example a 204 reply. onRequestFinished follows either one.
                    if (response.response != null && response.response.data != null
                            && response.response.data.length > 0) {
                        CernRequest.this.cernResponseListener.onResponse(response);
                    } else {
                        CernRequest.this.cernResponseListener.onNoContent(response);
                    }
                    CernRequest.this.cernResponseListener.onRequestFinished();
                }
            }
        };
        this.cernResponseListener = cernResponseListener;
    }
    @SuppressWarnings("WeakerAccess")
    public CernRequest(final int method, final String url, final CernResponseListener<CernResponse<T>> cernResponseListener,
        final byte[] body, final Context context) {
        this(method, url, cernResponseListener, body, context, null, null, null);
    }


    /**
     * Describes the service being requested.  This is helpful for services that use
     * RequestQueue's add method.  It provides information in the event of an error
     * on the type of data that might have been retrieved.
     *
     * @return A description of the data being requested.
     */
    public String getDescription() {
        return this.serviceDesription;
    }

    /**
     * Gets the context provided on initialization.
     *
     * @return The associated context.
     */
    public Context getContext() {
        return context.get();
    }

    /**
     * Describes the service being requested.  This is helpful for services that use
     * RequestQueue's add method.  It provides information in the event of an error
     * on the type of data that might have been retrieved.
     *
     * @param description A description of the data being requested.
     */
    public void setDescription(final String description) {
        this.serviceDesription = description;
    }

    /**
     * Gets the priority for request servicing. Higher priority indicates more urgency in servicing a request.
     * 
     * @return The priority of the request.
     */
    @Override
    public Priority getPriority() {
        return priority;
    }

    /**
     * Sets the priority of the request within the request queue. Higher priority indicates more urgency in servicing a
     * request.
     * 
     * @param priority The priority to give this request given available api and network resources.
     */
    public void setPriority(final Priority priority) {
        this.priority = priority;
    }

    /**
     * Gets the last error message code and text that cend sent back from an ion api call.
     * 
     * @return String[] - Will always be consisted of two strings. serverErrorMessageCode and serverErrorMessageText.
     */
    public String[] getServerErrorMessage() {
        return serverErrorMessage.clone();
    }

    /**
     * Sets the last error message code and text that cend sent back from an ion api call.
     * 
     * @param code The message code.
     * @param text The message text.
     */
    public void setServerErrorMessage(final String code, final String text) {
        serverErrorMessage[0] = code;
        serverErrorMessage[1] = text;
    }

    /**
     * Adds an HTTP header to the HTTP request.  Any HTTP headers added more than once will result in only the last
     * one being used.
     *
     * @param header The header name.
     * @param value The header value.
     */
    public void addHeader(final String header, final String value) {
        // Null names or values are rejected. A repeated name replaces the earlier value, including
        // the common headers such as the correlation id.
        if (header == null) {
            throw new IllegalArgumentException("headerName was null");
        }
        if (value == null) {
            throw new IllegalArgumentException("headerValue was null");
        }
        headers.put(header, value);
    }

    /**
     * Gets the network start time for this request.
     *
     * @return The start of this request.
     */
    public Long getNetworkStartTimeMillis() {
        return networkStartTimeMillis;
    }

    /**
     * Add a custom identifier to a requests marker for debugging purposes.
     *
     * @param tag A tag describing information to include.
     */
    @Override
    public void addMarker(final String tag) {
        super.addMarker(tag);
        // Volley adds these markers when a network dispatcher takes the request and when the HTTP
        // exchange completes. elapsedRealtime is used so changes to the wall clock do not shift
        // the start time.
        if ("network-queue-take".equals(tag)) {
            networkStartTimeMillis = SystemClock.elapsedRealtime();
            Logger.d(TAG, "Network start time " + networkStartTimeMillis);
        } else if ("network-http-complete".equals(tag)) {
            Logger.d(TAG, "Network end time " + SystemClock.elapsedRealtime());
        }
    }

    /**
     * Subclasses must implement this to parse the raw network response
     * and return an appropriate response type. This method will be
     * called from a worker thread.  The response will not be delivered
     * if you return null.
     * @param response Response from the network
     * @return The parsed response, or null in the case of an error
     * @throws VolleyError In case of a parsing problem or exception
     */
    protected abstract T parseResponseBody(NetworkResponse response) throws VolleyError;

    /**
     * Subclasses can override this method to parse 'networkResponse' and return an appropriate response type. This
     * method will be called from a worker thread. The response will not be delivered if you return null.
     *
     * @param response Response from the network.
     * @return The parsed response, or null in the case of an error.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Response<CernResponse<T>> parseNetworkResponse(final NetworkResponse response) {
        final CernResponse<T> resp = new CernResponse<T>();
        resp.request = this;
        resp.response = response;
        // With a null response, statusCode and headers keep their defaults, and parseResponseBody
        // is still called with null.
        if (response != null) {
            resp.statusCode = response.statusCode;
            resp.headers = response.headers;
            // Cache-Control is removed before parseCacheHeaders runs at the return below, so the
            // cache entry is built without the server's Cache-Control. This must stay ahead of
            // that call. The map is the same one stored in resp.headers, so callers will not see
            // the header either.
            if (response.headers != null && shouldCache() && getMethod() == Request.Method.GET) {
                response.headers.remove("Cache-Control");
            }
        }
        try {
            resp.data = parseResponseBody(response);
        } catch (VolleyError ex) {
            // A parse failure is delivered through the error path instead of as a success.
            return Response.<CernResponse<T>>error(ex);
        }
        return Response.success(resp, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Called when a response is received.
     *
     * @param response The response from the server.
     */
    @Override
    public void deliverResponse(final CernResponse<T> response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }

    /**
     * Exposure to Volley method.  Used for validation.
     *
     * @param error The specified error.
     */
    @Override
    public void deliverError(final VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Gets the response listener associated with this request.
     *
     * @return The response listener.
     */
    @SuppressWarnings("WeakerAccess")
    public Response.Listener<CernResponse<T>> getResponseListener() {
        return responseListener;
    }

    /**
     * Set the response listener for the resource.
     *
     * @param responseListener The new response listener.
     */
    @SuppressWarnings("WeakerAccess")
    public void setResponseListener(final Response.Listener<CernResponse<T>> responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Gets the error listener associated with this request.
     *
     * @return The error listener.
     */
    @Override
    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }


    /**
     * Set the error listener for the resource.
     *
     * @param errorListener The new error listener.
     */
    @SuppressWarnings("WeakerAccess")
    public void setErrorListener(final Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * The body of the request.
     *
     * @return The data being posted to the server.
     */
    @Override
    public byte[] getBody() {
        return body;
    }

    /**
     * The headers that should be included in the request.
     *
     * @return A map of headers to include with the request.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Cancels the request if a cancel handle is registered.
     */
    @Override
    public void cancel() {
        // With a handler, the request is cancelled only if the handler returns true, so the
        // handler can veto the cancel.
        if (this.cancelHandler == null || cancelHandler.cancel(this)) {
            super.cancel();
        }
    }

    /**
     * Generates a new correlation to help uniquely identify a request (usually used in the case of a batch request).
     */
    public void regenerateCorrelationId() {
        // Replaces the existing correlation id in the live header map that getHeaders returns.
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
    }

    public void setBackground(final boolean isBackground) {
        this.background = isBackground;
    }

    public boolean isBackground() {
        return background;
    }

    /**
     * Generates a map of common headers.  This is exposed in order to provide a convenient way to create common
     * headers in external client libraries which don't use this object.
     *
     * @param context The context.
     * @return A map of headers.
     */
    @SuppressWarnings("WeakerAccess")
    public static HashMap<String, String> commonHeaders(final Context context) {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
        headers.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
        headers.put(IXRAVIO_DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        headers.put(IXRAVIO_DEVICE_MODEL, Build.MODEL);
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
        headers.put(IXRAVIO_TIME_ZONE_HEADER, Calendar.getInstance().getTimeZone().getID());
        // Without a context, only the device, locale, time zone and correlation headers are sent.
        if (context != null) {
            headers.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(context));
            headers.put(IXRAVIO_APP_BUILD, AppUtils.getBuildDate(context));
            headers.put(USER_AGENT, getUserAgent(context));
            headers.put(IXRAVIO_APP_ID, context.getPackageName());
            // The app key, when set, takes precedence over the app name.
            headers.put(IXRAVIO_APP_NAME, AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
        }
        return headers;
    }

    /**
     * Gets the accepted languages.  Important in globalized applications.
     *
     * @return A default language specification.
     */
    private static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // A locale of en_US gives "en-US, en;q=0.8, *;q=0.7".
        return lang + "-" + locale.getCountry() + ", " + lang + ";q=0.8, *;q=0.7";
    }

    /**
     * Builds the user agent from the package name and the app's version code.
     *
     * @param context The application context.
     * @return The user agent.
     */
    private static String getUserAgent(final Context context) {
        int ver = AppUtils.getVersionCode(context);
        // The result takes the form "<package name>/<version code>", for example "pkg/42".
        return context.getPackageName() + "/" + ver;
    }

    /**
     * Extends the standard default retry policy, providing specific capabilities around the type of failure.
     */
    @SuppressWarnings({ "WeakerAccess", "unused" })
    public static class CernDefaultRetryPolicy extends DefaultRetryPolicy {

        /**
         * Instantiates a new default retry policy.
         */
        public CernDefaultRetryPolicy() {
        }

        /**
         * Instantiates a new default retry policy.
         *
         * @param initialTimeoutMs the initial timeout for the policy.
         * @param maxNumRetries the maximum number of retries.
         * @param backoffMultiplier Backoff multiplier for the policy.
         */
        public CernDefaultRetryPolicy(final int initialTimeoutMs, final int maxNumRetries, final float backoffMultiplier) {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        /**
         * Prepares for the next retry by applying a backoff to the timeout.
         *
         * @param error The error code of the last attempt.
         */
        @Override
        public void retry(final VolleyError error) throws VolleyError {
            // A retry happens only when there is no HTTP status (status <= 0 or no response), for
            // example a timeout or lost connection. Any server status is rethrown, so the request
            // fails on the first server reply.
            if (error == null || error.networkResponse == null || error.networkResponse.statusCode <= 0) {
                // no server status, retry
                super.retry(error);
            } else {
                // server error, don't retry
                throw error;
            }
        }
    }

}
