package com.ixravio.ion.example;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.ui.ClearableSearchView;
import com.ixravio.ion.ui.DateTimeFragment;
import com.ixravio.ion.util.RequestHelper;

import org.joda.time.DateTime;

/**
 * A screen of an app built on ion: book an appointment for someone found with the search field, at
 * a date and time within the next week. It is built once the user is signed in, refreshes each
 * time it comes back, shows the library's network-error dialog (whose Retry refreshes again) when
 * offline, and opens the library's About screen.
 */
public class AppointmentActivity extends IonAuthnActivity {

    static final String PICKER_TAG = "appointment";

    ClearableSearchView searchView;
    Button refreshButton;
    Button aboutButton;
    TextView statusView;

    @Override
    public void onAuthnCreate() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        searchView = new ClearableSearchView(this);
        layout.addView(searchView);

        FrameLayout pickerContainer = new FrameLayout(this);
        pickerContainer.setId(View.generateViewId());
        layout.addView(pickerContainer);

        statusView = new TextView(this);
        layout.addView(statusView);

        refreshButton = new Button(this);
        refreshButton.setText("Refresh");
        refreshButton.setOnClickListener(v -> refresh());
        layout.addView(refreshButton);

        aboutButton = new Button(this);
        aboutButton.setText("About");
        aboutButton.setOnClickListener(v -> startActivity(new Intent(this, AboutAppActivity.class)));
        layout.addView(aboutButton);

        setContentView(layout);

        DateTimeFragment picker = new DateTimeFragment();
        DateTime now = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        picker.minDateTime = now;
        picker.maxDateTime = now.plusDays(7);
        picker.dateTime = now.plusHours(1);
        getFragmentManager().beginTransaction().add(pickerContainer.getId(), picker, PICKER_TAG).commit();
    }

    @Override
    public void onAuthnResume() {
        refresh();
    }

    void refresh() {
        if (RequestHelper.isConnected(this)) {
            statusView.setText("Up to date");
        } else {
            statusView.setText("Offline");
            getDialogs().showCommunicationError((dialog, which) -> refresh());
        }
    }
}
