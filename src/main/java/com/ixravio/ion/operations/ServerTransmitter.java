package com.ixravio.ion.operations;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;

/**
 * Interface definition for a transmitter, which sends data to a server.
 */
public interface ServerTransmitter {

    /**
     * Transmits the data to the server.
     *
     * @param data The data to send.
     * @param listener The callback or null
     *
     * @return Boolean true if the transmission is in progress, false if it did not start.
     */
    boolean send(String data, CernResponseListener<CernResponse<String>> listener);

}
