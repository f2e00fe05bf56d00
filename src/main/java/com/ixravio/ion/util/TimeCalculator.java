package com.ixravio.ion.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Turns date strings from the services and the build into text for the user.
 */
public final class TimeCalculator {

    /**
     * The format read by {@link #getDateTimeString(Context, String, boolean)}, that of
     * {@link com.ixravio.ion.app.AppUtils#getBuildDate(Context)}.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private TimeCalculator() {
    }

    /**
     * @param context     the context, for the user's locale and 12/24 hour setting
     * @param dateTime    a date and time such as "2024-03-05T14:07:09-0500"
     * @param includeTime true to show the time of day after the date
     * @return the date, and the time if asked for, in the user's local time and format
     * @throws DateTimeException if dateTime is not in the expected format
     */
    public static String getDateTimeString(Context context, String dateTime, boolean includeTime)
            throws DateTimeException {
        long millis;
        try {
            millis = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime).getTime();
        } catch (ParseException e) {
            throw new DateTimeException("Not a date and time: " + dateTime, e);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (includeTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }

    /**
     * Thrown when a date string cannot be read.
     */
    public static class DateTimeException extends Exception {

        public DateTimeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
