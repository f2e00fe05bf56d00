package com.ixravio.ion.operations;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Keeps error and crash reports on disk until they can be sent. Each report is archived as a
 * "report-*.json" file in the app's files directory. Every start of the service sends the archived
 * reports through {@link #getTransmitter()}, and a report whose send fails is archived again by its
 * {@link ReportResponseListener}.
 */
public class ReportingService extends Service {
    /**
     * The action that starts this service.
     */
    public static final String REPORT_INTENT = "com.ixravio.ion.operations.REPORT";
    private static final String TAG = ReportingService.class.getSimpleName();
    private static final String REPORT_PREFIX = "report-";
    private static final String REPORT_SUFFIX = ".json";

    /**
     * Archives a report in the app's files directory, where the next start of the service finds it.
     *
     * @param context A current context.
     * @param report The report as JSON text.
     */
    public static void archiveReport(final Context context, final String report) {
        ArchiveReportTask.archiveReportSynch(context.getFilesDir(), report);
    }

    /**
     * Gets the transmitter for the archived reports. The base service has none, so its reports stay
     * archived; a subclass supplies one to send them.
     *
     * @return The transmitter, or null.
     */
    protected ServerTransmitter getTransmitter() {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final ServerTransmitter transmitter = getTransmitter();
        if (transmitter != null) {
            sendArchivedReports(getFilesDir(), transmitter);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Sends every report archived in the directory, each in its own request. A file is deleted
     * before its report is sent; a failed send archives the report again under a new name.
     *
     * @param directory The archive directory.
     * @param transmitter The transmitter to send with.
     */
    static void sendArchivedReports(final File directory, final ServerTransmitter transmitter) {
        final File[] reports = directory.listFiles(
                (dir, name) -> name.startsWith(REPORT_PREFIX) && name.endsWith(REPORT_SUFFIX));
        if (reports == null) {
            return;
        }
        for (final File report : reports) {
            try {
                final String data = FileUtils.readFileToString(report, StandardCharsets.UTF_8);
                FileUtils.deleteQuietly(report);
                send(directory, transmitter, data);
            } catch (IOException e) {
                Logger.e(TAG, "Couldn't read report " + report.getName(), e);
            }
        }
    }

    /**
     * Sends one report. Its listener archives it in the directory when the server does not accept
     * it, and it is archived at once when the transmitter cannot start the send.
     *
     * @param directory The archive directory.
     * @param transmitter The transmitter to send with.
     * @param data The report.
     */
    static void send(final File directory, final ServerTransmitter transmitter, final String data) {
        if (!transmitter.send(data, new ReportResponseListener<String>(data, directory))) {
            ArchiveReportTask.archiveReportSynch(directory, data);
        }
    }

    /**
     * Writes reports to the archive.
     */
    public static class ArchiveReportTask {

        /**
         * Writes the report to a new "report-*.json" file in the directory before returning.
         *
         * @param directory The archive directory; created when missing.
         * @param report The report as JSON text.
         */
        public static void archiveReportSynch(final File directory, final String report) {
            try {
                directory.mkdirs();
                // A unique name, so reports archived within the same millisecond do not overwrite
                // each other.
                final File file = File.createTempFile(REPORT_PREFIX, REPORT_SUFFIX, directory);
                FileUtils.writeStringToFile(file, report, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Couldn't archive report.", e);
            }
        }
    }
}
