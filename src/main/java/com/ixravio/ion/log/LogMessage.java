package com.ixravio.ion.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message kept by {@link Logger}, stamped with the time it was logged.
 */
public class LogMessage {

    private static final String LEVELS = "??VDIWEA";

    final int level;
    final String tag;
    private final String message;
    private final Throwable throwable;
    private final long timestamp = System.currentTimeMillis();

    public LogMessage(String tag, String message, int level, Throwable throwable) {
        this.tag = tag;
        this.message = message;
        this.level = level;
        this.throwable = throwable;
    }

    /**
     * The text to hand to logcat, which adds time, level and tag itself, and prints the throwable.
     *
     * @return the message
     */
    public String toLogcatString() {
        return message;
    }

    /**
     * Time, level, tag and message, followed by the stack trace of the throwable if there is one,
     * e.g. "2024-03-05 14:07:09.120 D/Tag: message".
     */
    @Override
    public String toString() {
        char levelLetter = level >= 0 && level < LEVELS.length() ? LEVELS.charAt(level) : '?';
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp))
                + " " + levelLetter + "/" + tag + ": " + message;
        return throwable == null ? text : text + "\n" + Log.getStackTraceString(throwable);
    }
}
