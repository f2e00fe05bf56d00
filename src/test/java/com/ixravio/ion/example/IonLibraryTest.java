/*
 * Robolectric tests that run the example app, with ExampleApplication as the application, and
 * check how the library behaves through it. Most tests build AppointmentActivity with setup(),
 * click its views, and then read the resulting activities, dialogs, toasts and fields. The helpers
 * pickDate and pickTime open a picker from its label, set a value, press the positive button and
 * run the main looper, so the fragment's update has happened before anything is asserted. Some
 * tests change process-wide state: the connectivity shadow, the authentication state, and the
 * static Logger limit, which is put back in a finally block.
 */
package com.ixravio.ion.example;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.ixravio.android.ion.R;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.EncryptFileRoller;
import com.ixravio.ion.operations.EncryptRollerException;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.FullscreenDialog;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.LegalDocsActivity;
import com.ixravio.ion.ui.ClearableSearchView;
import com.ixravio.ion.ui.DateTimeFragment;
import com.ixravio.ion.ui.FractionalViewPager;

import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ion library through its example: {@link ExampleApplication} and {@link AppointmentActivity}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class IonLibraryTest {

    @Test
    public void aboutShowsAppAndOpensLegalPages() {
        // setup() takes the activity through create, start and resume, so onAuthnCreate has
        // already built the views and refresh has run.
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        // Started activities must resolve in the manifest, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.aboutButton.performClick();
        // Each click queues one started Intent; getNextStartedActivity removes it from the queue,
        // and building AboutAppActivity from that Intent gives the screen as it would be launched.
        Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, aboutIntent).setup().get();

        assertEquals("CareAware Connect", text(about, R.id.abtapp_txvw_app_name));
        assertEquals("1.0", text(about, R.id.abtapp_txvw_version_val));
        // The build date: that of the package the build wrote, shown as a date and time.
        long built = new File(about.getApplicationInfo().sourceDir).lastModified();
        // Only the year is compared, so the display format is not pinned; a package last modified
        // in 2030 must show text containing "2030".
        assertTrue(text(about, R.id.abtapp_txvw_builddate_val).contains(String.valueOf(new DateTime(built).getYear())));

        // Each row holds the button to click, then the expected title string, then the expected
        // body string, so one loop covers all three legal pages.
        int[][] pages = {
                {R.id.abtapp_btn_license, R.string.ion_license_agreement_title, R.string.ion_license_agreement_text},
                {R.id.abtapp_btn_acknowledgements, R.string.ion_acknowledgements_title, R.string.ion_acknowledgements_text},
                {R.id.abtapp_btn_patents, R.string.ion_patents_title, R.string.ion_patents_text}};
        for (int[] page : pages) {
            about.findViewById(page[0]).performClick();
            Intent pageIntent = shadowOf(about).getNextStartedActivity();
            // The page is built from the Intent the About screen queued, so the extras it passes
            // decide which title and text appear.
            LegalDocsActivity docs = Robolectric.buildActivity(LegalDocsActivity.class, pageIntent).setup().get();
            assertEquals(about.getString(page[1]), docs.getTitle().toString());
            ViewGroup content = docs.findViewById(android.R.id.content);
            // The body is expected to be the first child of a ScrollView that is the first child
            // of the content frame; a different layout makes these casts fail.
            TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
            assertEquals(about.getString(page[2]), text.getText().toString());
        }
    }

    @Test
    public void offlineRefreshShowsNetworkErrorWhoseRetryCallsBack() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The current network info is kept so that it can be restored before Retry; setting it to
        // null makes the activity see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        activity.refreshButton.performClick();
        // The dialog and toast may be posted to the main looper, and idle runs that work before
        // they are inspected.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Besides the dialog, the offline case shows a toast whose custom view carries the
        // textNotConnected label.
        assertEquals("Not connected to the server",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textNotConnected)).getText().toString());
        assertEquals("Offline", activity.statusView.getText().toString());

        // The network is restored before Retry, so the retry listener's refresh takes the
        // connected branch; without it the error dialog would open again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Up to date", activity.statusView.getText().toString());
    }

    @Test
    public void pickersKeepDateWithinMinAndMax() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        DateTimeFragment picker = (DateTimeFragment) activity.getFragmentManager()
                .findFragmentByTag(AppointmentActivity.PICKER_TAG);
        DateTime min = new DateTime(2030, 6, 3, 9, 0);
        DateTime max = new DateTime(2030, 6, 10, 17, 0);
        picker.minDateTime = min;
        picker.maxDateTime = max;
        // The range and value are assigned after the fragment's view exists, and the labels are
        // expected to be children 0 and 1 of its root view.
        picker.dateTime = new DateTime(2030, 6, 5, 12, 0);
        ViewGroup view = (ViewGroup) picker.getView();
        View dateLabel = view.getChildAt(0);
        View timeLabel = view.getChildAt(1);

        pickDate(dateLabel, 2030, 6, 3);
        // A date pick keeps the time of day: 12:00 on June 5 becomes 12:00 on June 3.
        assertEquals(new DateTime(2030, 6, 3, 12, 0), picker.dateTime);
        pickTime(timeLabel, 8, 0);
        // 08:00 on June 3 is before the minimum of 09:00, so the value is clamped to min.
        assertEquals(min, picker.dateTime);

        pickTime(timeLabel, 18, 30);
        // 18:30 on June 3 is inside the range, but moving the date to June 10 gives 18:30, after
        // the 17:00 maximum, so the value is clamped to max.
        pickDate(dateLabel, 2030, 6, 10);
        assertEquals(max, picker.dateTime);
    }

    @Test
    public void searchClearButtonEmptiesSearch() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ClearableSearchView search = activity.searchView;
        View hintIcon = search.findViewById(R.id.search_view_hint_icon);

        search.setSearchText("Jordan");
        // While the field holds text, the hint icon is hidden.
        assertEquals(View.GONE, hintIcon.getVisibility());
        ArrayList<View> clearButtons = new ArrayList<>();
        // The clear button is found by its content description "Clear" rather than by an id.
        search.findViewsWithText(clearButtons, "Clear", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        clearButtons.get(0).performClick();

        assertEquals("", search.getSearchText());
        assertEquals(View.VISIBLE, hintIcon.getVisibility());
    }

    @Test
    public void authnLifeCycleRunsWhileSignedInAndClosesAfterSignOut() {
        // The controller is kept so that the life-cycle steps can be driven one at a time
        // afterwards.
        ActivityController<AppointmentActivity> controller = Robolectric.buildActivity(AppointmentActivity.class).setup();
        AppointmentActivity activity = controller.get();
        ClearableSearchView search = activity.searchView;
        assertTrue(activity.authnCreate && activity.authnStart && activity.authenticated);
        assertEquals("Up to date", activity.statusView.getText().toString());

        controller.pause().stop();
        // Pausing and stopping clears the started and authenticated flags.
        assertFalse(activity.authenticated || activity.authnStart);
        controller.restart().start().resume();
        assertTrue(activity.authnStart && activity.authenticated);
        // Coming back runs start and resume but not create again, so the same search view instance
        // remains.
        assertSame(search, activity.searchView);

        controller.pause().stop();
        // The state is changed while the activity is stopped; on its return the activity must
        // finish instead of authenticating.
        IonApplication.getInstance().setAuthnState(AuthnState.LOGIN_REQUIRED);
        controller.restart().start().resume();
        assertTrue(activity.isFinishing());
        assertFalse(activity.authenticated);
    }

    private static void pickDate(View dateLabel, int year, int month, int day) {
        dateLabel.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The helper takes months from 1, while updateDate takes them from 0, so June (6) is
        // passed as 5.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View timeLabel, int hour, int minute) {
        timeLabel.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is given on a 24-hour scale, so 18 means 6 pm.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, since clicks and dismissals can post work
        // instead of running it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsOfGoneActivityStayUnshownAndNewOnesReplaceOld() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        DialogController dialogs = activity.getDialogs();
        AppCompatDialog first = dialogs.showFullScreenDialog(new View(activity));
        AppCompatDialog second = dialogs.showFullScreenDialog(new View(activity));
        // A second full-screen dialog replaces the first, which is no longer showing.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        List<String> results = new ArrayList<>();
        FullscreenDialog login = new FullscreenDialog(activity, ok -> results.add("old"));
        login.setResultListener(ok -> results.add("new"));
        login.show();
        login.dismiss();
        idle();
        // The listener set after construction replaces the one given to the constructor, and
        // dismissing reports the result to it exactly once, after the looper runs.
        assertEquals(Arrays.asList("new"), results);

        // The activity was collected, e.g. before a late network error arrives.
        DialogController gone = new DialogController(null);
        // Every kind of dialog from a controller without an activity still comes back as an
        // object, but none of them is showing.
        assertFalse(gone.showCommunicationError((dialog, which) -> { }).isShowing());
        assertFalse(gone.showServerError((dialog, which) -> { }, (dialog, which) -> { }).isShowing());
        assertFalse(gone.showAsModal(new View(activity)).isShowing());
        assertFalse(gone.showFullScreenDialog(new View(activity)).isShowing());
    }

    @Test
    public void pagerShowsPagesSetAgain() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        FractionalViewPager pager = new FractionalViewPager(activity);
        // The pager is made the content view so that it is attached, and idle lets it place its
        // pages.
        activity.setContentView(pager);
        View old = new View(activity);
        View replacement = new View(activity);
        pager.setPages(Arrays.asList(old, new View(activity)));
        idle();

        pager.setPages(Arrays.asList(replacement, new View(activity)));
        idle();
        assertNotNull(replacement.getParent());
        // A page is held in a container whose parent is the pager, and a page that has been
        // replaced is detached.
        assertSame(pager, replacement.getParent().getParent());
        assertNull(old.getParent());
    }

    @Test
    public void webViewDataDirectoryIsKeptAcrossRestarts() throws Exception {
        // Named by the process, not by its id, which changes at each start.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                ReflectionHelpers.callStaticMethod(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"));
    }

    @Test
    public void loweringLogLimitShrinksBuffer() {
        try {
            for (int i = 0; i < 100; i++) {
                // The buffer is first filled to its limit of 100.
                Logger.d("Test", "message " + i);
            }
            Logger.setMaxLogs(10);
            Logger.d("Test", "after");
            // Lowering the limit to 10 and logging once more leaves exactly 10 entries.
            assertEquals(10, Logger.getLogs().size());
        } finally {
            // Logger is static, so the limit is restored for the tests that follow.
            Logger.setMaxLogs(100);
        }
    }

    @Test
    public void encryptedLogFilesArePairedAndFinished() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apw");
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder, "log").getPath(), 4, keys.getPublic());
        // Before anything is written there are no file pairs.
        assertTrue(roller.getEncryptedFilePairs(true).isEmpty());

        // An empty first message, then enough to roll over to a second file.
        roller.write("");
        roller.write("abcd");
        roller.write("efgh");
        roller.doFinal();
        List<String> texts = new ArrayList<>();
        for (Pair<String, String> pair : roller.getEncryptedFilePairs(true)) {
            // In each pair, the left file holds the password encrypted with the RSA public key,
            // and the right file holds data encrypted with that password by JNCryptor's AES-256
            // format.
            Cipher rsa = Cipher.getInstance("RSA/NONE/OAEPWithMD5AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String password = new String(rsa.doFinal(Files.readAllBytes(Paths.get(pair.getLeft()))), StandardCharsets.UTF_8);
            byte[] data = new AES256JNCryptor().decryptData(Files.readAllBytes(Paths.get(pair.getRight())), password.toCharArray());
            texts.add(new String(data, StandardCharsets.UTF_8));
        }
        // The texts are sorted because the order of the pairs is not relied on.
        Collections.sort(texts);
        assertEquals(Arrays.asList("", "abcd", "efgh"), texts);

        // A key that cannot encrypt the password leaves no data file open.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // An EC public key cannot be used for RSA encryption, so the first write must throw
        // EncryptRollerException.
        EncryptFileRoller failing = new EncryptFileRoller(new File(folder, "other").getPath(), 4, ec.generateKeyPair().getPublic());
        try {
            failing.write("x");
            fail();
        } catch (EncryptRollerException expected) {
        }
        // On Linux, /proc/self/fd lists this process's open descriptors, and none may resolve to a
        // file whose path contains "other-".
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().contains(File.separator + "other-"));
        }
    }
}
