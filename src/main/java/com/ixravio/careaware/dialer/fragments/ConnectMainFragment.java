/*
 * Builds the two pager pages in onCreateView and fills them from two asynchronous sources. The
 * speed dial grid is loaded from the emergency contacts once ConnectionManager's current-user
 * future succeeds, and again on each refresh broadcast. The call history comes from
 * CallHistoryDAO's listener. The receiver and the DAO listener are registered in onStart and
 * removed in onStop, so updates arrive only while the fragment is started. onDestroyView nulls the
 * view fields, and the main-executor callbacks check speedDialGrid, so a result that arrives after
 * the view is gone is dropped.
 */
package com.ixravio.careaware.dialer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.careaware.connect.common.compat.PowerManagerCompat;
import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.activity.BatteryOptimizationExplanationActivity;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.adapters.CallHistoryListAdapter;
import com.ixravio.careaware.dialer.adapters.SectionedGridViewSpeedDialAdapter;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.model.ConnectUser;
import com.ixravio.careaware.dialer.model.contact.EmergencyContact;
import com.ixravio.careaware.dialer.model.contact.EmergencyContactCollection;
import com.ixravio.careaware.dialer.model.contact.EmergencyContactResponse;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.view.SectionedGridView;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.ixravio.ion.ui.FractionalViewPager;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main page: the speed dial grid of the device's emergency contacts and the call history, as
 * pages of a {@link FractionalViewPager}, and a button that opens the keypad.
 */
public class ConnectMainFragment extends Fragment {

    private static final String TAG = "ConnectMainFragment";

    /**
     * Sent by VoiceSSOManager after it reloaded the emergency contacts.
     */
    private static final String ACTION_REFRESH_CONTACTS = "broadcastRefreshContacts";

    /**
     * Pages: the speed dial grid first, then the call history.
     */
    private static final int CALL_HISTORY_PAGE = 1;

    /**
     * Set in onCreateView; viewPager and speedDialGrid are cleared again in onDestroyView, while
     * callHistoryAdapter is replaced on the next onCreateView.
     */
    private FractionalViewPager viewPager;
    private SectionedGridView speedDialGrid;
    private CallHistoryListAdapter callHistoryAdapter;

    /**
     * Registered only between onStart and onStop, so a refresh sent while the fragment is stopped
     * is not seen and the grid keeps its last contacts.
     */
    private final BroadcastReceiver refreshContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.d(TAG, "Emergency contacts were refreshed, loading them again");
            loadEmergencyContacts();
        }
    };

    /**
     * Uses callHistoryAdapter, which onCreateView creates; registering it in onStart, which runs
     * after onCreateView, keeps the adapter non-null when the DAO calls it.
     */
    private final CallHistoryDAO.CallHistoryDataChangeListener callHistoryListener =
            callRecords -> callHistoryAdapter.refreshData(callRecords);

    public ConnectMainFragment() {
        // Created by ConnectMainActivity
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The explanation is shown until the user has gone on to the system's exemption request.
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        // hasShown is static, so once the user has tapped continue, the explanation is not started
        // again while the process lives, even if the exemption was refused. Below API 23 the
        // compat check returns true, so it is not started there.
        if (!BatteryOptimizationExplanationActivity.hasShown
                && !PowerManagerCompat.isIgnoringBatteryOptimizations(powerManager, requireContext().getPackageName())) {
            CLog.i(TAG, "App is not exempt from battery optimization, showing the explanation");
            startActivity(new Intent(requireContext(), BatteryOptimizationExplanationActivity.class));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_main, container, false);
        viewPager = view.findViewById(R.id.view_pager);

        // The pages take the pager's layout params but are not attached to it; they reach the
        // pager only through setPages, in the list order that CALL_HISTORY_PAGE relies on.
        speedDialGrid = (SectionedGridView) inflater.inflate(R.layout.page_speed_dial, viewPager, false);
        ListView callHistoryList = (ListView) inflater.inflate(R.layout.page_call_history, viewPager, false);
        // Starts empty; the DAO listener set in onStart fills it.
        callHistoryAdapter = new CallHistoryListAdapter(Collections.emptyList());
        callHistoryList.setAdapter(callHistoryAdapter);
        viewPager.setPages(Arrays.asList(speedDialGrid, callHistoryList));

        view.findViewById(R.id.open_keypad).setOnClickListener(v -> startActivity(DialerActivity.buildIntent(requireContext())));

        // The emergency contacts can be fetched once the device is provisioned and logged in; a
        // failed login shows the error page instead.
        Futures.addCallback(ConnectionManager.getInstance().getConnection().getCurrentUser(), new FutureCallback<ConnectUser>() {
            @Override
            public void onSuccess(ConnectUser connectUser) {
                // The login future can complete after onDestroyView has nulled speedDialGrid, and
                // then nothing is loaded.
                if (speedDialGrid != null) {
                    loadEmergencyContacts();
                }
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                CLog.d(TAG, "Not loading emergency contacts, the login failed: " + t);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(refreshContactsReceiver, new IntentFilter(ACTION_REFRESH_CONTACTS));
        // Hands over the current history at once, then every change.
        CallHistoryDAO.getInstance().setCallHistoryDataChangeListener(callHistoryListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The extra is read on every resume and not cleared here, so as long as the activity's
        // intent carries it, each resume switches back to the history page.
        if (requireActivity().getIntent().getBooleanExtra(ConnectMainActivity.EXTRA_VIEW_PAGER_CALL_HISTORY, false)) {
            viewPager.setCurrentItem(CALL_HISTORY_PAGE);
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshContactsReceiver);
        // Passing null replaces the listener registered in onStart.
        CallHistoryDAO.getInstance().setCallHistoryDataChangeListener(null);
        super.onStop();
    }

    /**
     * Fetches the device's emergency contacts (from the cache when they are there) and shows them in
     * the speed dial grid: the owning entity's name as the section header, then the contacts in
     * their sort order.
     */
    private void loadEmergencyContacts() {
        Futures.addCallback(RequestCache.getEmergencyContacts(false), new FutureCallback<EmergencyContactResponse>() {
            @Override
            public void onSuccess(EmergencyContactResponse response) {
                // For example, a nonempty owning entity name and three contacts, one of them
                // without a communication option, give three elements: the name, then the two
                // dialable contacts.
                List<Object> elements = Lists.newArrayList();
                // A null response or contact list leaves elements empty, so the grid gets an
                // adapter with no items rather than keeping the old one.
                EmergencyContactCollection collection = response != null ? response.getDeviceEmergencyContactList() : null;
                if (collection != null && collection.getDeviceEmergencyContacts() != null) {
                    // The header is a String mixed in with EmergencyContact objects, which is why
                    // the list holds Object; an empty name adds no header.
                    if (!StringUtils.isEmpty(collection.getOwningEntityName())) {
                        elements.add(collection.getOwningEntityName());
                    }
                    for (EmergencyContact contact : collection.getDeviceEmergencyContacts()) {
                        // A contact without a communication option cannot be dialed.
                        if (contact.getCommunicationOption() != null) {
                            elements.add(contact);
                        }
                    }
                }
                CLog.d(TAG, "Showing " + elements.size() + " speed dial elements");
                // Drops the result when it arrives after onDestroyView.
                if (speedDialGrid != null) {
                    speedDialGrid.setAdapter(new SectionedGridViewSpeedDialAdapter(elements));
                }
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                CLog.w(TAG, "Emergency contacts could not be loaded: " + t);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
    }

    @Override
    public void onDestroyView() {
        // Nulling these lets the pending callbacks see that the view is gone; callHistoryAdapter
        // stays, since onStop has already removed its DAO listener.
        viewPager = null;
        speedDialGrid = null;
        super.onDestroyView();
    }
}
