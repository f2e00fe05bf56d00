/*
 * Relays CounterPath phone-level events to the Callback passed in, using Handler.dispatchMessage
 * so the callback runs synchronously on the SDK's thread. Errors and licensing errors become
 * Messages that carry the SDK's error text, while log events are only written to the debug log.
 */
package com.ixravio.careaware.dialer.service.counterpath.handler;

import android.os.Handler;
import android.os.Message;

import com.ixravio.careaware.dialer.service.counterpath.CounterPathConstants;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathHelper;
import com.ixravio.careaware.dialer.utils.CLog;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.handler.SipPhoneHandler;
import com.counterpath.sdk.pb.Phone;

public class CounterPathPhoneHandler extends Handler implements SipPhoneHandler {

    private static final String TAG = CounterPathPhoneHandler.class.getSimpleName();

    public CounterPathPhoneHandler(Callback callback) {
        super(callback);
    }

    @Override
    public void onErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneErrorEvent phoneErrorEvent) {
        CLog.d(TAG, CounterPathHelper.toString(phoneErrorEvent));
        Message message = new Message();
        // This CONNECTION_ERROR carries only the text in obj, with no arg1 or Bundle, which sets
        // it apart from the authentication errors sent by the account and conversation handlers.
        message.what = CounterPathConstants.CONNECTION_ERROR;
        message.obj = phoneErrorEvent.getErrorText();
        dispatchMessage(message);
    }

    @Override
    public void onLogEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLogEvent phoneLogEvent) {
        CLog.d(TAG, CounterPathHelper.toString(phoneLogEvent));
    }

    @Override
    public void onLicensingErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLicensingErrorEvent phoneLicensingErrorEvent) {
        CLog.d(TAG, CounterPathHelper.toString(phoneLicensingErrorEvent));

        Message message = new Message();
        // These are the same what and arg1 values as the account handler's licensing message, so
        // receivers see one shape for both sources.
        message.what = 2;
        message.arg1 = 2105;
        message.obj = phoneLicensingErrorEvent.getErrorText();
        dispatchMessage(message);
    }
}
