package com.ixravio.careaware.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.ixravio.careaware.dialer.activity.CallActivity;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.ion.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as a person uses them, behind the licence: the keypad, the call screen, the
 * notifications' actions, the account screen and the app switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
public class ScreensTest {

    @Test
    public void typedNumberOfKnownExtensionShowsNameAndDialsToCallScreen() {
        signIn();
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, DialerActivity.buildIntent(app())).setup().get();
        press(dialer, R.id.keypad_button_5, R.id.keypad_button_1, R.id.keypad_button_0, R.id.keypad_button_1);
        settle(1500);
        assertEquals("Jordan Lee, RN", text(dialer, R.id.contact_name_view));

        press(dialer, R.id.keypad_button_dial);
        settle(500);
        CallActivity call = open(CallActivity.class);
        assertEquals(1, FarEnd.activeHandles().size());
        assertEquals("Jordan Lee, RN", text(call, R.id.txt_caller_id));
    }

    // --- helpers ---

    private static TestConnectApplication app() {
        return (TestConnectApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The licensed app signs in: the main screen, then the account registers. */
    private static void signIn() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
    }

    /** Clicks the views with these ids, one after the other. */
    private static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the activity that the app last started, with the intent it used. */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("not started: " + type.getSimpleName(), intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the main looper, the app's threads and the stand-in server run for about ms. */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
