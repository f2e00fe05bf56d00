package com.ixravio.ion.log;

/**
 * Receives every message logged through {@link Logger} once registered with
 * {@link Logger#registerLogHandler(LogHandler)}.
 */
public interface LogHandler {

    /**
     * Handles one log message.
     *
     * @param level     the Android log level, e.g. {@link android.util.Log#DEBUG}
     * @param tag       the tag, never null
     * @param message   the message, never null
     * @param throwable an optional {@link java.lang.Throwable}, may be null
     */
    void log(int level, String tag, String message, Throwable throwable);
}
