package com.ixravio.careaware.dialer.utils;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixravio.ion.operations.CheckpointLogger;

/**
 * Logs Connect checkpoints through {@link CheckpointLogger}.
 */
public class ConnectCheckpointLogger {

    /**
     * Logs a checkpoint built earlier.
     *
     * @param context the context of the caller
     * @param checkpoint the checkpoint
     */
    public void logCheckPoint(Context context, ConnectCheckpoint checkpoint) {
        CheckpointLogger.logEvent(context, checkpoint);
    }

    /**
     * Logs a checkpoint with no metadata.
     *
     * @param context the context of the caller
     * @param event the short identifier of the event, in ALL CAPS
     */
    public void logCheckPoint(Context context, String event) {
        logCheckPoint(context, event, null, null);
    }

    /**
     * Logs a checkpoint.
     *
     * @param context the context of the caller
     * @param event the short identifier of the event, in ALL CAPS
     * @param metadata supplementary information about the event, may be null
     */
    public void logCheckPoint(Context context, String event, JsonObject metadata) {
        logCheckPoint(context, event, null, metadata);
    }

    /**
     * Logs a checkpoint with a sub-event.
     *
     * @param context the context of the caller
     * @param event the short identifier of the event, in ALL CAPS
     * @param subEvent optional name of a sub-event
     * @param metadata supplementary information about the event, may be null
     */
    public void logCheckPoint(Context context, String event, String subEvent, JsonObject metadata) {
        logCheckPoint(context, new ConnectCheckpoint(event, subEvent, metadata));
    }
}
