/*
 * Walks through the app's start-up and main screen. It covers how login ends with a missing
 * config, an unknown device, a missing licence or a denied microphone, and how the error page and
 * the error notification retry it. With the licensed SDK shadows it checks what the connected
 * screen shows, from the toolbar and speed dial to call history and sign-in. Most tests build
 * ConnectMainActivity through its lifecycle, wait for the start-up login and then read views,
 * notifications or the test server's sessions. Application subclasses each change one input of the
 * login (the config text, the device id or extra config), and runUntil polls the main looper for
 * up to 10 s where results arrive later. The last test lays out a SectionedGridView on its own
 * with a small adapter to check its tile spacing.
 */
package com.ixravio.careaware.dialer;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.CallRecordState;
import com.ixravio.careaware.dialer.notification.ConnectionNotificationManager;
import com.ixravio.careaware.dialer.view.SectionedGridView;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.ixravio.ion.ui.FractionalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Supplies no config text, which the first test expects to end login with error 1017.
     */
    public static class NoConfigApp extends TestConnectApplication {
        @Override
        protected String config() {
            return null;
        }
    }

    /**
     * A device id that the server treats as registered but not provisioned, error 1051.
     */
    public static class UnknownDeviceApp extends TestConnectApplication {
        @Override
        protected String deviceId() {
            return "0000unknown0000";
        }
    }

    @Test
    @Config(application = NoConfigApp.class)
    public void noConfigShowsError1017() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        // Waits for the login attempt to end, here in failure, so the error page has been filled
        // in before it is read.
        TestConnectApplication.awaitLogin();
        TextView code = activity.findViewById(R.id.error_code);
        assertEquals("Error code: 1017", code.getText().toString());
    }

    @Test
    @Config(application = UnknownDeviceApp.class)
    public void unknownDeviceShowsNotProvisioned() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        assertEquals("Error code: 1051", text(activity, R.id.error_code));
        // Only the start of the message is checked, so the text after the error code may change.
        assertTrue(text(activity, R.id.error_message).startsWith("This device is registered but not provisioned (error 1051)"));
    }

    @Test
    public void provisionedStopsAtLicence() {
        // Without the licensed SDK shadows the device is provisioned but the licence check fails,
        // so login ends at 2105; the retry tests below start from that state.
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        TextView code = activity.findViewById(R.id.error_code);
        assertEquals("Error code: 2105", code.getText().toString());
    }

    @Test
    public void licenceFailureNotificationRetriesLogin() throws Exception {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification error = null;
        // The error notification is taken to be the one with action buttons; if more than one has
        // actions, the last one wins.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions != null && notification.actions.length > 0) {
                error = notification;
            }
        }
        assertEquals(activity.getString(R.string.counterpath_license_key_failure), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        List<ConnectionStatus> statuses = new ArrayList<>();
        // The listener records every status change from here on, so the first entry is the first
        // status after the retry.
        ConnectionManager.getInstance().addConnectionUpdateListener((status, auth, exception) -> statuses.add(status));
        // Sending the first action's pending intent does what tapping its button does, and idling
        // delivers it.
        error.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The retry first reports CONNECTING and then fails at the licence again, as before.
        assertEquals(ConnectionStatus.CONNECTING, statuses.get(0));
        TestConnectApplication.awaitLogin();
        assertEquals("Error code: 2105", text(activity, R.id.error_code));
    }

    @Test
    public void errorPageRetryStartsLoginAgain() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        List<ConnectionStatus> statuses = new ArrayList<>();
        ConnectionManager.getInstance().addConnectionUpdateListener((status, auth, exception) -> statuses.add(status));
        // The click runs the retry at once, so CONNECTING is recorded without idling the looper.
        activity.findViewById(R.id.error_retry).performClick();
        assertEquals(ConnectionStatus.CONNECTING, statuses.get(0));
        TestConnectApplication.awaitLogin();
        assertEquals("Error code: 2105", text(activity, R.id.error_code));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void registeredIsConnected() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        // With the licensed SDK shadows the phone registers and the status reaches CONNECTED.
        assertEquals(ConnectionStatus.CONNECTED, ConnectionManager.getInstance().getConnectionStatus());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void toolbarShowsDevice() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        // These values must match the default device's record in the test server's data.
        assertEquals("4 West Nurse Station Phone", text(activity, R.id.toolbar_device_user_name));
        assertEquals("Ext. 4101", text(activity, R.id.toolbar_extension));
        assertEquals("4 West", text(activity, R.id.toolbar_location));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void speedDialShowsContactsInOrderAndTileOpensDialer() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        SectionedGridView grid = TestConnectApplication.find(activity.getWindow().getDecorView(), SectionedGridView.class);
        // The tiles are filled after login, so the test polls until all four rows are laid out.
        runUntil(() -> grid.getChildCount() == 4);
        assertEquals(Arrays.asList("4 West", "Charge Nurse 4 West", "Rapid Response Team", "Security Desk"), rowTexts(grid));

        // Drains every activity started so far, so the next one read is the one the tile click
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens started so far, as the battery optimization explanation
        }
        // Child 2 is the third tile, Rapid Response Team, whose SIP address is 5900 at the test
        // domain.
        grid.getChildAt(2).performClick();
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals("5900@sip.example.test", dialer.getStringExtra(DialerActivity.EXTRA_SIP_ADDRESS));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void callHistoryListsNewestFirst() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        CallHistoryDAO dao = CallHistoryDAO.getInstance();
        // The records are added out of order, at 2, 1 and 3 hours ago, so the list order can only
        // come from sorting by start time.
        dao.addCallRecord(record("5101", "Jordan Lee, RN", 2));
        dao.addCallRecord(record("5900", "Rapid Response Team", 1));
        dao.addCallRecord(record("5999", "Security Desk", 3));
        ListView history = TestConnectApplication.find(activity.getWindow().getDecorView(), ListView.class);
        runUntil(() -> history.getChildCount() == 3);
        // Newest first gives 1 h (Rapid Response Team), then 2 h (Jordan Lee, RN), then 3 h
        // (Security Desk).
        assertEquals(Arrays.asList("Rapid Response Team", "Jordan Lee, RN", "Security Desk"), rowTexts(history));
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void historyExtraShowsHistoryPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectMainActivity.class)
                .putExtra(ConnectMainActivity.EXTRA_VIEW_PAGER_CALL_HISTORY, true);
        // The extra selects page 1, the call history, rather than the first page.
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class, intent).setup().get();
        TestConnectApplication.awaitLogin();
        FractionalViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void companionSignInAssociatesUserAndSignOutEndsSession() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        // A sign-in broadcast with contact id, display name and username associates that person
        // with the device.
        activity.sendBroadcast(new Intent(SSOAuthManager.ACTION_SSO_UPDATE)
                .putExtra(SSOAuthManager.EXTRA_CONTACT_ID, "P-1001")
                .putExtra(SSOAuthManager.EXTRA_USER_NAME, "Jordan Lee, RN")
                .putExtra(SSOAuthManager.EXTRA_MILLENNIUM_USERNAME, "jlee"));
        // The toolbar switches to the person's extension once the association is done.
        runUntil(() -> "Ext. 5101".equals(text(activity, R.id.toolbar_extension)));
        // The server's sessions map the device id to the signed-in contact id.
        assertEquals("P-1001", TestConnectApplication.server().getSessions().get("D-40001"));
        assertEquals("Jordan Lee, RN", text(activity, R.id.toolbar_device_user_name));

        // The same action with no extras signs the person out; the toolbar goes back to the
        // device's own extension and the session entry is removed.
        activity.sendBroadcast(new Intent(SSOAuthManager.ACTION_SSO_UPDATE));
        runUntil(() -> "Ext. 4101".equals(text(activity, R.id.toolbar_extension)));
        assertNull(TestConnectApplication.server().getSessions().get("D-40001"));
    }

    private static CallRecord record(String extension, String name, int hoursAgo) {
        // hoursAgo times 3600_000L is computed as a long, so large values do not overflow an int;
        // each record lasts 60 s.
        Date start = new Date(System.currentTimeMillis() - hoursAgo * 3600_000L);
        return new CallRecord(extension + "@sip.example.test", name, start, new Date(start.getTime() + 60_000),
                CallRecordState.OUTGOING, null, "directory.example.test", null);
    }

    private static String text(ConnectMainActivity activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView, and
        // NullPointerException if there is no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first text of each row, top to bottom. */
    private static List<String> rowTexts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Uses the first TextView that find returns within each row.
            texts.add(TestConnectApplication.find(list.getChildAt(i), TextView.class).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void runUntil(BooleanSupplier condition) {
        // Unlike the await helpers it returns nothing, so callers follow it with their own
        // assertion, and a timeout shows up there.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Once a login succeeds after an error, the error notification goes; the logger's is no call. */
    @Test
    public void loginErrorNotificationGoesWhenLoginRecovers() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String message = activity.getString(R.string.counterpath_license_key_failure);
        // The licence failure notification is present after the failed start-up login.
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> message.equals(text(n))));

        // What the connection manager sends once a retried login has connected.
        ConnectionNotificationManager.getInstance().onConnectionStatusChange(ConnectionStatus.CONNECTED,
                AuthenticationStatus.AUTHENTICATED, null);
        // Reporting CONNECTED and AUTHENTICATED removes the error notification, while the logger's
        // notification stays, with the service category.
        assertFalse(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> message.equals(text(n))));
        assertEquals(Notification.CATEGORY_SERVICE, ConnectionNotificationManager.getInstance().getLoggerNotification().category);
    }

    private static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // A notification without text gives null, which never equals the message.
        return text == null ? null : text.toString();
    }

    /** The device has no voice configuration, and config.json defers the retry delay to it. */
    public static class NoRetryDelayApp extends TestConnectApplication {
        @Override
        protected String deviceId() {
            return "R58M12FGHIJ";
        }

        @Override
        protected String extraConfig() {
            // Defers the retry delay to the server, which has no voice configuration for this
            // device.
            return ",\"loginRetryDelay\":-1";
        }
    }

    @Test
    @Config(application = NoRetryDelayApp.class, shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void retryDelayDeferredToNoVoiceConfigurationStillLogsIn() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        assertEquals(ConnectionStatus.CONNECTED, ConnectionManager.getInstance().getConnectionStatus());
        // With neither the config nor the server giving a delay, the app falls back to 15.
        assertEquals(15, ConnectionManager.getInstance().getLoginRetryDelay());
    }

    @Test
    @Config(application = HelpersTest.MicrophoneAndLocationDeniedApp.class)
    public void deniedMicrophoneIsAskedForAtStartAndLoginStopsWith1019() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        // The microphone permission is requested during activity start-up, before the login result
        // is awaited.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        TestConnectApplication.awaitLogin();
        // Login stops with 1019 because the microphone stays denied.
        assertEquals("Error code: 1019", text(activity, R.id.error_code));
    }

    @Test
    public void speedDialSpacesTilesByTheirColumnAlsoAfterAHeader() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The grid is created on a bare activity, so no app login or data is involved.
        SectionedGridView grid = new SectionedGridView(screen);
        // Three columns: a b c, then d, then the header H, then e f.
        grid.setAdapter(new Tiles("abcdHef"));
        screen.setContentView(grid);
        // Idling runs the layout pass so that child positions and widths are set.
        shadowOf(Looper.getMainLooper()).idle();
        View a = grid.getChildAt(0), b = grid.getChildAt(1), c = grid.getChildAt(2), e = grid.getChildAt(5);
        // The gap between tiles must be positive and the same between the first and second columns
        // as between the second and third.
        assertTrue(b.getLeft() - a.getRight() > 0);
        assertEquals(b.getLeft() - a.getRight(), c.getLeft() - b.getRight());
        // Child 4 is the header H, which must span the full grid width.
        assertEquals(grid.getWidth(), grid.getChildAt(4).getWidth());
        // e starts the first row after the header and must be as wide as a, so the header does not
        // throw off column sizing.
        assertEquals(a.getWidth(), e.getWidth());
    }

    /** One plain tile per letter; H is a full-row section header. */
    private static class Tiles extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionedGridView.SectionedGridViewAdapter {
        /**
         * One item per character; a position indexes into this string.
         */
        private final String items;

        Tiles(String items) {
            this.items = items;
        }

        @Override
        public boolean isSectionHeader(int pos) {
            // Any position whose letter is H is a header; every other letter is a plain tile.
            return items.charAt(pos) == 'H';
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tile = new View(parent.getContext());
            // Tiles are 40 pixels high with a MATCH_PARENT width, so the width each one ends up
            // with is the one the grid assigns to its column or header.
            tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }
}
