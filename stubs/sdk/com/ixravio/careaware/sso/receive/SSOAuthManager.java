// Stand-in for the companion app's SSO library SSOAuthManager (the library cannot be had): receives its sign-in broadcasts.
package com.ixravio.careaware.sso.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ixravio.careaware.sso.common.SSOAuth;

/**
 * Hands the registered listener the user that the companion app announces. The companion app
 * sends {@link #ACTION_SSO_UPDATE} to this app: with {@link #EXTRA_CONTACT_ID} (and the other
 * extras) for a signed-in user, without it for a sign-out.
 */
public class SSOAuthManager {

    /** The action of the companion app's announcement. */
    public static final String ACTION_SSO_UPDATE = "com.ixravio.careaware.sso.action.SSO_UPDATE";
    /** The signed-in user's contact id; absent or empty means signed out. */
    public static final String EXTRA_CONTACT_ID = "com.ixravio.careaware.sso.extra.CONTACT_ID";
    public static final String EXTRA_USER_NAME = "com.ixravio.careaware.sso.extra.USER_NAME";
    public static final String EXTRA_MILLENNIUM_USERNAME = "com.ixravio.careaware.sso.extra.MILLENNIUM_USERNAME";
    public static final String EXTRA_TENANT_ID = "com.ixravio.careaware.sso.extra.TENANT_ID";
    public static final String EXTRA_APP_VERSION = "com.ixravio.careaware.sso.extra.APP_VERSION";

    /** Told of every sign-in (the user) and sign-out (null). */
    public interface SSOUpdateListener {
        void onUserUpdate(@Nullable SSOAuth ssoAuth);
    }

    private final Context context;
    private volatile SSOUpdateListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String contactId = intent.getStringExtra(EXTRA_CONTACT_ID);
            SSOAuth ssoAuth = TextUtils.isEmpty(contactId) ? null : new SSOAuth(contactId,
                    intent.getStringExtra(EXTRA_USER_NAME), intent.getStringExtra(EXTRA_MILLENNIUM_USERNAME),
                    intent.getStringExtra(EXTRA_TENANT_ID), intent.getStringExtra(EXTRA_APP_VERSION));
            listener.onUserUpdate(ssoAuth);
        }
    };

    public SSOAuthManager(Context context) {
        this.context = context;
    }

    /**
     * Registers the listener for the companion app's announcements; it replaces any listener
     * registered before.
     */
    public synchronized void registerForSSOUpdates(SSOUpdateListener listener) {
        if (this.listener == null) {
            context.registerReceiver(receiver, new IntentFilter(ACTION_SSO_UPDATE));
        }
        this.listener = listener;
    }
}
