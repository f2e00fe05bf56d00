package com.ixravio.ion.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * An application and framework level utility to assist with creating readable logs.  This allows you to easily log to logcat and any additional
 * log collection mechanisms, based on the usage of the {@link #log(int, String, String, Throwable)} method, which is exposed through
 * the other utility methods.
 */
public final class Logger {

    /**
     * Buffer capacity. setMaxLogs changes it and accepts only positive values.
     */
    private static int maxLogs = 100;

    // static members to eliminate per instance memory overhead
    private static final Queue<LogMessage> LOGS = new LinkedList<LogMessage>();
    /**
     * Guards LOGS and logHandlers. maxLogs is written under it too.
     */
    private static final Object SYNC = new Object();
    private static final Set<LogHandler> logHandlers = new HashSet<LogHandler>();
    private static final String TAG = Logger.class.getSimpleName();

    /**
     * Read and written without SYNC.
     */
    private static boolean logADB;

    private Logger() {
    }

    /**
     * Sets whether the logger should log messages to ADB.
     *
     * @param logADB true to also write messages to logcat
     */
    public static void setLogADB(boolean logADB) {
        Logger.logADB = logADB;
    }

    /**
     * Should the logger log messages to ADB?
     *
     * @return true if messages are also written to logcat
     */
    public static boolean logADB() {
        return logADB;
    }

    /**
     * Resets the Logger, removing any {@link com.ixravio.ion.log.LogHandler}s and existing logs.
     */
    public static void resetLogs() {
        // Handlers are cleared too, so anything still wanting logs must register again.
        synchronized (SYNC) {
            LOGS.clear();
            logHandlers.clear();
        }
    }

    /**
     * Register a {@link com.ixravio.ion.log.LogHandler} to receive any logs that have occurred.
     *
     * @param logHandler
     */
    public static void registerLogHandler(LogHandler logHandler) {
        synchronized (SYNC) {
            logHandlers.add(logHandler);
        }
    }

    /**
     * Unregister the passed LogHandler.
     *
     * @param logHandler
     */
    public static void unregisterLogHandler(LogHandler logHandler) {
        synchronized (SYNC) {
            logHandlers.remove(logHandler);
        }
    }

    /**
     * Logs the message at the verbose level.
     *
     * @param tag
     * @param message
     */
    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    /**
     * Logs the message at the verbose level, with an additional {@link java.lang.Throwable}
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void v(String tag, String message, Throwable throwable) {
        log(Log.VERBOSE, tag, message, throwable);
    }

    /**
     * Logs the message at the debug level.
     *
     * @param tag
     * @param message
     */
    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    /**
     * Logs the message at the debug level, with an additional {@link java.lang.Throwable}
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void d(String tag, String message, Throwable throwable) {
        log(Log.DEBUG, tag, message, throwable);
    }

    /**
     * Logs the message at the info level.
     *
     * @param tag
     * @param message
     */
    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    /**
     * Logs the message at the info level, with an additional {@link java.lang.Throwable}
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void i(String tag, String message, Throwable throwable) {
        log(Log.INFO, tag, message, throwable);
    }

    /**
     * Logs the message at the warn level.
     *
     * @param tag
     * @param message
     */
    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    /**
     * Logs the message at the warn level, with an additional {@link java.lang.Throwable}
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void w(String tag, String message, Throwable throwable) {
        log(Log.WARN, tag, message, throwable);
    }

    /**
     * Logs the message at the error level.
     *
     * @param tag
     * @param message
     */
    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    /**
     * Logs the message at the error level, with an additional {@link java.lang.Throwable}
     *
     * @param tag
     * @param message
     * @param throwable
     */
    public static void e(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    /**
     * Perform the actual log, based on the Android Log levels.
     *
     * @param level
     * @param tag
     * @param message
     * @param throwable
     */
    private static void log(int level, String tag, String message, Throwable throwable) {
        // A null tag or message is dropped. It is not written to logcat, buffered or passed to
        // handlers.
        if (message == null || tag == null)
            return;

        LogMessage logMessage = new LogMessage(tag, message, level, throwable);
        // Logcat output happens outside SYNC, so across threads its order may differ from the
        // buffer order.
        if (logADB) {
            switch (logMessage.level) {
                case Log.VERBOSE:
                    Log.v(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                case Log.DEBUG:
                    Log.d(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                case Log.INFO:
                    Log.i(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                case Log.WARN:
                    Log.w(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
                // Any level other than the four above, including ERROR and ASSERT, goes to Log.e.
                default:
                    Log.e(logMessage.tag, logMessage.toLogcatString(), throwable);
                    break;
            }
        }

        synchronized (SYNC) {
            // Evicts until there is room, so after lowering maxLogs the next message shrinks the
            // queue to the new limit, e.g. 100 entries become 10 after setMaxLogs(10).
            while (LOGS.size() >= maxLogs) {
                LOGS.poll();
            }

            LOGS.add(logMessage);

            // Handlers run on the logging thread while SYNC is held. A handler that logs through
            // Logger re-enters this loop.
            for (LogHandler handler : logHandlers) {
                try {
                    // A failing handler does not stop the others or the caller. Its error reaches
                    // logcat only when logADB is set.
                    handler.log(level, tag, message, throwable);
                } catch (Exception e) {
                    if (logADB)
                        Log.e(TAG, String.format("Error submitting log to %1$s.", handler.getClass().getSimpleName()), e);
                }
            }
        }
    }

    /**
     * Retrieves a list of the most recent logs that have been kept in memory.
     *
     * @param minimumLevel lowest level to include; logs below this level are left out
     * @return the matching logs, oldest first
     */
    public static List<String> getLogs(int minimumLevel) {
        synchronized (SYNC) {
            // A new list is built on each call, so callers may keep or change it without touching
            // the buffer.
            List<String> logs = new ArrayList<String>();
            for (LogMessage log : LOGS) {
                // The threshold is inclusive, e.g. Log.WARN keeps WARN and ERROR entries.
                if (log.level >= minimumLevel) {
                    logs.add(log.toString());
                }
            }
            return logs;
        }
    }

    /**
     * Retrieves a list of all the most recent logs that have been kept in memory, from Verbose up.
     *
     * @return the logs, oldest first
     */
    public static List<String> getLogs() {
        return getLogs(Log.VERBOSE);
    }

    /**
     * Simple setter to bound the amount of logs that the logger can keep in memory.
     *
     * @param max must be greater than 0.
     */
    public static void setMaxLogs(int max) {
        // Zero or negative values are ignored and the old limit stays.
        if (max > 0) {
            synchronized (SYNC) {
                maxLogs = max;
            }
        }
    }
}
