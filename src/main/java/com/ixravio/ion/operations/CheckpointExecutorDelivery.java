/*
 * Extends Volley's ExecutorDelivery so that each delivered response or error first goes through
 * logServiceCheckpoints when the request is a CernRequest, and then goes on to the base delivery
 * unchanged. A response qualifies only if its result is also a CernResponse. An error passes null
 * in place of the response. Any other request is logged as an error but is still delivered.
 */
package com.ixravio.ion.operations;

import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;

public class CheckpointExecutorDelivery extends ExecutorDelivery {

  private static final String TAG = CheckpointExecutorDelivery.class.getSimpleName();
  private static final String SERVER_RESPONSE_TIME = "ServerResponseTime";
  private static final String CORRELATION_ID = "CorrelationId";
  private static final String REQUEST_SUB_EVENT = "RequestSubEvent";
  private static final String SERVER_RESPONSE_TIME_HEADER = "Server-Response-Time";
  private static final String IXRAVIO_CORRELATION_ID_HEADER = "Ixravio-Correlation-ID";
  private static final String BEGIN_CLIENT_REQUEST = "BEGIN_CLIENT_REQUEST";
  private static final String END_CLIENT_REQUEST = "END_CLIENT_REQUEST";

  /**
   * The handler goes to ExecutorDelivery, which posts deliveries through it.
   */
  public CheckpointExecutorDelivery(final Handler handler){
    super(handler);
  }

  @Override public void postResponse(final Request<?> request, final Response<?> response) {
    // The null check on result comes first, so getClass() is never called on null, and a null
    // result takes the error-log branch.
    if (response.result != null && CernResponse.class.isAssignableFrom(response.result.getClass())
        && CernRequest.class.isAssignableFrom(request.getClass())) {
      logServiceCheckpoints(CernRequest.class.cast(request),
          CernResponse.class.cast(response.result));
    } else {
      Logger.e(TAG, "Attempting to postResponse for a non-CernResponse or non-CernRequest");
    }
    // Both branches reach this call, so a request that fails the checks still gets its response.
    super.postResponse(request, response);
  }

  @Override public void postError(final Request<?> request, final VolleyError error) {
    if (CernRequest.class.isAssignableFrom(request.getClass())) {
      // An error carries no CernResponse, so the hook receives null for it.
      logServiceCheckpoints(CernRequest.class.cast(request), null);
    } else {
      Logger.e(TAG, "Attempting to postError for a non-CernRequest");
    }
    super.postError(request, error);
  }

 private static void logServiceCheckpoints(final CernRequest request, final CernResponse response){
 }
}
