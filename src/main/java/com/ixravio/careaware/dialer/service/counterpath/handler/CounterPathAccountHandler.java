/*
 * Turns CounterPath SIP account events into Android Messages and hands them to the Callback given
 * at construction through Handler.dispatchMessage, which runs synchronously on the SDK's calling
 * thread. Each status change first sends a CONNECTION_STATUS message carrying the mapped
 * ConnectionStatus. Certain failure combinations then add a second CONNECTION_ERROR message, whose
 * Bundle carries the server response details. A static flag shared by all instances records
 * whether any registration has succeeded, and this changes how a later 503 retry is reported.
 * Licensing errors go out as a separate message, while adornment events are only logged.
 */
package com.ixravio.careaware.dialer.service.counterpath.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixravio.careaware.dialer.service.counterpath.CounterPathConstants;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathHelper;
import com.ixravio.careaware.dialer.utils.CLog;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.concurrent.atomic.AtomicBoolean;

public class CounterPathAccountHandler extends Handler implements SipAccountHandler {

    private static final String TAG = CounterPathAccountHandler.class.getSimpleName();

    /**
     * Because the flag is static, one successful registration in any instance affects every
     * instance, and this class only ever sets it to true.
     */
    private static AtomicBoolean isCounterPathRegistered = new AtomicBoolean(false);

    public CounterPathAccountHandler( Callback callback) {
        super(callback);
    }

    @Override
    public void onSipAccountStatusChangedEvent(SipAccount sipAccount, Account.AccountEvents.AccountStatusChangedEvent accountStatusChangedEvent) {
        CLog.d(TAG, CounterPathHelper.toString(accountStatusChangedEvent));

        // Unknown status codes arrive here as Unregistered, so they also take part in the
        // Unregistered error checks below.
        AccountStatus status = AccountStatus.get(accountStatusChangedEvent.getAccountStatus());

        CLog.d(TAG,"onSipAccountStatusChangedEvent() set to " + status.name() );

        // dispatchMessage runs the callback at once on this thread instead of queueing the
        // message, so the status message is fully handled before any error message that follows.
        Message message = new Message();
        message.what = CounterPathConstants.CONNECTION_STATUS;
        message.obj = status.getConnectionStatus();

        //Remember a successful registration so that a later 503 retry failure is not reported as an authentication error

        if(status == AccountStatus.Registered){
            // compareAndSet leaves the flag true when further Registered events arrive.
            isCounterPathRegistered.compareAndSet(false,true);
            CLog.d(TAG,"Successful CounterPath registration recorded.");
        }

        dispatchMessage(message);

        //404, 401 and 403 responses (reason 4) while unregistered are reported as authentication errors,
        //the status comes from the counterpath SDK and the signalingStatusCode is the response returned by the server.
        boolean isProxyServerNotRegisteredWithProvider = status == AccountStatus.Unregistered &&
                        accountStatusChangedEvent.getAccountReason() == 4 &&
                        accountStatusChangedEvent.getSignalingStatusCode() == 404;

        boolean isTokenUnauthorized = status == AccountStatus.Unregistered &&
                        accountStatusChangedEvent.getAccountReason() == 4 &&
                        accountStatusChangedEvent.getSignalingStatusCode() == 401;

        boolean isUnauthorized403 = status == AccountStatus.Unregistered &&
                accountStatusChangedEvent.getAccountReason() == 4 &&
                accountStatusChangedEvent.getSignalingStatusCode() == 403;

        boolean retryFailure503 = status == AccountStatus.WaitingToRegister &&
                accountStatusChangedEvent.getAccountReason() == 8 &&
                accountStatusChangedEvent.getSignalingStatusCode() == 503;

        // Signaling status 500 raises an error whatever the status or reason. For example, status
        // Unregistered with reason 4 and code 401 makes isTokenUnauthorized true and sends the
        // error. Status WaitingToRegister with reason 8 and code 503 sends it only if no
        // Registered event has been seen yet.
        if(isProxyServerNotRegisteredWithProvider || isTokenUnauthorized || isUnauthorized403 ||
            status == AccountStatus.Failure || accountStatusChangedEvent.getSignalingStatusCode() == 500 ||
                ( retryFailure503 && !isCounterPathRegistered.get() ) ) {

            Message errorMessage = new Message();
            errorMessage.what = CounterPathConstants.CONNECTION_ERROR;

            Bundle bundle = new Bundle();
            // Receivers read these values by their string keys, so the keys must match on both
            // sides.
            bundle.putInt("authenticationErrorCode", CounterPathConstants.AUTHENTICATION_ERROR_CODE);
            bundle.putInt("signalingStatusCode", accountStatusChangedEvent.getSignalingStatusCode());
            // This is the mapped state's code, so an unknown incoming code is reported as 3.
            bundle.putInt("accountStatus", status.getStatus());
            bundle.putInt("accountReason", accountStatusChangedEvent.getAccountReason());
            bundle.putString("signalingResponseText", accountStatusChangedEvent.getSignalingResponseText());
            errorMessage.setData(bundle);

            dispatchMessage(errorMessage);
        }

    }

    @Override
    public void onAccountAdornmentEvent(SipAccount sipAccount, Account.AccountEvents.AccountAdornmentEvent accountAdornmentEvent) {
        CLog.d(TAG, CounterPathHelper.toString(accountAdornmentEvent));
    }

    @Override
    public void onLicensingError(SipAccount sipAccount, Account.AccountEvents.LicensingErrorEvent licensingErrorEvent) {
        CLog.d(TAG, CounterPathHelper.toString(licensingErrorEvent));

        Message message = new Message();
        // These are the same what and arg1 values as the phone handler's licensing message, so a
        // receiver can handle both the same way.
        message.what = 2;
        message.arg1 = 2105;
        message.obj = licensingErrorEvent.getErrorText();
        dispatchMessage(message);
    }
}
