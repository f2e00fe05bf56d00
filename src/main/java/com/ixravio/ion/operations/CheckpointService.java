package com.ixravio.ion.operations;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Sends the checkpoints queued by {@link CheckpointLogger}. Each start of the service sends the
 * pending checkpoints as one {"CheckPoints":[...]} report through {@link #getTransmitter()}, and
 * sends again the reports archived in the "checkpoints" folder of the app's files directory. A report
 * that fails is archived there by its {@link ReportResponseListener}.
 */
public abstract class CheckpointService extends Service {
    /**
     * The action that starts the checkpoint service.
     */
    public static final String CHECKPOINT_INTENT = "com.ixravio.ion.operations.CHECKPOINT";
    /**
     * Wall-clock time, in milliseconds since the epoch, at which the process loaded this class.
     */
    public static final long APPLICATION_LAUNCH_TIME_MS = System.currentTimeMillis();
    /**
     * {@link SystemClock#elapsedRealtime()} at the same moment, from which checkpoint offsets are
     * measured.
     */
    public static final long APPLICATION_LAUNCH_TIME_MARKER = SystemClock.elapsedRealtime();

    private static final String CHECKPOINTS = "CheckPoints";
    private static final String ARCHIVE_DIRECTORY = "checkpoints";

    /**
     * Checkpoints not yet sent or archived, guarded by the class lock.
     */
    private static JsonArray pendingCheckpoints = new JsonArray();

    /**
     * Queues a checkpoint for the next start of the service.
     *
     * @param checkpoint The checkpoint, as built by {@link CheckpointLogger#buildCheckpoint}.
     */
    public static synchronized void addCheckpoint(final JsonObject checkpoint) {
        pendingCheckpoints.add(checkpoint);
    }

    /**
     * Describes the network state for reports.
     *
     * @param networkInfo The active network, or null when there is none.
     * @return The network type and state, such as "WIFI CONNECTED", or "Not connected".
     */
    public static String getNetworkStatus(final NetworkInfo networkInfo) {
        return networkInfo == null ? "Not connected" : networkInfo.getTypeName() + " " + networkInfo.getState();
    }

    /**
     * Writes the pending checkpoints to the archive at once, so they survive the process. The next
     * start of the service sends them.
     *
     * @param context A current context.
     */
    public static void archivePendingCheckpoints(final Context context) {
        final String report = takePendingReport();
        if (report != null) {
            ReportingService.ArchiveReportTask.archiveReportSynch(getArchiveDirectory(context), report);
        }
    }

    /**
     * Gets the transmitter that sends checkpoint reports to the server.
     *
     * @return The transmitter.
     */
    protected abstract ServerTransmitter getTransmitter();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final File archive = getArchiveDirectory(this);
        final ServerTransmitter transmitter = getTransmitter();
        ReportingService.sendArchivedReports(archive, transmitter);
        final String report = takePendingReport();
        if (report != null) {
            ReportingService.send(archive, transmitter, report);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Takes the pending checkpoints out of the queue.
     *
     * @return The {"CheckPoints":[...]} report, or null when nothing is pending.
     */
    private static synchronized String takePendingReport() {
        if (pendingCheckpoints.size() == 0) {
            return null;
        }
        final JsonObject report = new JsonObject();
        report.add(CHECKPOINTS, pendingCheckpoints);
        pendingCheckpoints = new JsonArray();
        return report.toString();
    }

    private static File getArchiveDirectory(final Context context) {
        final File directory = new File(context.getFilesDir(), ARCHIVE_DIRECTORY);
        // ReportResponseListener writes into it without creating it.
        directory.mkdirs();
        return directory;
    }
}
