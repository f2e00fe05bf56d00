package com.ixravio.careaware.dialer.utils;

import android.content.Context;
import android.util.Log;

import com.ixravio.careaware.connect.log.RollingPolicy;
import com.ixravio.careaware.connect.log.RolloverException;
import com.ixravio.careaware.connect.log.SizeBasedRollingPolicy;
import com.ixravio.ion.log.LogHandler;
import com.ixravio.ion.log.LogMessage;
import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The app's log: hands each call on to {@link Logger}.
 */
public final class CLog {

    private static final String TAG = CLog.class.getSimpleName();

    /**
     * The device log: files/logs/connect-&lt;time&gt;.log, at most 5 files of 1 MB each.
     */
    private static final String LOG_DIRECTORY = "logs";
    private static final String LOG_FILE_PREFIX = "connect";
    private static final long MAX_LOG_FILE_SIZE = 1024 * 1024;
    private static final int MAX_LOG_FILES = 5;

    private static DeviceLogHandler deviceLogHandler;

    private CLog() {
    }

    /**
     * Starts the device log: from now on every message is also written to files in the app's
     * storage. Calling it again keeps the one handler.
     *
     * @param context any context of the app
     */
    public static synchronized void initializeDeviceLogs(Context context) {
        if (deviceLogHandler == null) {
            String directory = new File(context.getFilesDir(), LOG_DIRECTORY).getPath();
            deviceLogHandler = new DeviceLogHandler(
                    new SizeBasedRollingPolicy(directory, LOG_FILE_PREFIX, MAX_LOG_FILE_SIZE, MAX_LOG_FILES));
        }
        // Logger keeps its handlers in a set, so registering the same handler again adds nothing.
        Logger.registerLogHandler(deviceLogHandler);
    }

    public static void v(String tag, String message) {
        Logger.v(tag, message);
    }

    public static void d(String tag, String message) {
        Logger.d(tag, message);
    }

    public static void i(String tag, String message) {
        Logger.i(tag, message);
    }

    /**
     * Trace: notable events, logged at the info level.
     */
    public static void t(String tag, String message) {
        Logger.i(tag, message);
    }

    public static void w(String tag, String message) {
        Logger.w(tag, message);
    }

    public static void e(String tag, String message) {
        Logger.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger.e(tag, message, throwable);
    }

    /**
     * Appends each message to the active file of its {@link RollingPolicy}, rolling over when the
     * file would reach its size limit.
     */
    static final class DeviceLogHandler implements LogHandler {

        private final RollingPolicy rollingPolicy;

        DeviceLogHandler(RollingPolicy rollingPolicy) {
            this.rollingPolicy = rollingPolicy;
            // Each start writes a new file, so files beyond the limit are removed now.
            rollingPolicy.purgeOldFiles();
        }

        @Override
        public void log(int level, String tag, String message, Throwable throwable) {
            byte[] bytes = (new LogMessage(tag, message, level, throwable) + "\n").getBytes(StandardCharsets.UTF_8);
            try {
                File activeFile = new File(rollingPolicy.getActiveFileName());
                // An empty file takes the message even if the message alone is over the limit.
                if (activeFile.length() > 0 && rollingPolicy.shouldTriggerRollover(activeFile, bytes)) {
                    rollingPolicy.rollover();
                    activeFile = new File(rollingPolicy.getActiveFileName());
                }
                org.apache.commons.io.FileUtils.writeByteArrayToFile(activeFile, bytes, true);
            } catch (IOException | RolloverException e) {
                // Straight to logcat: through Logger the failure would come back to this handler.
                Log.e(TAG, "Could not write to the device log.", e);
            }
        }
    }
}
