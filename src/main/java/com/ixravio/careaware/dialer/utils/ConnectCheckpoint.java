package com.ixravio.careaware.dialer.utils;

import com.google.gson.JsonObject;
import com.ixravio.ion.operations.Checkpoint;

/**
 * A Connect checkpoint with JSON metadata. Its time and offset are taken when it is built, so a
 * checkpoint held back and logged later keeps the moment of its event.
 */
public class ConnectCheckpoint extends Checkpoint {

    /**
     * @param event the short identifier of the event, in ALL CAPS
     * @param subEvent optional name of a sub-event
     * @param metadata supplementary information about the event, may be null
     */
    public ConnectCheckpoint(String event, String subEvent, JsonObject metadata) {
        super(event, subEvent, metadata);
    }
}
