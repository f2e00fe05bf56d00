// Stand-in for the SIP SDK (com.counterpath.sdk, not served): the Android phone and its licence check.
package com.counterpath.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.handler.SipPhoneHandler;
import com.counterpath.sdk.pb.Phone;

/**
 * A phone on Android. Its licence key goes to the licence server, which refuses every key: the
 * handlers get a licensing error later on the main looper, and no account of this phone ever
 * registers.
 */
public class SipPhoneAndroid extends SipPhone {
    private static final int LICENSE_REFUSED = 1;

    final Context context;
    private final String licenseKey;
    private final boolean option;
    private final String licenseAor;
    private volatile boolean backgroundingSupport;
    private volatile boolean networkChangeManager;

    public SipPhoneAndroid(Context context, String licenseKey, boolean option, String licenseAor) {
        this.context = context;
        this.licenseKey = licenseKey;
        this.option = option;
        this.licenseAor = licenseAor;
        // The handlers are added after construction, so the answer comes later.
        new Handler(Looper.getMainLooper()).post(() -> {
            Phone.PhoneEvents.PhoneLicensingErrorEvent event = new Phone.PhoneEvents.PhoneLicensingErrorEvent()
                    .setErrorText("The licence server refused the licence key for " + licenseAor)
                    .setLicensingErrorReason(LICENSE_REFUSED);
            for (SipPhoneHandler handler : getHandlers()) {
                handler.onLicensingErrorEvent(this, event);
            }
        });
    }

    public void enableBackgroundingSupport(int phoneHandle) {
        backgroundingSupport = true;
    }

    public void disableBackgroundingSupport(int phoneHandle) {
        backgroundingSupport = false;
    }

    public void enableNetworkChangeManager(int phoneHandle) {
        networkChangeManager = true;
    }

    public void disableNetworkChangeManager(int phoneHandle) {
        networkChangeManager = false;
    }
}
