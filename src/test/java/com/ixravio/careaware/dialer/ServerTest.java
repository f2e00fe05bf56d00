/*
 * Drives the app's server requests end to end under Robolectric against the test server that
 * TestConnectApplication provides, and checks what the app makes of each answer: directory
 * lookups, emergency contacts, a failed sign-in and an interrupted request. Answers arrive on the
 * main looper, so each test keeps idling that looper, through await or its own poll, until the
 * result is there. Every test first waits for the start-up login, because the requests rely on the
 * session it sets up.
 */
package com.ixravio.careaware.dialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.model.contact.EmergencyContactResponse;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.ixravio.ion.request.CernRequest;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's requests to the calling server and what it makes of the answers. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /** The second device of the server's data: provisioned, without emergency contacts. */
    public static class HallwayPhoneApp extends TestConnectApplication {
        /**
         * Gives a second device id, so login reads that device's record, which the test below
         * expects to have extension 5102.
         */
        @Override
        protected String deviceId() {
            return "R58M12ABCDE";
        }
    }

    /** Runs the main looper (where Volley delivers) until the future is done, for at most 10 s. */
    private static <T> T await(Future<T> future) throws Exception {
        // 200 passes with a 50 ms sleep give the 10 s limit; each pass idles the main looper
        // first, so a response posted there is delivered before the next isDone check.
        for (int i = 0; i < 200 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Once the future is done, get returns the value at once or rethrows the request's failure
        // inside an ExecutionException.
        return future.get();
    }

    @Test
    public void directoryGivesNameOfKnownExtensionAndNothingForUnknown() throws Exception {
        TestConnectApplication.awaitLogin();
        // Clearing the per-user cache makes both lookups go to the server rather than being
        // answered from cached entries.
        RequestCache.clearUserCache();
        // Both requests are issued before either is awaited, so the two lookups are in flight at
        // the same time.
        ListenableFuture<DirectorySearchResponse> known = RequestCache.getUserInfo(new SipAddress("5101", "sip.example.test"));
        ListenableFuture<DirectorySearchResponse> unknown = RequestCache.getUserInfo(new SipAddress("5555", "sip.example.test"));
        assertEquals("Jordan Lee, RN", await(known).getDisplay());
        // An extension the directory does not know completes with null rather than failing.
        assertNull(await(unknown));
    }

    @Test
    @Config(application = HallwayPhoneApp.class)
    public void deviceWithoutEmergencyContactsGetsNone() throws Exception {
        TestConnectApplication.awaitLogin();
        // The extension comes from the device record that HallwayPhoneApp's id selects.
        assertEquals("5102", ConnectionUtils.getExtensionNumber());
        // No emergency contacts: the server answers 204 and the speed dial gets none.
        assertNull(await(RequestCache.getEmergencyContacts(true)));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void signInOfUnknownPersonShowsServerErrorAndAssociatesNoOne() throws Exception {
        TestConnectApplication.awaitLogin();
        Context app = RuntimeEnvironment.getApplication();
        // A sign-in broadcast for a contact id the server does not know, carrying no username
        // extra.
        app.sendBroadcast(new Intent(SSOAuthManager.ACTION_SSO_UPDATE)
                .putExtra(SSOAuthManager.EXTRA_CONTACT_ID, "P-9999")
                .putExtra(SSOAuthManager.EXTRA_USER_NAME, "Unknown Person"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = null;
        // Polls up to 200 times, 50 ms apart, rescanning every posted notification on each pass
        // until one text mentions the failed sign-in.
        for (int i = 0; i < 200 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && text.toString().contains("sign-in failed")) {
                    shown = text.toString();
                }
            }
        }
        assertEquals("Calls cannot be forwarded to you: sign-in failed (error 3001).", shown);
        // After the failed sign-in no user name is kept, and the server's session map, whose
        // values are contact ids, holds no entry for P-9999.
        assertNull(ConnectionManager.getInstance().getSsoUserName());
        assertTrue(!TestConnectApplication.server().getSessions().containsValue("P-9999"));
    }

    @Test
    public void interruptedEmergencyContactRequestStillCompletes() throws Exception {
        TestConnectApplication.awaitLogin();
        ListenableFuture<EmergencyContactResponse> contacts = RequestCache.getEmergencyContacts(true);
        // The request is still in flight: its answer is delivered on the main looper, not yet run.
        ConnectApplication.getInstance().getRequestQueue().cancelAll(request -> {
            if (request.getUrl().contains("emergency")) {
                ((CernRequest<?>) request).getCernResponseListener().onRequestInterrupted((CernRequest<?>) request);
            }
            return false;
        });
        // The interrupt alone must complete the future, since the answer itself has not yet been
        // delivered.
        assertTrue(contacts.isDone());
    }
}
