/*
 * Extends the ion CheckpointService so that its checkpoint reports are sent through a
 * CheckpointReportTransmitter. It also turns on ADB logging in the ion Logger as the service is
 * created.
 */
package com.ixravio.careaware.dialer.reporting;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointService;
import com.ixravio.ion.operations.ServerTransmitter;

public class ConnectCheckpointService extends CheckpointService {
    private static final String TAG = ConnectCheckpointService.class.getSimpleName();
    /**
     * This value is used to store the updated checkpoint reporting endpoint within the {@link
     * android.content.SharedPreferences}
     */
    public static final String CHECKPOINT_LOGGING_URL = "checkpoint_logging_url_key";

    @Override
    protected ServerTransmitter getTransmitter() {
        // A new transmitter is built on each call, and it takes the application instance rather
        // than this service as its Context.
        return new CheckpointReportTransmitter(ConnectApplication.getInstance());
    }

    @Override
    public void onCreate() {
        CLog.d(TAG, "Connect Checkpoint Reporting Service:: onCreate");
        // Set before super.onCreate(), so the setting is already in effect for whatever the base
        // class does during creation.
        Logger.setLogADB(true);
        super.onCreate();
    }
}
