package com.ixravio.careaware.dialer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Tests of the jobs behind the licence begin behind it (@Config(shadows = {LicensedSdk.Phone.class,
 * LicensedSdk.Account.class})): the licence is taken as granted, and an enabled account gives the
 * app's own handler the status event that a licensed SDK sends after registering (1, Registered).
 * Everything else runs through the app's code and the stand-in.
 */
public final class LicensedSdk {

    private LicensedSdk() {
    }

    @Implements(SipPhoneAndroid.class)
    public static class Phone {
        @Implementation
        protected void __constructor__(Context context, String licenseKey, boolean option, String licenseAor) {
        }
    }

    @Implements(SipAccount.class)
    public static class Account {
        @RealObject
        private SipAccount account;

        @Implementation
        public void enable() {
            new Handler(Looper.getMainLooper()).post(() -> {
                com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent event =
                        new com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent().setAccountStatus(1);
                List<SipAccountHandler> handlers = ReflectionHelpers.getField(account, "handlers");
                for (SipAccountHandler handler : handlers) {
                    handler.onSipAccountStatusChangedEvent(account, event);
                }
            });
        }
    }
}
