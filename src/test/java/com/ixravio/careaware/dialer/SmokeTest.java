package com.ixravio.careaware.dialer;

import android.os.Looper;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.ion.log.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Logger.setLogADB(true);
        ConnectMainActivity a = Robolectric.buildActivity(ConnectMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (String l : Logger.getLogs()) System.out.println(l);
        System.out.println("FRAGMENTS " + a.getSupportFragmentManager().getFragments());
    }
}
