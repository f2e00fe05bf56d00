/*
 * Drives the app's screens under Robolectric with the LicensedSdk shadows. Tests build activities,
 * click keypad and call buttons, swipe the accept/reject slider and follow notifications, then
 * check what FarEnd recorded, the call history and the text on screen. Most tests sign in first by
 * building the main screen and waiting for login. settle then moves the main looper's clock and
 * sleeps, so app threads and the stub server can answer. FarEnd keeps calls for the life of the
 * JVM, so the handles active before each test are noted and calls() leaves them out. Screens the
 * app starts are taken from the app's started-activity queue by open and built with that intent.
 */
package com.ixravio.careaware.dialer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.ixravio.careaware.dialer.activity.AccountActivity;
import com.ixravio.careaware.dialer.activity.CallActivity;
import com.ixravio.careaware.dialer.activity.CallBroadcastReceiverActivity;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.adapters.InCallInformationAdapter;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.view.CallAcceptRejectLayout;
import com.ixravio.careaware.dialer.view.CallKeypad;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as a person uses them, behind the licence: the keypad, the call screen, the
 * notifications' actions, the account screen and the app switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
public class ScreensTest {

    /** Calls of the far end left from earlier tests (the stand-in lives as long as the JVM). */
    private List<Integer> earlierCalls;

    @Before
    public void noteEarlierCalls() {
        // Noted before every test so calls() can subtract calls that an earlier test left active.
        earlierCalls = FarEnd.activeHandles();
    }

    @Test
    public void typedNumberOfKnownExtensionShowsNameAndDialsToCallScreen() {
        signIn();
        // buildIntent gives the dialer's usual launch intent; setup runs the activity through
        // create, start and resume and makes it visible.
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        type(dialer, "5101");
        // The name lookup runs off the main thread against the stub directory, so the test waits
        // 1500 ms before reading it.
        settle(1500);
        assertEquals("Jordan Lee, RN", text(dialer, R.id.contact_name_view));

        press(dialer, R.id.keypad_button_dial);
        settle(500);
        // Dialling makes the app start the call screen; open takes that intent from the queue and
        // builds the screen.
        CallActivity call = open(CallActivity.class);
        // calls() counts only this test's handles, so one entry means exactly one new far-end call
        // went out.
        assertEquals(1, calls().size());
        assertEquals("Jordan Lee, RN", text(call, R.id.txt_caller_id));
    }

    @Test
    public void keypadDeleteRemovesTheLastDigitAndLongPressClears() {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        type(dialer, "5101");
        settle(100);
        // The delete key removes the last digit: 5101 becomes 510, in both the keypad's number and
        // the text field.
        press(dialer, R.id.keypad_button_del);
        settle(100);
        assertEquals("510", number(dialer));
        assertEquals("510", text(dialer, R.id.dialer_text));
        // A long press on the same key clears the whole number.
        dialer.findViewById(R.id.keypad_button_del).performLongClick();
        settle(100);
        assertEquals("", text(dialer, R.id.dialer_text));
    }

    @Test
    public void incomingCallShowsSliderAndAcceptingShowsInCallView() {
        signIn();
        // The far end offers a call; the app is expected to post a notification with a full-screen
        // intent, which the helper opens.
        FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        CallActivity call = openFromIncomingNotification();
        assertEquals(View.VISIBLE, call.findViewById(R.id.accept_reject_call).getVisibility());
        assertEquals("Jordan Lee, RN", text(call, R.id.txt_caller_name_incoming_call));

        // A rightward drag of 2000, well past the slider's end, answers the call and swaps the
        // slider for the in-call view.
        swipe(call.findViewById(R.id.answer_call), 2000);
        assertEquals(View.GONE, call.findViewById(R.id.accept_reject_call).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.in_call_information).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.end_call).getVisibility());
        assertEquals("Jordan Lee, RN", text(call, R.id.txt_caller_id));
    }

    @Test
    public void decliningAnIncomingCallEndsIt() {
        signIn();
        FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        CallActivity call = openFromIncomingNotification();

        // Dragging the decline handle left by the same distance ends the call at once. The screen
        // closes only after a delay, hence the settle before checking isFinishing.
        swipe(call.findViewById(R.id.decline_call), -2000);
        assertTrue(calls().isEmpty());
        settle(1500);
        assertTrue(call.isFinishing());
    }

    @Test
    public void muteSpeakerHoldAndKeypadReachTheFarEnd() {
        signIn();
        int handle = FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        CallActivity call = openFromIncomingNotification();
        swipe(call.findViewById(R.id.answer_call), 2000);

        // press idles after the click, so the mute request has reached FarEnd before the check.
        press(call, R.id.call_options_mute);
        assertTrue(FarEnd.isMicMuted());
        press(call, R.id.call_options_speaker);
        settle(200);
        // The speaker button switches FarEnd's capture device; the value is compared as FarEnd
        // reports it.
        assertEquals(2, FarEnd.captureDevice());
        // The keypad button opens the in-call keypad before its keys are pressed. The tones FarEnd
        // records for the call's handle follow the order of the keys.
        press(call, R.id.call_options_keypad, R.id.keypad_button_5, R.id.keypad_button_pound);
        settle(200);
        assertEquals(Arrays.asList(5, 11), FarEnd.dtmfTones(handle));
        press(call, R.id.call_options_hold);
        settle(200);
        assertTrue(FarEnd.isOnHold(handle));
    }

    @Test
    public void endCallClosesTheScreenWritesHistoryAndDialOnEmptyKeypadRedials() throws Exception {
        signIn();
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        type(dialer, "5101");
        press(dialer, R.id.keypad_button_dial);
        CallActivity call = open(CallActivity.class);
        settle(500);

        // Ending the call removes it from the far end at once, while the screen finishes and the
        // history row is written later.
        press(call, R.id.end_call);
        assertTrue(calls().isEmpty());
        settle(1500);
        assertTrue(call.isFinishing());
        // fetchLatestCallRecord gives a Future, and waiting up to 5 s covers its background write.
        CallRecord row = CallHistoryDAO.getInstance().fetchLatestCallRecord().get(5, TimeUnit.SECONDS);
        assertEquals("5101@sip.example.test", row.getSipAddress());
        assertNotNull(row.getCallEndTime());

        DialerActivity again = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        settle(300);
        // With nothing typed, pressing dial puts the number of the latest call, 5101, on the
        // keypad.
        press(again, R.id.keypad_button_dial);
        settle(300);
        assertEquals("5101", number(again));
    }

    @Test
    public void speedDialTileOpensDialerThatDialsItsNumber() {
        ConnectMainActivity main = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        settle(500);
        // The tile is found by its text after login and a settle, which gives the list time to
        // fill; clicking its row opens the dialer.
        itemWithText(main.getWindow().getDecorView(), "Rapid Response Team").performClick();
        DialerActivity dialer = open(DialerActivity.class);
        settle(300);
        // The tile's number is placed on the keypad, and dialling adds the app's SIP domain, as
        // the next assertion shows.
        assertEquals("5900", number(dialer));

        press(dialer, R.id.keypad_button_dial);
        settle(300);
        assertEquals(1, calls().size());
        assertEquals("5900@sip.example.test", voice().getPrimaryActiveCall().getSipAddress());
    }

    @Test
    public void missedCallNotificationCallBackOpensDialerWithTheNumber() {
        signIn();
        int handle = FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        settle(300);
        // The far end hangs up before the call is answered, which leaves a missed call whose
        // notification carries a Call back action.
        FarEnd.remoteHangUp(handle);
        settle(1500);
        Notification missed = notification(ScreensTest::hasCallBack);
        // The action's PendingIntent is not sent; its saved intent builds the dialer directly,
        // just as tapping the action would.
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, callBack).setup().get();
        settle(300);
        assertEquals("5101", number(dialer));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the dialer through the action must also remove the missed-call notification.
        assertFalse(shadowOf(manager).getAllNotifications().stream().anyMatch(ScreensTest::hasCallBack));
    }

    @Test
    public void accountScreenShowsTheProvisionedDevice() {
        ConnectMainActivity main = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        // The SSO update broadcast supplies the user fields shown on the account screen; the
        // device fields are expected to come from provisioning.
        app().sendBroadcast(new Intent(SSOAuthManager.ACTION_SSO_UPDATE)
                .putExtra(SSOAuthManager.EXTRA_CONTACT_ID, "P-1001")
                .putExtra(SSOAuthManager.EXTRA_USER_NAME, "Jordan Lee, RN")
                .putExtra(SSOAuthManager.EXTRA_MILLENNIUM_USERNAME, "jlee"));
        settle(1000);
        // Opens the account screen through the main screen's menu, which starts it for open to
        // pick up.
        shadowOf(main).clickMenuItem(R.id.account);
        AccountActivity account = open(AccountActivity.class);
        assertEquals("4 West Nurse Station Phone", text(account, R.id.device_name));
        assertEquals("4101", text(account, R.id.device_extension));
        assertEquals("4 West", text(account, R.id.device_location));
        assertEquals(TestConnectApplication.DEVICE_ID, text(account, R.id.device_id));
        assertEquals("sip.example.test", text(account, R.id.device_domain));
        assertEquals("D-40001", text(account, R.id.ibus_device_id));
        assertEquals("Jordan Lee, RN", text(account, R.id.display_name));
        assertEquals("jlee", text(account, R.id.username));
        assertEquals("5101", text(account, R.id.user_extension));
        assertEquals("P-1001", text(account, R.id.ibus_user_id));
    }

    @Test
    public void appSwitchIntentOpensDialerWithItsNumber() {
        signIn();
        // The tel: URI holds the outside-line prefix 9 before the extension. With the prefix given
        // in the extra, the dialer is expected to show only 5101.
        Intent request = new Intent(Intent.ACTION_CALL, Uri.parse("tel:9-5101"))
                .putExtra("externalPrefix", "9")
                .putExtra("sipDomain", "sip.example.test");
        // This screen hands the number on by starting the dialer, which open then builds.
        Robolectric.buildActivity(CallBroadcastReceiverActivity.class, request).setup();
        DialerActivity dialer = open(DialerActivity.class);
        settle(300);
        assertEquals("5101", number(dialer));
    }

    @Test
    public void everyScreenOpens() throws Exception {
        signIn();
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo activity : info.activities) {
            // The ion library's screens are opened with their extras by the library's own tests.
            if (activity.name.startsWith(app().getPackageName())) {
                // Each screen is set up without extras, and any exception it throws fails the
                // test.
                Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class)).setup();
            }
        }
    }

    // --- helpers ---

    /** The far end's calls of this test that have not ended. */
    private List<Integer> calls() {
        // Handles still active, minus those noted before the test. For example, active [3, 7] with
        // earlier [3] leaves [7].
        List<Integer> calls = FarEnd.activeHandles();
        calls.removeAll(earlierCalls);
        return calls;
    }

    private static VoiceManager voice() {
        return ConnectApplication.getInstance().getVoiceManager();
    }

    // Indexed by digit value, so DIGIT_KEYS[d] is the key for digit d.
    private static final int[] DIGIT_KEYS = {R.id.keypad_button_0, R.id.keypad_button_1, R.id.keypad_button_2,
            R.id.keypad_button_3, R.id.keypad_button_4, R.id.keypad_button_5, R.id.keypad_button_6,
            R.id.keypad_button_7, R.id.keypad_button_8, R.id.keypad_button_9};

    /** Presses the keypad's digit keys of the number. */
    private static void type(Activity activity, String number) {
        for (char digit : number.toCharArray()) {
            // digit - '0' turns the char into its index, for example '5' into 5; only the
            // characters 0 to 9 map into the array.
            press(activity, DIGIT_KEYS[digit - '0']);
        }
    }

    /** The incoming-call notification's full-screen intent opens the call screen. */
    private static CallActivity openFromIncomingNotification() {
        // Gives the app time to post the notification after FarEnd offers the call.
        settle(300);
        // The incoming-call notification is picked as the one that has a full-screen intent.
        Notification incoming = notification(n -> n.fullScreenIntent != null);
        Intent intent = shadowOf(incoming.fullScreenIntent).getSavedIntent();
        // The slider's chevrons loop while the call rings; frames then come only as the clock is
        // moved on, or idling would never end.
        ShadowChoreographer.setPaused(true);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        settle(300);
        return call;
    }

    private static boolean hasCallBack(Notification n) {
        // Compares only the first action's title; notifications without actions never match.
        return n.actions != null && "Call back".equals(n.actions[0].title.toString());
    }

    private static Notification notification(Predicate<Notification> which) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first match in the manager's order and fails the test when nothing matches.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (which.test(n)) {
                return n;
            }
        }
        throw new AssertionError("no such notification");
    }

    /** Drags the view by dx with a finger: down, move, up. */
    private static void swipe(View view, float dx) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger goes down at x 100, moves by dx and lifts there. For example, dx 2000 gives
        // 100, 2100, 2100, and a negative dx drags left.
        float[] xs = {100, 100 + dx, 100 + dx};
        for (int i = 0; i < actions.length; i++) {
            touch(view, actions[i], xs[i]);
        }
        settle(300);
    }

    /** The list item (a RecyclerView's child) that shows this text. */
    private static View itemWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view under root that shows the text; the first one found is used.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        View view = found.get(0);
        // Climbs from the text view to the row the RecyclerView holds, since the click is made on
        // the row.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TestConnectApplication app() {
        return (TestConnectApplication) RuntimeEnvironment.getApplication();
    }

    /** The licensed app signs in: the main screen, then the account registers. */
    private static void signIn() {
        // Building the main screen begins sign-in, and awaitLogin blocks until it has finished.
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
    }

    /** Clicks the views with these ids, one after the other. */
    private static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            // Idles after each click, so work posted by one press runs before the next press.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The number on the dialer's keypad, as it will be dialled. */
    private static String number(DialerActivity dialer) {
        return ((CallKeypad) dialer.findViewById(R.id.call_keypad)).getDialerText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the activity that the app last started, with the intent it used. */
    private static <T extends Activity> T open(Class<T> type) {
        // Pops started intents until one targets the type; intents for other screens are thrown
        // away along the way.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("not started: " + type.getSimpleName(), intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the new screen posted during setup before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the main looper, the app's threads and the stand-in server run for about ms. */
    private static void settle(long ms) {
        // Each round moves the looper's clock 100 ms and then sleeps 25 ms of real time, so looper
        // time runs ahead of wall time. For example, settle(300) makes about a dozen rounds, or
        // roughly 1.2 s on the looper.
        long end = System.currentTimeMillis() + ms;
        // do-while makes at least one round even when ms is 0.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever is due at the clock's new time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void muteThatFailsAfterTheCallEndedLeavesTheButtonOff() {
        signIn();
        int handle = FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        CallActivity call = openFromIncomingNotification();
        swipe(call.findViewById(R.id.answer_call), 2000);
        FarEnd.remoteHangUp(handle);
        // The call ends at the far end before mute is pressed, so the mute request fails and the
        // button must be neither checked nor activated.
        shadowOf(Looper.getMainLooper()).idle();

        press(call, R.id.call_options_mute);
        CheckBox mute = call.findViewById(R.id.call_options_mute);
        assertFalse(mute.isChecked());
        assertFalse(mute.isActivated());
    }

    @Test
    public void holdThenTheCallScreenClosingWithinTheDelayDoesNotCrash() {
        signIn();
        FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        settle(300);
        Intent intent = shadowOf(notification(n -> n.fullScreenIntent != null).fullScreenIntent).getSavedIntent();
        ShadowChoreographer.setPaused(true);
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        settle(300);
        swipe(controller.get().findViewById(R.id.answer_call), 2000);

        press(controller.get(), R.id.call_options_hold);
        // The screen is torn down right after hold while hold's delayed work may still be pending.
        // Idling a second then runs it after destroy, and the test passes as long as nothing
        // throws.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void sliderKeepsItsChevronsAndADragAcrossARelayout() {
        signIn();
        FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        CallActivity call = openFromIncomingNotification();
        float chevrons = chevronAlphas(call);
        settle(300);
        // The summed alpha must change over 300 ms, showing that the chevrons animate while the
        // choreographer is paused and the clock is moved.
        assertNotEquals(chevrons, chevronAlphas(call), 0.01f);

        View answer = call.findViewById(R.id.answer_call);
        float rest = answer.getX();
        touch(answer, MotionEvent.ACTION_DOWN, 100);
        // The finger moves 50 to the right with no up event, so the handle is still held.
        touch(answer, MotionEvent.ACTION_MOVE, 150);
        float dragged = answer.getX();
        assertTrue(dragged > rest);
        // A layout pass elsewhere on the screen must not move the held handle back from where it
        // was dragged.
        call.findViewById(R.id.txt_caller_name_incoming_call).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(dragged, answer.getX(), 0.5f);
    }

    @Test
    public void chevronPairsRunForThreeTwoAndOneSteps() {
        // Paused, so chevron frames come only when the clock is idled forward.
        ShadowChoreographer.setPaused(true);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CallAcceptRejectLayout slider = new CallAcceptRejectLayout(screen);
        screen.setContentView(slider);
        shadowOf(Looper.getMainLooper()).idle();
        slider.startAnimatingChevrons();
        // Steps of 200 ms: the outer pair runs 600 ms, the middle 400 and the inner one step, so
        // the inner chevron goes from dim to lit within 300 ms.
        View inner = slider.findViewById(R.id.chevron_right_3);
        // First time, in ms, at which the inner chevron is below half alpha; -1 until then.
        int dimmedAt = -1;
        // Steps 50 ms at a time until 3000 ms have passed, or until the chevron has dimmed and
        // come back to full alpha.
        for (int ms = 0; ms < 3000 && (dimmedAt < 0 || inner.getAlpha() < 1f); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (dimmedAt < 0 && inner.getAlpha() < 0.5f) {
                dimmedAt = ms;
            } else if (dimmedAt >= 0 && inner.getAlpha() == 1f) {
                // For example, dimmed at 250 and fully lit at 500 passes, while lit again only at
                // 600 fails.
                assertTrue(ms - dimmedAt <= 300);
            }
        }
        assertEquals(1f, inner.getAlpha(), 0f);
    }

    @Test
    public void cancelledDragOfTheSliderSnapsBackWithoutAnswering() {
        signIn();
        FarEnd.incomingCall("sip:5101@sip.example.test", "Jordan Lee, RN", "call-1", null);
        CallActivity call = openFromIncomingNotification();
        View answer = call.findViewById(R.id.answer_call);
        float rest = answer.getX();
        touch(answer, MotionEvent.ACTION_DOWN, 100);
        touch(answer, MotionEvent.ACTION_MOVE, 2100);
        // A cancel instead of an up must not count as a finished swipe, even after dragging 2000
        // past the start.
        touch(answer, MotionEvent.ACTION_CANCEL, 2100);
        settle(500);
        assertEquals(rest, answer.getX(), 0.5f);
        assertEquals(CallStatus.RINGING, voice().getPrimaryActiveCall().getCallStatus());

        // A full swipe afterwards still answers the call.
        swipe(answer, 2000);
        assertEquals(CallStatus.ESTABLISHED, voice().getPrimaryActiveCall().getCallStatus());
    }

    @Test
    public void dialingRowStopsTheTimerItsRowRanForAnEarlierCall() {
        signIn();
        // makeCall returns true once the call to 5101 is placed from the keypad.
        assertTrue(voice().makeCall(new SipAddress("5101").getSipAddress(), "", null, CallAction.KEYPAD, null, null));
        settle(300);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rows = new RecyclerView(screen);
        rows.setLayoutManager(new LinearLayoutManager(screen));
        // The adapter reads the calls from the VoiceManager, so the row first binds while the
        // first call is live.
        rows.setAdapter(new InCallInformationAdapter(voice()));
        screen.setContentView(rows);
        shadowOf(Looper.getMainLooper()).idle();
        voice().endCall(voice().getPrimaryActiveCall(), CallStatus.HANG_UP_BY_SELF);
        // The first call ends, and the settle lets its row's timer run for a while.
        settle(2500);

        // The second call binds the same row again while it is still dialling.
        assertTrue(voice().makeCall(new SipAddress("5102").getSipAddress(), "", null, CallAction.KEYPAD, null, null));
        rows.getAdapter().notifyDataSetChanged();
        // Measured and laid out by hand at the current size, so the rebound row shows without
        // waiting for a frame.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        Chronometer timer = rows.findViewById(R.id.in_call_timer);
        assertEquals(screen.getString(R.string.outgoing_call_dialing), timer.getText().toString());
        // The screen shows again (the timer counts only while its window is visible).
        rows.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Two seconds on the clock: a timer still running from the earlier call would replace the
        // dialling text with a count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.outgoing_call_dialing), timer.getText().toString());
    }

    @Test
    public void keypadEndsItsLookupThreadWhenDetachedAndGetsOneBackWhenAttachedAgain() throws Exception {
        signIn();
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        CallKeypad keypad = dialer.findViewById(R.id.call_keypad);
        // The keypad's private executor is read by reflection to check that detaching shuts it
        // down.
        Field service = CallKeypad.class.getDeclaredField("service");
        service.setAccessible(true);
        ((ViewGroup) keypad.getParent()).removeView(keypad);
        assertTrue(((ExecutorService) service.get(keypad)).isShutdown());

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching the keypad to a new screen must give it a working lookup again, shown by the
        // contact name appearing.
        screen.setContentView(keypad);
        type(screen, "5101");
        settle(1500);
        assertEquals("Jordan Lee, RN", text(screen, R.id.contact_name_view));
    }

    @Test
    public void editingInTheMiddleKeepsTheCursorOnTheEditedDigit() {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        type(dialer, "5101");
        settle(300);
        EditText field = dialer.findViewById(R.id.dialer_text);
        field.performClick();
        field.requestFocus();
        // The cursor after "51"; deleting the 1 leaves it after the 5 while the number formats.
        field.setSelection(2);
        dialer.findViewById(R.id.keypad_button_del).performClick();
        // Checked before settling: the cursor sits just after the 5 as soon as the delete runs.
        assertEquals(1, field.getSelectionStart());
        settle(300);
        // 5101 with its second digit deleted gives 501.
        assertEquals("501", number(dialer));

        // The formatter waits, so the second key cancels the first key's format.
        synchronized (PhoneNumberUtil.class) {
            dialer.findViewById(R.id.keypad_button_2).performClick();
            dialer.findViewById(R.id.keypad_button_3).performClick();
        }
        settle(300);
        // Even after the first format is cancelled, the cursor must stay visible.
        assertTrue(field.isCursorVisible());
    }

    /** The alphas of the slider's six chevrons, added up. */
    private static float chevronAlphas(Activity activity) {
        float sum = 0;
        for (int id : new int[]{R.id.chevron_right_1, R.id.chevron_right_2, R.id.chevron_right_3,
                R.id.chevron_left_1, R.id.chevron_left_2, R.id.chevron_left_3}) {
            sum += activity.findViewById(id).getAlpha();
        }
        return sum;
    }

    /** One touch event of a finger at raw x on the view. */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A touch at (x, 10) whose down and event times are now, with no meta state; it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Moving the clock 50 ms after each event lets posted touch handling and animation frames
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
