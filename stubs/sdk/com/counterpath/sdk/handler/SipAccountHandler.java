// Stand-in for the SIP SDK (com.counterpath.sdk, not served): account callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account;

/**
 * Receives account events on the main looper.
 */
public interface SipAccountHandler {

    void onSipAccountStatusChangedEvent(SipAccount sipAccount, Account.AccountEvents.AccountStatusChangedEvent event);

    void onAccountAdornmentEvent(SipAccount sipAccount, Account.AccountEvents.AccountAdornmentEvent event);

    void onLicensingError(SipAccount sipAccount, Account.AccountEvents.LicensingErrorEvent event);
}
