package com.ixravio.careaware.dialer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.ion.util.PermissionUtils;

import java.util.List;

/**
 * Shows why the login failed (the error's title, message and code) and lets the user try again.
 */
public class ErrorPageFragment extends Fragment {

    private static final String TAG = "ErrorPageFragment";

    private static final String ARG_EXCEPTION = "exception";

    /**
     * Set when trying again asked for the permissions first; the login is retried on the next
     * resume, once the permission prompt has closed. Static because the activity replaces this
     * fragment with a new instance on every resume while the error lasts.
     */
    private static boolean retryAfterPermissionRequest = false;

    /**
     * @param exception the login error to show
     * @return a fragment showing the given error
     */
    public static ErrorPageFragment newInstance(ConnectDialerException exception) {
        ErrorPageFragment fragment = new ErrorPageFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_EXCEPTION, exception);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_page, container, false);
        final ConnectDialerException exception = (ConnectDialerException) requireArguments().getSerializable(ARG_EXCEPTION);

        ((TextView) view.findViewById(R.id.error_title)).setText(exception.getNotificationTitle());
        ((TextView) view.findViewById(R.id.error_message)).setText(exception.getNotificationMessage());
        ((TextView) view.findViewById(R.id.error_code)).setText(getString(R.string.error_page_code, exception.getErrorCode()));
        view.findViewById(R.id.error_retry).setOnClickListener(v -> retry(exception));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (retryAfterPermissionRequest) {
            retryAfterPermissionRequest = false;
            CLog.i(TAG, "Retrying login after the permission request");
            ConnectionManager.getInstance().resetAndLogin(true);
        }
    }

    /**
     * Tries the login again. For missing permissions the permissions are requested first, and the
     * login follows when the screen resumes.
     */
    private void retry(ConnectDialerException exception) {
        if (exception.getErrorCode() == Constants.DISABLED_PERMISSIONS_ERROR_CODE) {
            List<String> permissions = ConnectionUtils.filterPermissionsForOS(requireContext(),
                    PermissionUtils.checkForPermissions(requireContext()));
            if (!permissions.isEmpty()) {
                CLog.i(TAG, "Requesting permissions before retrying login: " + permissions);
                retryAfterPermissionRequest = true;
                PermissionUtils.requestPermissions(requireActivity(), permissions.toArray(new String[0]));
                return;
            }
        }
        CLog.i(TAG, "User retrying login after error " + exception.getErrorCode());
        ConnectionManager.getInstance().resetAndLogin(true);
    }
}
