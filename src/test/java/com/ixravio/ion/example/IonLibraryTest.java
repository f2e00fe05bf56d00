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

import com.ixravio.android.ion.R;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.LegalDocsActivity;
import com.ixravio.ion.ui.ClearableSearchView;
import com.ixravio.ion.ui.DateTimeFragment;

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

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ion library through its example: {@link ExampleApplication} and {@link AppointmentActivity}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class IonLibraryTest {

    @Test
    public void aboutShowsAppAndOpensLegalPages() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        // Started activities must resolve in the manifest, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.aboutButton.performClick();
        Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, aboutIntent).setup().get();

        assertEquals("CareAware Connect", text(about, R.id.abtapp_txvw_app_name));
        assertEquals("1.0", text(about, R.id.abtapp_txvw_version_val));
        // The build date: that of the package the build wrote, shown as a date and time.
        long built = new File(about.getApplicationInfo().sourceDir).lastModified();
        assertTrue(text(about, R.id.abtapp_txvw_builddate_val).contains(String.valueOf(new DateTime(built).getYear())));

        int[][] pages = {
                {R.id.abtapp_btn_license, R.string.ion_license_agreement_title, R.string.ion_license_agreement_text},
                {R.id.abtapp_btn_acknowledgements, R.string.ion_acknowledgements_title, R.string.ion_acknowledgements_text},
                {R.id.abtapp_btn_patents, R.string.ion_patents_title, R.string.ion_patents_text}};
        for (int[] page : pages) {
            about.findViewById(page[0]).performClick();
            Intent pageIntent = shadowOf(about).getNextStartedActivity();
            LegalDocsActivity docs = Robolectric.buildActivity(LegalDocsActivity.class, pageIntent).setup().get();
            assertEquals(about.getString(page[1]), docs.getTitle().toString());
            ViewGroup content = docs.findViewById(android.R.id.content);
            TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
            assertEquals(about.getString(page[2]), text.getText().toString());
        }
    }

    @Test
    public void offlineRefreshShowsNetworkErrorWhoseRetryCallsBack() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        activity.refreshButton.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Not connected to the server",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textNotConnected)).getText().toString());
        assertEquals("Offline", activity.statusView.getText().toString());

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
        picker.dateTime = new DateTime(2030, 6, 5, 12, 0);
        ViewGroup view = (ViewGroup) picker.getView();
        View dateLabel = view.getChildAt(0);
        View timeLabel = view.getChildAt(1);

        pickDate(dateLabel, 2030, 6, 3);
        assertEquals(new DateTime(2030, 6, 3, 12, 0), picker.dateTime);
        pickTime(timeLabel, 8, 0);
        assertEquals(min, picker.dateTime);

        pickTime(timeLabel, 18, 30);
        pickDate(dateLabel, 2030, 6, 10);
        assertEquals(max, picker.dateTime);
    }

    @Test
    public void searchClearButtonEmptiesSearch() {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ClearableSearchView search = activity.searchView;
        View hintIcon = search.findViewById(R.id.search_view_hint_icon);

        search.setSearchText("Jordan");
        assertEquals(View.GONE, hintIcon.getVisibility());
        ArrayList<View> clearButtons = new ArrayList<>();
        search.findViewsWithText(clearButtons, "Clear", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        clearButtons.get(0).performClick();

        assertEquals("", search.getSearchText());
        assertEquals(View.VISIBLE, hintIcon.getVisibility());
    }

    @Test
    public void authnLifeCycleRunsWhileSignedInAndClosesAfterSignOut() {
        ActivityController<AppointmentActivity> controller = Robolectric.buildActivity(AppointmentActivity.class).setup();
        AppointmentActivity activity = controller.get();
        ClearableSearchView search = activity.searchView;
        assertTrue(activity.authnCreate && activity.authnStart && activity.authenticated);
        assertEquals("Up to date", activity.statusView.getText().toString());

        controller.pause().stop();
        assertFalse(activity.authenticated || activity.authnStart);
        controller.restart().start().resume();
        assertTrue(activity.authnStart && activity.authenticated);
        assertSame(search, activity.searchView);

        controller.pause().stop();
        IonApplication.getInstance().setAuthnState(AuthnState.LOGIN_REQUIRED);
        controller.restart().start().resume();
        assertTrue(activity.isFinishing());
        assertFalse(activity.authenticated);
    }

    private static void pickDate(View dateLabel, int year, int month, int day) {
        dateLabel.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View timeLabel, int hour, int minute) {
        timeLabel.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
