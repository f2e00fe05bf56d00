/*
 * Opens a screen that shows one legal document chosen by the caller: each static entry point
 * passes a pair of string resource ids as intent extras, and onCreate reads them back to set the
 * title and fill a scrolling text view.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixravio.android.ion.R;

/**
 * Shows one legal document of the application (license agreement, acknowledgements or patents):
 * its title in the action bar and its text below.
 */
public class LegalDocsActivity extends IonActivity {

    /**
     * The extra keys are prefixed with the class name so they do not clash with other extras on
     * the intent.
     */
    static final String EXTRA_TITLE = LegalDocsActivity.class.getName() + ".TITLE";
    static final String EXTRA_TEXT = LegalDocsActivity.class.getName() + ".TEXT";

    public static void showLicenseAgreement(Activity activity) {
        show(activity, R.string.ion_license_agreement_title, R.string.ion_license_agreement_text);
    }

    public static void showAcknowledgements(Activity activity) {
        show(activity, R.string.ion_acknowledgements_title, R.string.ion_acknowledgements_text);
    }

    public static void showPatents(Activity activity) {
        show(activity, R.string.ion_patents_title, R.string.ion_patents_text);
    }

    private static void show(Activity activity, int title, int text) {
        activity.startActivity(new Intent(activity, LegalDocsActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getIntExtra(EXTRA_TITLE, 0));

        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 pixels of padding on
        // each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getIntent().getIntExtra(EXTRA_TEXT, 0));
        // The ScrollView lets a document taller than the screen scroll.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
