// Stand-in for the SIP SDK (com.counterpath.sdk, not served): phone callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.pb.Phone;

/**
 * Receives phone events on the main looper.
 */
public interface SipPhoneHandler {

    void onErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneErrorEvent event);

    void onLogEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLogEvent event);

    void onLicensingErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLicensingErrorEvent event);
}
