package com.ixravio.ion.error;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravio.android.ion.R;

/**
 * Error dialog telling the user that the network request failed, with a retry button. The host
 * activity implements {@link RetryListener} and is called back when retry is clicked.
 */
public class IonErrorFragment extends DialogFragment {

    /**
     * Called back when the user asks to retry.
     */
    public interface RetryListener {
        void onRetry();
    }

    RetryListener retryListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        retryListener = (RetryListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(getActivity());
        message.setText(R.string.network_error_message);
        layout.addView(message);

        Button retryButton = new Button(getActivity());
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(new RetryClickListener(this));
        layout.addView(retryButton);
        return layout;
    }
}
