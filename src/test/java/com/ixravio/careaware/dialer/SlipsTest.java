/*
 * Checks, one test per case, that settings and call handling reach the code that acts on them: the
 * request timeout, the server's login retry delay, checkpoint upload after a restart, DTMF after a
 * pause, call ranking with a third call, the update check interval and the call intent handoff.
 * Most tests start ConnectMainActivity and wait for the start-up login. The call tests add the
 * licensed SDK shadows and use FarEnd to place incoming calls and to read the tones sent. Helpers
 * at the end answer calls and poll the main looper with a 10 s limit.
 */
package com.ixravio.careaware.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.counterpath.sdk.FarEnd;
import com.ixravio.careaware.dialer.activity.CallBroadcastReceiverActivity;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.activity.ConnectVoiceUpdateManager;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.reporting.ConnectCheckpointService;
import com.ixravio.careaware.dialer.request.RequestUtil;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.ixravio.ion.operations.CheckpointLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Slips that compiled but broke a job (issue 10), each through the job it broke. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    /**
     * Lowers the request timeout in the config text from 10 to 7 seconds.
     */
    public static class SevenSecondTimeoutApp extends TestConnectApplication {
        @Override
        protected String config() {
            // The replace needs the exact text "httpRequestTimeoutSec":10 with no spaces; if the
            // base config is written any other way it comes back unchanged and the test below sees
            // 10 s.
            return super.config().replace("\"httpRequestTimeoutSec\":10", "\"httpRequestTimeoutSec\":7");
        }
    }

    /** The device whose server voice configuration gives loginRetryDelay "30"; config.json defers with -1. */
    public static class ServerRetryDelayApp extends TestConnectApplication {
        @Override
        protected String deviceId() {
            return "R58M12ABCDE";
        }

        @Override
        protected String extraConfig() {
            // The leading comma lets this fragment be added after the last field of the config
            // object.
            return ",\"loginRetryDelay\":-1";
        }
    }

    @Test
    @Config(application = SevenSecondTimeoutApp.class)
    public void configTimeoutReachesRequestsAsSeconds() {
        // A thread-safe list, because the queue's finish callbacks and the test's reads need not
        // run on the same thread.
        List<Integer> timeouts = new CopyOnWriteArrayList<>();
        // Records each finished request's timeout in milliseconds, the unit the request queue
        // uses.
        ConnectApplication.getInstance().getRequestQueue().addRequestFinishedListener(
                request -> timeouts.add(request.getTimeoutMs()));
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        assertFalse(timeouts.isEmpty());
        // The first login request carries 7 s × 1000 = 7000 ms, which shows that the seconds from
        // config are converted before they reach the request.
        assertEquals(7000, (int) timeouts.get(0));
    }

    @Test
    @Config(application = ServerRetryDelayApp.class)
    public void serverVoiceConfigurationApplies() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        // The server's "30" for this device replaces the -1 from config, giving 30.
        assertEquals(30, ConnectionManager.getInstance().getLoginRetryDelay());
    }

    @Test
    public void checkpointsGoToTheEndpointAfterRestart() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        // The next start's config has no logging URL, so only the stored one is left.
        RequestUtil.setHostAndPort(TestConnectApplication.server().getBaseUrl(), null);

        CheckpointLogger.logEvent(ConnectApplication.getInstance(), "SLIPS_AFTER_RESTART");
        // Starting the service with start id 1 makes it send the logged checkpoints, and these
        // must go to the stored URL, since the config now has none.
        Robolectric.buildService(ConnectCheckpointService.class).create().startCommand(0, 1);
        // Polls until the server's collected reports contain the event name, giving up after 10 s.
        assertTrue(await(() -> TestConnectApplication.server().getCheckpointReports().toString().contains("SLIPS_AFTER_RESTART")));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void starAndPoundAfterPauseAreSentAsDtmf() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        // The number dials 5101; the comma is a pause, after which the *, 1 and # keys are sent as
        // tones.
        assertTrue(voiceManager().makeCall("5101,*1#", "Jordan Lee, RN", null, CallAction.KEYPAD, null, null));
        // Idling once lets the call be placed so its handle is in the active list; the newest call
        // is the last entry.
        shadowOf(Looper.getMainLooper()).idle();
        int handle = FarEnd.activeHandles().get(FarEnd.activeHandles().size() - 1);

        await(() -> FarEnd.dtmfTones(handle).size() >= 3);
        // In the usual DTMF event numbering * is 10 and # is 11, so the sent sequence is 10, 1,
        // 11.
        assertEquals(Arrays.asList(10, 1, 11), FarEnd.dtmfTones(handle));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void ringingThirdCallKeepsEarlierCurrentCall() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        // Call ids "aA" and "bb" share the call map's first bucket, so the new call is ranked after them.
        FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "aA", null);
        // Each incoming call is answered before the next one arrives, so both are active when the
        // third is dialled.
        answer("aA");
        FarEnd.incomingCall("sip:5201@sip.example.test", "Sam Patel, RN", "bb", null);
        answer("bb");
        assertTrue(voiceManager().makeCall("5900", "Rapid Response Team", null, CallAction.KEYPAD, null, null));
        // The far end rings before it answers: stop while the new call rings.
        for (int i = 0; i < 100 && voiceManager().getPrimaryActiveCall().getCallStatus() != CallStatus.RINGING; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertEquals(CallStatus.RINGING, voiceManager().getPrimaryActiveCall().getCallStatus());
        // Dialling a third call makes it primary, while bb, the most recently answered call, stays
        // secondary.
        assertEquals("bb", voiceManager().getSecondaryActiveCall().getCallUuid());
    }

    @Test
    public void firstUpdateTierLastsThirtyDays() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        // The preference file that the update manager reads and writes.
        SharedPreferences preferences = activity.getSharedPreferences("com.ixravio.careaware.dialer", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastCheck = now - TimeUnit.HOURS.toMillis(4);
        // An update known for 25 days with a check 4 hours ago falls inside the thirty-day first
        // tier, where no new check is due.
        preferences.edit().putLong("update_available_date", now - TimeUnit.DAYS.toMillis(25))
                .putLong("last_update_check", lastCheck).commit();

        ConnectVoiceUpdateManager.getInstance(activity).triggerAppUpdateCheckIfNecessary(activity, null);
        // An unchanged last_update_check shows that the check was skipped.
        assertEquals(lastCheck, preferences.getLong("last_update_check", 0L));

        // At 31 days the first tier is over, so the same call runs a check and stamps
        // last_update_check with a time no earlier than now.
        preferences.edit().putLong("update_available_date", now - TimeUnit.DAYS.toMillis(31)).commit();
        ConnectVoiceUpdateManager.getInstance(activity).triggerAppUpdateCheckIfNecessary(activity, null);
        assertTrue(preferences.getLong("last_update_check", 0L) >= now);
    }

    @Test
    public void appSwitchRequestIsHandledOnce() {
        Intent request = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5101"));
        CallBroadcastReceiverActivity activity =
                Robolectric.buildActivity(CallBroadcastReceiverActivity.class, request).setup().get();

        // The first activity started must be the dialer, given the bare number from the tel URI,
        // and the receiving activity must finish itself.
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals("5101", dialer.getStringExtra(DialerActivity.EXTRA_SIP_ADDRESS));
        assertTrue(activity.isFinishing());
    }

    private static VoiceManager voiceManager() {
        return ConnectApplication.getInstance().getVoiceManager();
    }

    /** Accepts the ringing call with that call id as the user would, and waits until it is answered. */
    private static void answer(String callId) {
        // Idles first so that the incoming call is in the call list; only the call whose id
        // matches is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        for (Call call : voiceManager().getCallList()) {
            if (call.getCallUuid().equals(callId)) {
                assertTrue(voiceManager().acceptCall(call));
            }
        }
        // Idles again so the accept is processed before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s; returns whether it holds. */
    private static boolean await(BooleanSupplier condition) {
        // Uses a wall-clock deadline of 10 s; each pass idles the main looper and then sleeps 50
        // ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition that came true on the last pass still
        // counts.
        return condition.getAsBoolean();
    }
}
