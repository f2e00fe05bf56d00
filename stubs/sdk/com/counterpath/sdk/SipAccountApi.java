// Stand-in for the SIP SDK (com.counterpath.sdk, not served): account factory.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;

/**
 * Makes the accounts of a phone.
 */
public class SipAccountApi {
    private final SipPhone phone;

    private SipAccountApi(SipPhone phone) {
        this.phone = phone;
    }

    public static SipAccountApi get(SipPhone phone) {
        return new SipAccountApi(phone);
    }

    public SipAccount newAccount(Account.AccountSettings settings) {
        SipAccount account = new SipAccount(phone, settings);
        FarEnd.account = account;
        return account;
    }
}
