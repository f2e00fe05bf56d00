package com.ixravio.ion.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a helper class which manages a list of requests and their failures as well as
 * some basic functonality dealing with requests and responses.
 * <p/>
 * This class holds two sets containing requests that have failed.  The first set
 * contains requests that could not complete due to a lack of internet connection.
 * The second set contains requests that failed for another reason.<br/>
 * <ul>
 *     <li>{@link #cancelPendingFailedRequests(String)} will cancel all failed requests matching the tag provided.</li>
 *     <li>{@link #clearNotConnectedRequests()} will clear the internet connective failed requests only.</li>
 *     <li>{@link #clearFailedRequests()} will clear the failed requests only.</li>
 * </ul>
 *
 */
@SuppressWarnings("unused")
public final class RequestHelper {

    private static final String TAG = "RequestHelper";

    /**
     * These sets are shared across the process, and each is guarded by locking on itself. Adding a
     * request that is already present, by CernRequest's equals and hashCode, has no effect.
     */
    private static final Set<CernRequest> notConnectedRequests = new HashSet<CernRequest>();
    private static final Set<CernRequest> failedRequests = new HashSet<CernRequest>();

    private RequestHelper() {
        // Do not instantiate
    }

    /**
     * This method attempts to get the application name for display to the user.  If for any reason
     * it cannot do so, it will just display an "(unknown)" label.
     * @param context The current Context.
     * @return The localized application name for use in the application.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
                // Do nothing
        }
        // Falls back to "(unknown)" when the package lookup fails.
        return (String) (info != null ? packageManager.getApplicationLabel(info) : "(unknown)");
    }

    /**
     * Is there an Internet connection?
     * @param context the application context
     * @return true if connected; false if not connected
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network this is null, which is reported as not connected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return activeNetwork!= null && activeNetwork.isConnected();
    }

    /**
     * Indicates whether a VolleyError is a communication error, i.e. no network response
     * was received.
     * @param error with a communication error
     * @return true if the error was a communication error; false o/w
     */
    public static boolean isCommunicationError(VolleyError error) {
        // A null error also counts as a communication error. Any error carrying a network response
        // does not, whatever its status.
        return error == null || error.networkResponse == null;
    }

    /**
     * Is the VolleyError a server error (HTTP code 500 or above)?
     * @param error a VolleyError
     */
    public static boolean isServerError(VolleyError error)
    {
        // Status 500 and above counts. Unlike isCommunicationError, error must not be null here.
        return error.networkResponse != null && error.networkResponse.statusCode > 499;
    }

    /**
     * Adds a failed request due to the lack of an internet connection.
     * @param request The request to fail.
     */
    public static void addNotConnectedRequest(CernRequest request) {
        synchronized (notConnectedRequests) {
            notConnectedRequests.add(request);
        }
    }

    /**
     * Gets a collection of failed requests and clears them from the failed requests list.
     * This list of failed requests are failed due to an internet connectivity issue.
     * @return A {@link java.util.Collection} of failed requests
     */
    public static Collection<CernRequest> clearNotConnectedRequests() {
        // Requests are copied before clearing, so the caller gets a snapshot to retry outside the
        // lock. An empty set yields an empty list, never null.
        Collection<CernRequest> failedList = new ArrayList<CernRequest>();
        synchronized (notConnectedRequests) {
            if (!notConnectedRequests.isEmpty()) {
                for (CernRequest request : notConnectedRequests) {
                    failedList.add(request);
                }
                notConnectedRequests.clear();
            }
        }
        return failedList;
    }

    /**
     * Adds a failed request due to a failure of something other than an internet connectivity issue.
     * @param request The request to fail.
     */
    public static void addFailedRequest(CernRequest request) {
        synchronized (failedRequests) {
            failedRequests.add(request);
        }
    }

    /**
     * Gets a collection of failed requests and clears them from the failed requests list.
     * This list of failed requests are failed due to an error that is not an internet
     * connectivity issue.
     * @return A {@link java.util.Collection} of failed requests
     */
    public static Collection<CernRequest> clearFailedRequests() {
        // Same snapshot-then-clear rule as clearNotConnectedRequests: an empty set yields an empty
        // list.
        Collection<CernRequest> failedList = new ArrayList<CernRequest>();
        synchronized (failedRequests) {
            if (!failedRequests.isEmpty()) {
                for (CernRequest request : failedRequests) {
                    failedList.add(request);
                }
                failedRequests.clear();
            }
        }
        return failedList;
    }

    /**
     * Cancel all failed requests matching the tag.
     * @param tag The tag to cancel
     */
    public static void cancelPendingFailedRequests(final String tag) {
        // The locks are taken in the order notConnectedRequests then failedRequests. Any code
        // holding both must use the same order to avoid deadlock.
        synchronized (notConnectedRequests) {
            Iterator<CernRequest> iterator = notConnectedRequests.iterator();
            while (iterator.hasNext()) {
                CernRequest request = iterator.next();
                // tag must not be null. Requests whose getTag() is null never match.
                if (tag.equals(request.getTag())) {
                    request.cancel();
                    // A request is removed only if cancel() left it canceled; otherwise it stays
                    // for a later call.
                    if (request.isCanceled()) {
                        iterator.remove();
                    }
                }
            }

            synchronized (failedRequests) {
                iterator = failedRequests.iterator();
                while (iterator.hasNext()) {
                    CernRequest request = iterator.next();
                    if (tag.equals(request.getTag())) {
                        request.cancel();
                        if (request.isCanceled()) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
