package com.ixravio.careaware.dialer.request;

import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.model.contact.EmergencyContactResponse;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/** A class used to cache and use Futures from DirectoryEntry requests rather than duplicate them. */
public final class RequestCache {
    /**
     * Both caches store futures, not results, so callers arriving during a request share one call.
     * A failed future stays cached until it is invalidated. The emergency cache has no size bound.
     * The user cache evicts entries beyond 20.
     */
    private static final String TAG = RequestCache.class.getSimpleName();

    // A cache which maps sip addresses to DirectorySearchResponse futures
    private static final Cache<String, ListenableFuture<DirectorySearchResponse>> USER_CACHE =
            CacheBuilder.newBuilder()
                    .maximumSize(20)
                    .build(); // How many sip addresses can be in the cache at once.
    // Memoization of Emergency Contact request
    private static final Cache<String, ListenableFuture<EmergencyContactResponse>>
            EMERGENCY_CONTACT_CACHE = CacheBuilder.newBuilder().build();

    private RequestCache() {
        // Hide default public constructor
    }

    /**
     * Makes a request to retrieve the emergency contacts for this device. Does not make more than
     * 1 request for getting the emergency contacts at a time and returns the response future to the
     * result while a request is already in progress.
     *
     * @return a {@link ListenableFuture} of {@link EmergencyContactResponse}
     */
    public static synchronized ListenableFuture<EmergencyContactResponse> getEmergencyContacts(
            boolean reload) {
        // Checked first because getEmergencyContactsUrl throws IllegalArgumentException without a
        // valid base URI. Here the caller gets a failed future instead.
        if (!RequestUtil.isValidHostAndPortSet()) {
            return Futures.immediateFailedFuture(
                    new IllegalArgumentException("Proper host and port are not available."));
        }

        // The request URL is also the cache key. A different base URL or device id gives a
        // separate entry.
        String key =
                RequestUtil.getEmergencyContactsUrl(
                        Build.MANUFACTURER, Build.MODEL, ConnectionUtils.getDeviceIdForUrl());

        CLog.d(TAG, "Emergency contact request: " + key + " reloadFlag: " + reload);
        if (reload) {
            CLog.i(TAG, "Reload for emergency contact request. Clearing cache");
            // Invalidation also drops a pending future. Callers already holding it still receive
            // its result, while later callers get the new request's future.
            EMERGENCY_CONTACT_CACHE.invalidate(key);
        }
        ListenableFuture<EmergencyContactResponse> responseFuture =
                EMERGENCY_CONTACT_CACHE.getIfPresent(key);
        // Returns any cached future, whether pending, completed or failed. A failed one keeps
        // being returned until reload is true.
        if (responseFuture != null) { // A request is already pending.
            CLog.d(TAG, "Fetching emergency contacts from cache.");
            return responseFuture;
        } else {
            CLog.d(TAG, "Emergency contact not available in cache. Making request: " + key);
        }

        // Create settable future
        responseFuture = SettableFuture.create();
        // Cached before the request is queued, and inside the class lock. A second caller arriving
        // while the request is in flight finds it and sends no duplicate.
        EMERGENCY_CONTACT_CACHE.put(key, responseFuture);
        final SettableFuture<EmergencyContactResponse> finalResponseFuture =
                (SettableFuture<EmergencyContactResponse>) responseFuture;

        ConnectApplication app = ConnectApplication.getInstance();
        CernJsonRequest<EmergencyContactResponse> req =
                new CernJsonRequest<>(
                        key,
                        new CernResponseListener<CernResponse<EmergencyContactResponse>>() {
                            @Override
                            public void onResponse(
                                    CernResponse<EmergencyContactResponse> response) {
                                finalResponseFuture.set(response.data);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                finalResponseFuture.setException(error);
                            }

                            @Override
                            public void onNoContent(CernResponse<EmergencyContactResponse> cernResponse) {
                                // Completes with null, so callers of the future must accept a null
                                // response.
                                finalResponseFuture.set(
                                        null); // We must set this future so the request does not get
                                // stuck.
                            }

                            public void onRequestFinished() {
                                CLog.d(TAG, "Emergency contact request finished");
                            }

                            @Override
                            public void onRequestRestarted(CernRequest cernRequest) {
                                CLog.d(TAG, "Emergency contact request restarted.");
                            }

                            @Override
                            public void onRequestInterrupted(
                                    CernRequest cernRequest) {
                                CLog.d(TAG, "Emergency contact request interrupted.");
                                // Completes with null like onNoContent, so the cached future does
                                // not stay pending.
                                finalResponseFuture.set(null);
                            }

                        },
                        EmergencyContactResponse.class,
                        app);

        // Volley's HTTP response cache is off. Reuse is decided only by the future cache above.
        req.setShouldCache(false);
        // A retry count of 0 means a failed request is not resent. The future fails with the first
        // error.
        req.setRetryPolicy(
                new DefaultRetryPolicy(
                        ConnectionManager.getInstance().getHttpRequestTimeoutMs(),
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.getRequestQueue().add(req);

        return responseFuture;
    }

    /**
     * Returns the future for this caller's directory information and checks the cache if the
     * request already exists. A new request is made if the caller's information does not exist in
     * cache.
     *
     * @param sipAddress the sip address of the user to look up
     * @return a {@link ListenableFuture} which contains an {@link DirectorySearchResponse}
     */
    public static synchronized ListenableFuture<DirectorySearchResponse> getUserInfo(
            SipAddress sipAddress) {
        // Keyed by the full sip address string, so two SipAddress objects with equal strings share
        // one entry.
        ListenableFuture<DirectorySearchResponse> responseFuture =
                USER_CACHE.getIfPresent(sipAddress.getSipAddress());
        if (responseFuture != null) {
            CLog.d(TAG, "Retrieving directory entry from cache");
            return responseFuture;
        }

        // Create settable future
        responseFuture = SettableFuture.create();
        // Cached before the request is queued, under the class lock, so concurrent lookups of one
        // address share a single request.
        USER_CACHE.put(sipAddress.getSipAddress(), responseFuture);
        final SettableFuture<DirectorySearchResponse> finalResponseFuture =
                (SettableFuture<DirectorySearchResponse>) responseFuture;

        ConnectApplication app = ConnectApplication.getInstance();

        // Construct and perform request
        String url =
                RequestUtil.getDirectorySearchUrl(
                        sipAddress.getNumber(), sipAddress.getDomain());
        // getDirectorySearchUrl returns null when no base URI is set or the domain is null.
        if (url != null) {
            CLog.d(TAG, "Making contact directory request with URL: " + url);
            CernJsonRequest<DirectorySearchResponse> request =
                    new CernJsonRequest<>(
                            url,
                            new CernResponseListener<CernResponse<DirectorySearchResponse>>() {
                                @Override
                                public void onResponse(
                                        CernResponse<DirectorySearchResponse> response) {
                                    String contactName = response.data == null ? "" : response.data.getDisplay();
                                    CLog.d(TAG, "Received a successful contact directory search response. Returning directory entry with contact name " + contactName);
                                    finalResponseFuture.set(response.data);
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    finalResponseFuture.setException(error);
                                    CLog.e(
                                            TAG,
                                            "Received a directory search response with an error: "
                                                    + error.getMessage());
                                }

                                @Override
                                public void onNoContent(CernResponse<DirectorySearchResponse> cernResponse) {
                                    CLog.d(TAG, "Received a directory search response without content.");
                                    // Passes the body's data through as-is, which may be null.
                                    finalResponseFuture.set(cernResponse.data);
                                }

                                @Override
                                public void onRequestFinished() {
                                    CLog.d(TAG, "Contact directory search request finished");
                                }

                                @Override
                                public void onRequestInterrupted(
                                        CernRequest request) {
                                    CLog.e(
                                            TAG,
                                            "Contact directory search request was interrupted. Setting responseFuture to null");
                                    // Interruption completes the future with null rather than an
                                    // exception. Waiters see the same outcome as an empty result,
                                    // and that null stays cached.
                                    finalResponseFuture.set(null);
                                }

                                @Override
                                public void onRequestRestarted(CernRequest request) {
                                    CLog.d(TAG, "Contact directory search request was restarted.");

                                }
                            },
                            DirectorySearchResponse.class,
                            app);
            app.getRequestQueue().add(request);
        } else {
            // No request is made, so the pending future must not stay in the cache
            USER_CACHE.invalidate(sipAddress.getSipAddress());
            // The failed future is not cached, so the next call for this address tries to build
            // the URL again.
            responseFuture =
                    Futures.immediateFailedFuture(
                            new IllegalArgumentException(
                                    "Unable to retrieve sipDomain from sipAddress."));
        }
        return responseFuture;
    }

    /**
     * Adds the sipAddress and sipDomain to the cache for later lookup.
     *
     * @param sipAddress a unique id for faster lookups
     * @param contactInfo the contact info related to the device
     */
    public static synchronized void addToUserCache(SipAddress sipAddress, DirectorySearchResponse contactInfo) {
        // Only fills an empty slot. An existing entry, pending or complete, is never replaced, so
        // the first value stored wins.
        if (USER_CACHE.getIfPresent(sipAddress.getSipAddress()) == null) {
            USER_CACHE.put(sipAddress.getSipAddress(), Futures.immediateFuture(contactInfo));
        }
    }

    /** Empties all content in the user cache */
    public static synchronized void clearUserCache() {
        // Requests already in flight still complete their futures for callers holding them. Only
        // later lookups start fresh.
        USER_CACHE.invalidateAll();
    }
}
