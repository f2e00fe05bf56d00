package com.ixravio.careaware.dialer.connection;

import com.ixravio.careaware.dialer.model.BSSIDRecord;

/**
 * Interface between clients interested to know when a network change is occured and the
 * underlying implementation which discovers the network changes
 */
public interface NetworkListener {

    /**
     * Callback interface for receiving notifications about the device being in a new network.
     *
     * @param bssidRecord BSSIDRecord record for new network
     */
    void onNetworkStatusChange(BSSIDRecord bssidRecord);

}
