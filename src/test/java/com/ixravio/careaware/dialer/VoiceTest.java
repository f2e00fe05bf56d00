package com.ixravio.careaware.dialer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.counterpath.sdk.FarEnd;
import com.counterpath.sdk.SipPhone;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionDetails;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.SipConfigurationManager;
import com.ixravio.careaware.dialer.listener.VoiceUpdateListener;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallDirection;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.CallRecordState;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.model.CustomVoiceConfiguration;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.service.IVoiceService;
import com.ixravio.careaware.dialer.service.TelecomConnection;
import com.ixravio.careaware.dialer.service.VoiceServiceConnection;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathService;
import com.ixravio.careaware.dialer.utils.FileUtils;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.ixravio.ion.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls through the app's own classes as it joins them: VoiceManager, CounterPathConnection,
 * VoiceServiceConnection, the bound CounterPathService and the SIP SDK stand-in, whose far end
 * moves through FarEnd.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private static final String DOMAIN = "@sip.example.test";

    public static class BluetoothApp extends TestConnectApplication {
        @Override
        protected String extraConfig() {
            return ",\"enableBluetooth\":true";
        }
    }

    /** Statuses as the call screen hears of them. */
    private final List<CallStatus> heard = new ArrayList<>();
    /** Far-end conversations left open by earlier tests in this JVM. */
    private List<Integer> earlier;
    private ConnectMainActivity activity;

    /** The phone starts, but the licence server refuses the account's registration (the account handler's path). */
    @Test
    @Config(shadows = LicensedSdk.Phone.class)
    public void licenceRefusedAtRegistrationShows2105WithItsMessage() {
        activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        String message = activity.getString(R.string.counterpath_license_key_failure);
        ConnectDialerException exception = ConnectionManager.getInstance().getCurrentExceptionState();
        assertEquals(2105, exception.getErrorCode());
        assertEquals(message, exception.getNotificationMessage());
        assertEquals(message, ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }

    /** A call that the server ends with 403 (device no longer provisioned) signs the device out. */
    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void callEndedWith403ShowsTheAuthenticationError() {
        registered();
        dial("5101");
        FarEnd.remoteHangUp(handles().get(0), 403);
        idle();
        ConnectDialerException exception = ConnectionManager.getInstance().getCurrentExceptionState();
        assertEquals(2103, exception.getErrorCode());
        assertEquals(activity.getString(R.string.counterpath_authentication_error), exception.getNotificationMessage());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void outgoingCallRingsIsAnsweredAndWritesHistory() throws Exception {
        registered();
        Call call = dial("5101");
        assertEquals(List.of(CallStatus.UN_ESTABLISHED, CallStatus.RINGING, CallStatus.ESTABLISHED),
                heard.stream().distinct().collect(Collectors.toList()));
        CallRecord record = CallHistoryDAO.getInstance().fetchLatestCallRecord().get(5, TimeUnit.SECONDS);
        assertEquals(call.getCallUuid(), record.getCallUUID());
        assertEquals("5101" + DOMAIN, record.getSipAddress());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void incomingCallRingsAndIsAnswered() throws Exception {
        VoiceManager voice = registered();
        Call call = ring("call-1", "master-1");
        assertEquals("master-1", call.getMasterCallUuid());

        assertTrue(voice.acceptCall(call));
        idle();
        assertEquals(CallStatus.ESTABLISHED, call.getCallStatus());
        assertEquals(CallRecordState.INCOMING_ANSWERED, history(call).getCallRecordState());
    }

    /** The decline reaches the far end, and the call-ended update turns the history row to declined. */
    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void declinedCallEndsAndHistoryRecordsItDeclined() throws Exception {
        VoiceManager voice = registered();
        Call call = ring("call-2", "master-2");
        assertEquals(CallRecordState.INCOMING_MISSED, history(call).getCallRecordState());

        voice.endCall(call, CallStatus.DECLINED);
        idle();
        assertEquals(List.of(), handles());
        assertEquals(CallStatus.DECLINED, call.getCallStatus());
        assertEquals(CallRecordState.INCOMING_DECLINED, history(call).getCallRecordState());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void hangUpHereOrAtTheFarEndEndsTheCall() {
        VoiceManager voice = registered();
        Call local = dial("5101");
        voice.endCall(local, CallStatus.HANG_UP_BY_SELF);
        idleFor(1);
        assertEquals(List.of(), handles());
        assertEquals(CallStatus.HANG_UP_BY_SELF, local.getCallStatus());
        assertEquals(List.of(), voice.getActiveCalls());

        Call remote = dial("5102");
        FarEnd.remoteHangUp(handles().get(0));
        idleFor(1);
        assertEquals(CallStatus.HANG_UP_BY_OTHER_PARTY, remote.getCallStatus());
        assertEquals(List.of(), voice.getActiveCalls());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void holdAndResume() {
        VoiceManager voice = registered();
        Call call = dial("5101");
        int handle = handles().get(0);

        voice.toggleHoldCall(call, false);
        idle();
        assertTrue(FarEnd.isOnHold(handle));
        assertEquals(CallStatus.ON_HOLD, call.getCallStatus());

        voice.toggleHoldCall(call, false);
        idle();
        assertFalse(FarEnd.isOnHold(handle));
        assertEquals(CallStatus.ESTABLISHED, call.getCallStatus());
    }

    /** Mute and speaker reach the audio engine during a call, and the call's end restores them. */
    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void muteAndSpeakerDuringACall() {
        VoiceManager voice = registered();
        Call call = dial("5101");

        assertTrue(voice.setMicrophoneMute(true));
        voice.toggleSpeakerphone();
        idle();
        assertTrue(FarEnd.isMicMuted());
        assertEquals(2, FarEnd.captureDevice());

        voice.endCall(call, CallStatus.HANG_UP_BY_SELF);
        idleFor(1);
        assertFalse(FarEnd.isMicMuted());
        assertEquals(1, FarEnd.captureDevice());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void keypadSendsDtmfTones() {
        VoiceManager voice = registered();
        Call call = dial("5101");
        voice.sendDTMFTone(call, KeyEvent.KEYCODE_5, false);
        voice.sendDTMFTone(call, KeyEvent.KEYCODE_STAR, false);
        voice.sendDTMFTone(call, KeyEvent.KEYCODE_POUND, false);
        idle();
        assertEquals(List.of(5, 10, 11), FarEnd.dtmfTones(handles().get(0)));
    }

    /** Transfer, a second call to the target, then complete: the first call goes to the second's party. */
    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void attendedTransfer() {
        VoiceManager voice = registered();
        Call source = dial("5101");
        int sourceHandle = handles().get(0);
        voice.initiateCallTransfer(activity);
        idle();
        assertEquals(CallStatus.ON_HOLD, source.getCallStatus());
        Call destination = dial("5102");
        assertEquals(source.getMasterCallUuid(), destination.getMasterCallUuid());

        voice.completeTransfer();
        idle();
        assertEquals("sip:5102" + DOMAIN, FarEnd.transferTarget(sourceHandle));
        assertEquals(List.of(), handles());
        assertEquals(CallStatus.TRANSFERRED_REMOTELY, source.getCallStatus());
        assertEquals(CallStatus.TRANSFERRED_BY_SELF, destination.getCallStatus());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void blindTransfer() {
        VoiceManager voice = registered();
        Call source = dial("5101");
        int sourceHandle = handles().get(0);
        voice.initiateCallTransfer(activity);

        assertTrue(voice.blindTransfer(new SipAddress("5102").getSipAddress()));
        idle();
        assertEquals("sip:5102" + DOMAIN, FarEnd.transferTarget(sourceHandle));
        assertEquals(CallStatus.TRANSFERRED_REMOTELY, source.getCallStatus());
    }

    /**
     * With Bluetooth enabled the incoming call is added to Telecom; the test plays the system's part
     * of creating its connection. The headset's answer and hang-up then reach the call.
     */
    @Test
    @Config(application = BluetoothApp.class, shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void bluetoothHeadsetAnswersAndHangsUpThroughTelecom() {
        registered();
        Call call = ring("call-3", "master-3");
        TelecomManager telecom = (TelecomManager) ConnectApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
        TelecomConnection connection = (TelecomConnection) shadowOf(telecom)
                .allowIncomingCall(shadowOf(telecom).getOnlyIncomingCall());
        assertSame(connection, call.getTelecomConnection());

        connection.onAnswer();
        idle();
        assertEquals(CallStatus.ESTABLISHED, call.getCallStatus());

        connection.onDisconnect();
        idle();
        assertEquals(CallStatus.HANG_UP_BY_SELF, call.getCallStatus());
        assertEquals(List.of(), handles());
    }

    /** Starts the app behind the licence and listens to the voice manager as the call screen does. */
    private VoiceManager registered() {
        activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        earlier = FarEnd.activeHandles();
        VoiceManager voice = ConnectApplication.getInstance().getVoiceManager();
        voice.setVoiceUpdateListener(new VoiceUpdateListener() {
            @Override
            public void onIncomingCall(Call call) {
            }

            @Override
            public void onCallTermination(Call call) {
            }

            @Override
            public void onActiveCallStatusChange(Call call) {
                heard.add(call.getCallStatus());
            }
        });
        return voice;
    }

    /** Dials as the dialer does from the keypad; the far end answers. */
    private Call dial(String number) {
        VoiceManager voice = ConnectApplication.getInstance().getVoiceManager();
        assertTrue(voice.makeCall(new SipAddress(number).getSipAddress(), "", null, CallAction.KEYPAD, null, null));
        Call call = voice.getCallList().stream().filter(c -> c.getSipAddress().startsWith(number)).findFirst().get();
        idle();
        assertEquals(CallStatus.ESTABLISHED, call.getCallStatus());
        return call;
    }

    /** The far end (5101) calls. */
    private Call ring(String callId, String masterCallUuid) {
        FarEnd.incomingCall("sip:5101" + DOMAIN, "Jordan Lee, RN", callId, masterCallUuid);
        idle();
        Call call = ConnectApplication.getInstance().getVoiceManager().getCurrentActiveCallById(callId);
        assertEquals(CallStatus.RINGING, call.getCallStatus());
        return call;
    }

    /** The call's history row, once the history thread has written what came before. */
    private static CallRecord history(Call call) throws Exception {
        CallHistoryDAO dao = CallHistoryDAO.getInstance();
        dao.fetchLatestCallRecord().get(5, TimeUnit.SECONDS);
        List<CallRecord> records = new ArrayList<>();
        dao.setCallHistoryDataChangeListener(records::addAll);
        idle();
        return records.stream().filter(r -> call.getCallUuid().equals(r.getCallUUID())).findFirst().get();
    }

    /** This test's far-end conversations not yet ended, oldest first. */
    private List<Integer> handles() {
        List<Integer> handles = FarEnd.activeHandles();
        handles.removeAll(earlier);
        return handles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper past the voice manager's cleanup of an ended call. */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A gain mode written "FIXED" is the fixed mode on a device set to Turkish as well. */
    @Test
    public void upperCaseFixedGainModeAppliesInTurkish() {
        TestConnectApplication.awaitLogin();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            SipConfigurationManager.reset();
            SipConfigurationManager sip = SipConfigurationManager.getInstance(ConnectApplication.getInstance());
            sip.updateSipConfigFile(new CustomVoiceConfiguration(Map.of("micGainMode", "FIXED", "speakerGainMode", "FIXED")));
            assertEquals(Integer.valueOf(3), sip.getMicGainMode());
            assertEquals(Integer.valueOf(3), sip.getSpeakerGainMode());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * A subscribe that fails makes the commands report the error instead of waiting; a later
     * connection (the service restarted) takes the commands from then on.
     */
    @Test
    public void commandsGoToTheLatestConnectionAndFailWhenSubscribeFails() {
        List<String> received = new ArrayList<>();
        VoiceServiceConnection connection = new VoiceServiceConnection(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                return true;
            }
        }, CounterPathService.class, msg -> true);
        connection.onServiceConnected(null, service("first", received, true));
        connection.setAudioDevice(1);
        assertTrue(Logger.getLogs(Log.ERROR).stream().anyMatch(log -> log.contains("Error retrieving service future.")));

        connection.onServiceConnected(null, service("second", received, false));
        connection.onServiceConnected(null, service("third", received, false));
        connection.setAudioDevice(2);
        assertEquals(List.of("first subscribe", "second subscribe", "third subscribe", "third setAudioDevice 2"), received);
    }

    /**
     * A login right after a logout, before the old phone's teardown has run, gets a phone of its
     * own and its own recording choice; a blind transfer of a call the service no longer has does
     * nothing.
     */
    @Test
    @Config(application = StartTest.NoConfigApp.class, shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void loginRightAfterLogoutKeepsItsPhoneAndItsRecordingChoice() throws Exception {
        IVoiceService service = (IVoiceService) Robolectric.buildService(CounterPathService.class).create().get().onBind(null);
        service.login(details(true));
        service.logout();
        service.login(details(false));
        idle();
        SipPhone phone = ReflectionHelpers.getStaticField(FarEnd.class, "phone");
        assertFalse(((List<?>) ReflectionHelpers.getField(phone, "handlers")).isEmpty());

        service.makeCall(new Call.Builder("5101", "call-5", CallDirection.OUTGOING).build(), null, null, null);
        idle();
        assertFalse(FileUtils.getFileHandle(RuntimeEnvironment.getApplication(), "recorded_calls/rec_call-5.wav", false).exists());

        List<Integer> handles = FarEnd.activeHandles();
        service.blindTransfer(new Call.Builder("5102", "call-6", CallDirection.OUTGOING).build(), "5103");
        assertNull(FarEnd.transferTarget(handles.get(handles.size() - 1)));
    }

    /** A header value with a colon in it (here the ids) is kept whole. */
    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void incomingCallIdsWithAColonAreKeptWhole() {
        registered();
        Call call = ring("call:4", "urn:master:4");
        assertEquals("urn:master:4", call.getMasterCallUuid());
    }

    /** A second call dialed with extension digits sends its own digits once it is answered. */
    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void eachCallSendsItsOwnExtensionDigits() throws Exception {
        VoiceManager voice = registered();
        assertTrue(voice.makeCall(new SipAddress("5101,1").getSipAddress(), "", null, CallAction.KEYPAD, null, null));
        idle();
        assertEquals(List.of(1), tones(handles().get(0)));
        assertTrue(voice.makeCall(new SipAddress("5102,2").getSipAddress(), "", null, CallAction.KEYPAD, null, null));
        idle();
        assertEquals(List.of(2), tones(handles().get(1)));
    }

    /** The DTMF tones the far end has heard in the conversation, once some have come (at most 10 s). */
    private static List<Integer> tones(int handle) throws InterruptedException {
        for (int i = 0; i < 100 && FarEnd.dtmfTones(handle).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return FarEnd.dtmfTones(handle);
    }

    /** Login details with or without call recording, for the stand-in server's domain. */
    private static ConnectionDetails details(boolean recordCalls) {
        return new ConnectionDetails.Builder("5100", "secret", "sip.example.test", "sip.example.test", "contact-1",
                "5100", "Nurse station", "Test").setShouldRecordCalls(recordCalls).build();
    }

    /** A service binder that records the commands it gets; its subscribe may fail as a dead service's does. */
    private static IBinder service(String name, List<String> received, boolean subscribeFails) {
        return (IBinder) Proxy.newProxyInstance(VoiceTest.class.getClassLoader(),
                new Class<?>[] {IBinder.class, IVoiceService.class}, (proxy, method, args) -> {
                    received.add(name + " " + method.getName() + (method.getName().equals("setAudioDevice") ? " " + args[0] : ""));
                    if (subscribeFails && method.getName().equals("subscribe")) {
                        throw new DeadObjectException();
                    }
                    return null;
                });
    }

    /**
     * A history row stored without a call id matches the call's record by start and number, in
     * hash-based collections too; a call still in early media when it ends was missed.
     */
    @Test
    public void historyRecordsMatchAlikeAndUnansweredEarlyMediaIsMissed() {
        Date start = new Date();
        CallRecord withId = new CallRecord("5101" + DOMAIN, "Jordan Lee, RN", start, new Date(),
                CallRecordState.INCOMING_ANSWERED, "call-4", null, null);
        CallRecord withoutId = new CallRecord("5101" + DOMAIN, "Jordan Lee, RN", start, new Date(),
                CallRecordState.INCOMING_ANSWERED, null, null, null);
        assertEquals(withId, withoutId);
        assertEquals(withId.hashCode(), withoutId.hashCode());

        Call call = new Call.Builder("5101" + DOMAIN, "call-5", CallDirection.INCOMING)
                .withCallStatus(CallStatus.RINGING).withCallStatus(CallStatus.EARLY_MEDIA).build();
        assertEquals(CallRecordState.INCOMING_MISSED, new CallRecord(call).getCallRecordState());
    }
}
