// Stand-in for the SIP SDK (com.counterpath.sdk, not served): a SIP account.
package com.counterpath.sdk;

import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An account of a phone. Its phone holds no licence, so enabling it gives a licensing error
 * instead of a registration.
 */
public class SipAccount {
    final int handle = SipPhone.nextHandle();
    final SipPhone phone;
    final Account.AccountSettings settings;
    final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
    SipConversationApi conversationApi;
    private volatile int tfTimerValueMs;

    SipAccount(SipPhone phone, Account.AccountSettings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public void addHandler(SipAccountHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipAccountHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Would register the account. Registration needs a licensed phone, so the handlers present
     * when the answer comes get a licensing error and no status.
     */
    public void enable() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Account.AccountEvents.LicensingErrorEvent event = new Account.AccountEvents.LicensingErrorEvent()
                    .setAccountHandle(handle)
                    .setErrorText("Account " + settings.getUsername() + "@" + settings.getDomain()
                            + " cannot register: the phone holds no valid licence");
            for (SipAccountHandler handler : handlers) {
                handler.onLicensingError(this, event);
            }
        });
    }

    /**
     * The account never registered, so there is nothing to unregister.
     */
    public void disable() {
    }

    public void setTFTimerValueMs(int tfTimerValueMs) {
        this.tfTimerValueMs = tfTimerValueMs;
    }
}
