package com.ixravio.careaware.dialer.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixravio.careaware.connect.common.compat.ConnectivityManagerCompat;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.BSSIDRecord;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Network related information helper/manager class that is a singleton.  Components interested in
 * network changes can register for updates.
 */
public final class NetworkManager extends BroadcastReceiver {

    private static final String TAG = NetworkManager.class.getSimpleName();

    public static final String DISCONNECTED = "disconnected";

    /**
     * The all-zero BSSID is treated like an empty one.
     */
    private static final List<String> INVALID_BSSIDS = Lists.newArrayList("00:00:00:00:00:00");

    /** Most recently detected BSSID; "unknown" until the wifi state has been determined. */
    private final AtomicReference<BSSIDRecord> currentBSSID = new AtomicReference<>(new BSSIDRecord("unknown"));

    /**
     * Weak keys let a listener that is never unregistered be garbage collected and silently
     * dropped. Guava weak keys compare by identity, not equals.
     */
    private final Set<NetworkListener> networkListeners = Collections.newSetFromMap(new MapMaker().concurrencyLevel(1).weakKeys().makeMap());

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    /** Holder instance for the singleton. */
    private static NetworkManager instance;

    /** Fixed size FIFO for storing the detected BSSIDs. */
    private final Queue<BSSIDRecord> bssidRecords = Queues.synchronizedQueue(EvictingQueue.<BSSIDRecord>create(20));

    private NetworkManager() {
        wifiManager = (WifiManager) ConnectApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) ConnectApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Register for BroadcastReceiver for Connectivity change and Wifi network state change events
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ConnectApplication.getInstance().registerReceiver(this, connectivityFilter);

        // Call connectivityStateChanged manually as onReceive is not guaranteed to be called when
        // the receiver is registered
        connectivityStateChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.d(TAG, "Received network change event: " + StringUtils.toString(intent));
        // A null action is mapped to an empty string because switching on a null String throws a
        // NullPointerException. It then reaches the default branch.
        String action = "";
        if (intent.getAction() != null) {
            action = intent.getAction();
        }
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // Trigger a network state update on change is received
                getInstance().connectivityStateChanged();
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(WifiManager.EXTRA_NETWORK_INFO);
                // Only a fully connected wifi state triggers a refresh. Intermediate states are
                // ignored.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // Trigger a network state update on change is received
                    getInstance().connectivityStateChanged();
                }
                break;
            default:
                CLog.w(TAG, intent.getAction() + " is not supported and will be ignored.");
                break;
        }
    }

    /**
     *
     * @return instance of network manager.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /*
     * Called when a connectivity change is received
     */
    public void connectivityStateChanged() {
        CLog.d(TAG, "Received connectivity state change.");
        String detectedBSSID = wifiManager.getConnectionInfo().getBSSID();
        /*
         * The Broadcast receiver can be triggered before a BSSID is ascertained by the wifiManager
         */
        if (StringUtils.isEmpty(detectedBSSID) || INVALID_BSSIDS.contains(detectedBSSID)) {
            // With no wifi connection the BSSID becomes "disconnected". With wifi up but no BSSID
            // yet, it becomes "unknown", which matches the initial record and so raises no change.
            if (!ConnectivityManagerCompat.isNetworkConnected(connectivityManager, ConnectivityManager.TYPE_WIFI)) {
                detectedBSSID = DISCONNECTED;
            } else {
                detectedBSSID = "unknown";
            }
        }

        // Only record and notify listeners when the BSSID actually changed
        if (!currentBSSID.get().getBSSID().equals(detectedBSSID)) {
            // Records are compared by BSSID string, so repeated broadcasts for the same access
            // point notify nobody.
            CLog.t(TAG, String.format("BSSID changed from %s to %s.", currentBSSID.get().getBSSID(), detectedBSSID));
            BSSIDRecord newBSSIDRecord = new BSSIDRecord(detectedBSSID);
            currentBSSID.set(newBSSIDRecord);
            // The queue holds 20 records and evicts the oldest when a 21st is added.
            bssidRecords.add(newBSSIDRecord);
            for ( NetworkListener listener: networkListeners) {
                listener.onNetworkStatusChange(newBSSIDRecord);
            }
        }
    }

    /**
     * Register the listener with its interface {@link NetworkListener}
     *
     * @param networkListener listener that is immediately given the current BSSID record
     */
    public void registerNetworkListener(NetworkListener networkListener) {
        CLog.d(TAG, "Registering network listener: " + networkListener);
        networkListeners.add(networkListener);
        // A new listener is called at once with the current record, which may still be "unknown".
        networkListener.onNetworkStatusChange(currentBSSID.get());
    }

    /**
     * Unregister the listener with its interface {@link NetworkListener}
     *
     * @param networkListener listener to remove
     */
    public void unregisterNetworkListener(NetworkListener networkListener) {
        CLog.d(TAG, "Unregistering network listener: " + networkListener);
        networkListeners.remove(networkListener);
    }

    /**
     * Get a list of the 20 most recently detected network changes.
     *
     * @return immutable list of BSSID records
     */
    public List<BSSIDRecord> getBSSIDHistory() {
        // A copy is returned, so later network changes do not alter the caller's list.
        return Collections.unmodifiableList(Lists.newArrayList(bssidRecords));
    }

    /**
     * Gets the SSID without quotes, or null when it is empty or wifi is not connected.
     */
    public String getSSID() {
        String wifiId = null;
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (!StringUtils.isEmpty(ssid) &&
                ConnectivityManagerCompat.isNetworkConnected(connectivityManager, ConnectivityManager.TYPE_WIFI)) {
            // All double quotes are removed, not only the enclosing pair, e.g. "\"Ward5\"" becomes
            // Ward5.
            wifiId = ssid.replaceAll("\"", "");
        }
        return wifiId;
    }

}
