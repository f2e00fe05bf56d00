package com.ixravio.careaware.dialer;

import android.widget.TextView;

import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    public static class NoConfigApp extends TestConnectApplication {
        @Override
        protected String config() {
            return null;
        }
    }

    @Test
    @Config(application = NoConfigApp.class)
    public void noConfigShowsError1016() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        TextView code = activity.findViewById(R.id.error_code);
        assertEquals("Error code: 1017", code.getText().toString());
    }

    @Test
    public void provisionedStopsAtLicence() {
        ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        TestConnectApplication.awaitLogin();
        TextView code = activity.findViewById(R.id.error_code);
        assertEquals("Error code: 2105", code.getText().toString());
    }

    @Test
    @Config(shadows = {LicensedSdk.Phone.class, LicensedSdk.Account.class})
    public void registeredIsConnected() {
        Robolectric.buildActivity(ConnectMainActivity.class).setup();
        TestConnectApplication.awaitLogin();
        assertEquals(ConnectionStatus.CONNECTED, ConnectionManager.getInstance().getConnectionStatus());
    }
}
