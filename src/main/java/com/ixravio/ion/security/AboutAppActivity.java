/*
 * Shows an about screen that fills in the app name, version and build date from AppUtils, and
 * wires three buttons to the matching LegalDocsActivity display calls. The build date goes through
 * TimeCalculator for formatting. The action bar's home arrow and the back key both close the
 * screen with finish.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.android.ion.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.util.TimeCalculator;

public class AboutAppActivity extends IonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        View licenseButton = findViewById(R.id.abtapp_btn_license);
        View acknowledgementsButton = findViewById(R.id.abtapp_btn_acknowledgements);
        View patentsButton = findViewById(R.id.abtapp_btn_patents);
        TextView appNameTextView = (TextView) findViewById(R.id.abtapp_txvw_app_name);
        TextView versionTextView = (TextView) findViewById(R.id.abtapp_txvw_version_val);
        TextView buildDateTextView = (TextView) findViewById(R.id.abtapp_txvw_builddate_val);

        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalDocsActivity.showLicenseAgreement(AboutAppActivity.this);
            }
        });

        acknowledgementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalDocsActivity.showAcknowledgements(AboutAppActivity.this);
            }
        });

        patentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalDocsActivity.showPatents(AboutAppActivity.this);
            }
        });

        appNameTextView.setText(AppUtils.getAppName(this));
        versionTextView.setText(AppUtils.getAppVersionString(this));
        // If TimeCalculator cannot handle the raw build date, it throws DateTimeException and the
        // unformatted string from AppUtils is shown as it is.
        try {
            buildDateTextView.setText(TimeCalculator.getDateTimeString(this, AppUtils.getBuildDate(this), true));
        } catch (TimeCalculator.DateTimeException e) {
            buildDateTextView.setText(AppUtils.getBuildDate(this));
        }

        // The theme must supply an action bar because the result is used without a null check. The
        // transparent icon leaves only the up arrow showing.
        ActionBar appBar = getSupportActionBar();
        appBar.setDisplayHomeAsUpEnabled(true);
        appBar.setIcon(android.R.color.transparent);
    }

    @Override
    public void onBackPressed() {
        // IonActivity only passes the back press on while canPressBack is set, so finish is called
        // here as well to close the screen even when the superclass dropped the press.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and just finishes the
            // screen. Other items go to IonActivity, which offers them to the menu extension
            // handlers first.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
