package com.ixravio.careaware.connect.common.compat;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * {@link ConnectivityManager} calls for every API level the app runs on.
 */
public final class ConnectivityManagerCompat {

    private ConnectivityManagerCompat() {
    }

    /**
     * @param connectivityManager the connectivity manager
     * @param networkType         a network type, e.g. {@link ConnectivityManager#TYPE_WIFI}
     * @return true if a network of that type is connected
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(ConnectivityManager connectivityManager, int networkType) {
        // getNetworkInfo(int) is deprecated since API 23; the networks are looked at one by one.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == networkType && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
